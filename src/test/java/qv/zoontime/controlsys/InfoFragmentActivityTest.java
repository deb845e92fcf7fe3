/*
 * Runs the info screen as opened from the main screen and checks each tab's content against the
 * seeded files, a set memory figure and a battery broadcast. It also checks that tabs and pager
 * follow each other. Background work runs on a real thread pool, which the test shuts down before
 * the screen is destroyed.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class InfoFragmentActivityTest extends DeviceTest {

	@Test
	public void tabsShowCpuBatteryAndMemoryAndFollowThePager() throws Exception {
		// 300 * 1024 * 1024 bytes is expected to show as 300 MB.
		availableMemory(300L * 1024 * 1024);
		ExecutorService executor = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.btn_info).performClick();
		ActivityController<InfoFragmentActivity> controller = Robolectric.buildActivity(InfoFragmentActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		View screen = controller.get().getWindow().getDecorView();
		TabHost tabs = (TabHost) screen.findViewById(android.R.id.tabhost);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.tabviewpager);

		assertEquals("当前频率: 768 MHz", text(screen, R.id.text_curr_freq));
		assertEquals(read("proc/cpuinfo"), text(screen, R.id.text_cpu_info));

		// Raw values are scaled for display: temperature 315 shows as 31.5 and voltage 4123 as
		// 4.123.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_STATUS, 2)
				.putExtra(BatteryManager.EXTRA_HEALTH, 2).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
		idle();
		assertEquals("电量: 80 %", text(screen, R.id.text_batt_level));
		assertEquals("状态: 充电中", text(screen, R.id.text_batt_status));
		assertEquals("健康: 良好", text(screen, R.id.text_batt_health));
		assertEquals("温度: 31.5°C", text(screen, R.id.text_batt_temp));
		assertEquals("电压: 4.123 V", text(screen, R.id.text_batt_volt));
		assertEquals("技术: Li-ion", text(screen, R.id.text_batt_technology));
		assertEquals("可用时间: 38时 24分", text(screen, R.id.text_batt_timeleft));

		tabs.setCurrentTab(2);
		idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("可用内存: 300 MB", text(screen, R.id.text_free_mem));
		assertEquals(read("proc/meminfo"), text(screen, R.id.text_mem_info));

		pager.setCurrentItem(1);
		idle();
		assertEquals(1, tabs.getCurrentTab());

		// FragmentPagerAdapter tags each page with android:switcher, the pager id and the
		// position, so position 2 finds the memory fragment.
		MemoryInfoFragment memory = (MemoryInfoFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.tabviewpager + ":2");
		controller.pause();
		// Shutting the pool down, awaiting it and then idling lets pending work finish before stop
		// and destroy.
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		idle();
		// A pass of the loop that began before the pause may still read after the screen is gone.
		controller.stop().destroy();
		// getInfo must not throw after destroy, since a late pass of the refresh loop can make the
		// same call.
		memory.getInfo();
	}
}
