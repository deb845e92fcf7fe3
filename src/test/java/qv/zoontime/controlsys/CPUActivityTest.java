/*
 * Checks the CPU screen against the seeded cpufreq files: the spinners show the device's governors
 * and frequencies, and applying writes the picks as full frequency values. Also checks that the
 * on-boot box is kept across screens.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CPUActivityTest extends DeviceTest {

	static final String CPUFREQ = "sys/devices/system/cpu/cpu0/cpufreq/";

	/**
	 * Selects every position whose item equals the text, so with duplicates the last one wins and
	 * an absent text leaves the selection unchanged.
	 */
	static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).equals(item))
				spinner.setSelection(i);
		idle();
	}

	@Test
	public void showsTheDeviceValuesAndAppliesThePicksInKHz() throws Exception {
		CPUActivity activity = Robolectric.buildActivity(CPUActivity.class).setup().get();
		Spinner gov = (Spinner) activity.findViewById(R.id.spinn_gov);
		Spinner min = (Spinner) activity.findViewById(R.id.spinn_min_freq);
		Spinner max = (Spinner) activity.findViewById(R.id.spinn_max_freq);

		assertEquals(6, gov.getCount());
		assertEquals("ondemand", gov.getSelectedItem());
		assertEquals(5, min.getCount());
		assertEquals("1228", min.getItemAtPosition(4));
		assertEquals("245", min.getSelectedItem());
		assertEquals("1024", max.getSelectedItem());

		select(gov, "performance");
		select(min, "368");
		// Labels are shorter than the written values: "368" is written as 368640 and "1228" as
		// 1228800.
		select(max, "1228");
		activity.findViewById(R.id.btn_cpu_conf).performClick();

		assertEquals("performance\n", read(CPUFREQ + "scaling_governor"));
		assertEquals("368640\n", read(CPUFREQ + "scaling_min_freq"));
		assertEquals("1228800\n", read(CPUFREQ + "scaling_max_freq"));
	}

	@Test
	public void onBootBoxSurvivesPauseAndResume() {
		ActivityController<CPUActivity> controller = Robolectric.buildActivity(CPUActivity.class).setup();
		((CheckBox) controller.get().findViewById(R.id.check_cpu)).setChecked(true);

		// A new activity is built after stop, so the check state must come from stored
		// preferences, not from the old view.
		controller.pause().stop();
		CPUActivity again = Robolectric.buildActivity(CPUActivity.class).setup().get();

		assertTrue(((CheckBox) again.findViewById(R.id.check_cpu)).isChecked());
	}
}
