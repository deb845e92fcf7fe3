/*
 * Exercises the build.prop editor: reading density and heap size into labels and seek bars,
 * refusing or writing new values, and a backup and restore through the SD card folder. The seeded
 * system/build.prop is the starting state for each test.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BuildActivityTest extends DeviceTest {

	static final String PROP = "system/build.prop";

	@Test
	public void readsBuildPropAndRefusesAHeapUnderTheGrowthLimit() throws Exception {
		String original = read(PROP);
		BuildActivity activity = Robolectric.buildActivity(BuildActivity.class).setup().get();
		assertEquals("240", ((TextView) activity.findViewById(R.id.text_density)).getText().toString());
		assertEquals("48m", ((TextView) activity.findViewById(R.id.text_heapsize)).getText().toString());
		// The density bar sits 100 below the value: 240 shows as progress 140, and progress 220
		// later writes 320.
		assertEquals(140, ((SeekBar) activity.findViewById(R.id.seek_density)).getProgress());

		((SeekBar) activity.findViewById(R.id.seek_heapsize)).setProgress(20);
		// Heap progress 20 must be refused with a notice naming 32m, and build.prop must stay
		// unchanged.
		activity.findViewById(R.id.btn_build_conf).performClick();

		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notice).getMessage().toString().contains("32m"));
		assertEquals(original, read(PROP));
	}

	@Test
	public void opensAtZeroWhenBuildPropLacksDensityAndHeapSize() throws Exception {
		// Without either key the screen shows zero values rather than failing.
		write(PROP, "ro.build.id=TEST\n");

		BuildActivity activity = Robolectric.buildActivity(BuildActivity.class).setup().get();

		assertEquals("0", ((TextView) activity.findViewById(R.id.text_density)).getText().toString());
		assertEquals("0m", ((TextView) activity.findViewById(R.id.text_heapsize)).getText().toString());
	}

	@Test
	public void validApplyRewritesBothLinesAndYesReboots() throws Exception {
		BuildActivity activity = Robolectric.buildActivity(BuildActivity.class).setup().get();

		((SeekBar) activity.findViewById(R.id.seek_density)).setProgress(220);
		((SeekBar) activity.findViewById(R.id.seek_heapsize)).setProgress(54);
		// With heap progress 54 the apply is expected to write heapsize 64m, while the
		// heapgrowthlimit line stays at 32m.
		activity.findViewById(R.id.btn_build_conf).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work reaches the file and the reboot command only after the looper
		// runs.
		idle();

		String prop = read(PROP);
		assertTrue(prop.contains("\nro.sf.lcd_density=320\n"));
		assertTrue(prop.contains("\ndalvik.vm.heapsize=64m\n"));
		assertTrue(prop.contains("\ndalvik.vm.heapgrowthlimit=32m\n"));
		assertTrue(log().endsWith("reboot\n"));
	}

	@Test
	public void backupThenRestoreRoundTripsBuildProp() throws Exception {
		// Backup writes into this folder, so it must exist first.
		file("sdcard/SystemControl").mkdir();
		String original = read(PROP);
		BuildActivity activity = Robolectric.buildActivity(BuildActivity.class).setup().get();

		activity.findViewById(R.id.btn_build_backup).performClick();
		write(PROP, "ro.sf.lcd_density=120\n");
		activity.findViewById(R.id.btn_build_restore).performClick();

		assertEquals(original, read(PROP));
	}
}
