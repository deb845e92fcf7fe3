/*
 * Checks the SD screen. Its scheduler and read-ahead spinners open on the values read from the
 * block-device files. Apply writes the chosen values back and runs pm set-install-location with
 * the chosen app2sd entry, as log() records.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SDActivityTest extends DeviceTest {

	@Test
	public void readsTheDeviceAndAppliesThePicks() throws Exception {
		SDActivity activity = Robolectric.buildActivity(SDActivity.class).setup().get();
		Spinner sched = (Spinner) activity.findViewById(R.id.spinner_sd_sched);
		Spinner cache = (Spinner) activity.findViewById(R.id.spinner_sd_cache);

		assertEquals(3, sched.getCount());
		assertEquals("cfq", sched.getSelectedItem());
		assertEquals("128", cache.getSelectedItem());

		CPUActivityTest.select(sched, "deadline");
		CPUActivityTest.select(cache, "2048");
		((Spinner) activity.findViewById(R.id.spinner_sd_app2sd)).setSelection(2);
		// Spinner selections are delivered through the main looper, so idle lets the screen see
		// all three picks before apply reads them.
		idle();
		activity.findViewById(R.id.btn_sd_conf).performClick();

		assertEquals("deadline\n", read("sys/block/mmcblk0/queue/scheduler"));
		assertEquals("2048\n", read("sys/devices/virtual/bdi/179:0/read_ahead_kb"));
		assertEquals("pm set-install-location 2\n", log());
	}

	@Test
	public void opensWhenTheSchedulerCannotBeRead() throws Exception {
		// With no scheduler file, setup still succeeds: the scheduler spinner shows an empty entry
		// and the cache spinner is unaffected.
		file("sys/block/mmcblk0/queue/scheduler").delete();

		SDActivity activity = Robolectric.buildActivity(SDActivity.class).setup().get();

		assertEquals("", ((Spinner) activity.findViewById(R.id.spinner_sd_sched)).getSelectedItem());
		assertEquals("128", ((Spinner) activity.findViewById(R.id.spinner_sd_cache)).getSelectedItem());
	}
}
