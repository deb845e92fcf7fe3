/*
 * Tests the GPS settings screen: choosing an NTP server from the spinner, or typing a custom host,
 * rewrites the first line of system/etc/gps.conf after the system partition is remounted writable.
 * Also covers backup to and restore from the SD card folder.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GPSActivityTest extends DeviceTest {

	static final String CONF = "system/etc/gps.conf";

	/**
	 * Each call builds a new activity, so repeated calls do not test reuse of one screen; a later
	 * test does that.
	 */
	static GPSActivity applyCustom(String server) {
		GPSActivity activity = Robolectric.buildActivity(GPSActivity.class).setup().get();
		CPUActivityTest.select((Spinner) activity.findViewById(R.id.spinner_gps_ntp), "Custom");
		((EditText) activity.findViewById(R.id.editText_gps_custom)).setText(server);
		activity.findViewById(R.id.btn_gps_conf).performClick();
		return activity;
	}

	@Test
	public void readsTheServerAndAppliesAListedOne() throws Exception {
		GPSActivity activity = Robolectric.buildActivity(GPSActivity.class).setup().get();
		Spinner servers = (Spinner) activity.findViewById(R.id.spinner_gps_ntp);
		assertEquals("north-america.pool.ntp.org", servers.getSelectedItem());

		CPUActivityTest.select(servers, "asia.pool.ntp.org");
		activity.findViewById(R.id.btn_gps_conf).performClick();

		assertTrue(read(CONF).startsWith("NTP_SERVER=asia.pool.ntp.org\nXTRA_SERVER_1="));
		// The remount is the first command sent.
		assertTrue(log().startsWith("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n"));
	}

	@Test
	public void customHostNameIsWrittenAndOtherCharactersAreNot() throws Exception {
		applyCustom("time.example.org");
		assertTrue(read(CONF).startsWith("NTP_SERVER=time.example.org\n"));

		applyCustom("bad/host");
		// The text with a slash is rejected, so the line written by the previous apply is still
		// there.
		assertTrue(read(CONF).startsWith("NTP_SERVER=time.example.org\n"));
	}

	@Test
	public void aSecondCustomApplyOnTheSameScreenIsWritten() throws Exception {
		GPSActivity activity = applyCustom("ntp.one.example");
		((EditText) activity.findViewById(R.id.editText_gps_custom)).setText("ntp.two.example");
		// A second apply on the same screen must take the new text, not the first value.
		activity.findViewById(R.id.btn_gps_conf).performClick();

		assertTrue(read(CONF).startsWith("NTP_SERVER=ntp.two.example\n"));
	}

	@Test
	public void backupThenRestoreRoundTripsGpsConf() throws Exception {
		// Backup fails without this folder.
		file("sdcard/SystemControl").mkdir();
		String original = read(CONF);
		GPSActivity activity = Robolectric.buildActivity(GPSActivity.class).setup().get();

		activity.findViewById(R.id.btn_gps_backup).performClick();
		assertEquals(original, read("sdcard/SystemControl/gps.conf"));
		write(CONF, "NTP_SERVER=changed\n");
		activity.findViewById(R.id.btn_gps_restore).performClick();

		assertEquals(original, read(CONF));
	}
}
