/*
 * Builds a three-tab information screen in which the TabHost supplies only the tab strip and a
 * ViewPager holds the real pages. onCreate adds the tabs first, then gives the pager an adapter
 * whose fragment order matches the tab order, then links the two with a listener in each
 * direction. Tab index and pager position are treated as the same number, so the order of the
 * addTab calls and the branches of getItem must stay in step.
 */
package qv.zoontime.controlsys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * System info: the tabs CPU, Battery and Memory over a pager of their three fragments. Choosing a
 * tab turns the pager, and turning the pager selects the tab.
 */
public class InfoFragmentActivity extends FragmentActivity {

	private TabHost tabHost;
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() must run before any addTab call, because this TabHost is found by id rather than
		// hosted by a TabActivity.
		tabHost.setup();
		addTab("CPU");
		addTab("Battery");
		addTab("Memory");

		viewPager = (ViewPager) findViewById(R.id.tabviewpager);
		viewPager.setAdapter(new InfoPagerAdapter(getSupportFragmentManager()));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				viewPager.setCurrentItem(tabHost.getCurrentTab());
			}
		});

		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabHost.setCurrentTab(position);
			}
		});
	}

	private void addTab(String label) {
		View indicator = getLayoutInflater().inflate(R.layout.tab_theme, null);
		((TextView) indicator.findViewById(R.id.tab_text)).setText(label);

		// The pager shows the pages, so each tab's own content is an empty view.
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(indicator).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return new View(InfoFragmentActivity.this);
			}
		}));
	}

	private class InfoPagerAdapter extends FragmentPagerAdapter {

		public InfoPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than 0 or 1 falls through to the memory fragment; getCount keeps
			// positions within 0 to 2.
			if (position == 0)
				return new CPUInfoFragment();
			else if (position == 1)
				return new BatteryInfoFragment();
			else
				return new MemoryInfoFragment();
		}

		@Override
		public int getCount() {
			return 3;
		}
	}
}
