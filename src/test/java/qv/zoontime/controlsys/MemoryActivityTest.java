/*
 * Checks the memory screen against the lowmemorykiller minfree file. Six seek bars show its six
 * values in MB, and apply writes them back as pages, 256 to the MB. A preset dialog can fill the
 * bars, and the help button opens a dialog. When the file cannot be read, every bar opens at zero.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MemoryActivityTest extends DeviceTest {

	static final String MINFREE = "sys/module/lowmemorykiller/parameters/minfree";

	@Test
	public void barsShowMinfreeInMBAndApplyWritesPages() throws Exception {
		MemoryActivity activity = Robolectric.buildActivity(MemoryActivity.class).setup().get();
		int[] bars = { R.id.seek_fa, R.id.seek_va, R.id.seek_ss, R.id.seek_ha, R.id.seek_cp, R.id.seek_ea };
		// Expected MB for each bar, index for index with bars.
		int[] mb = { 6, 8, 16, 30, 35, 40 };
		for (int i = 0; i < bars.length; i++)
			assertEquals(mb[i], ((SeekBar) activity.findViewById(bars[i])).getProgress());
		assertEquals("40MB", ((TextView) activity.findViewById(R.id.text_ea)).getText().toString());

		((SeekBar) activity.findViewById(R.id.seek_fa)).setProgress(20);
		// Only the first bar moved, so 20 MB becomes 20 × 256 = 5120 pages; the other five keep
		// their read values, 8 MB giving 2048 and 40 MB giving 10240.
		activity.findViewById(R.id.btn_mem_conf).performClick();

		assertEquals("5120,2048,4096,7680,8960,10240\n", read(MINFREE));
	}

	@Test
	public void opensAtZeroWhenMinfreeCannotBeRead() throws Exception {
		// Removing the file makes the read fail, yet setup must still finish and leave bars and
		// labels at zero.
		file(MINFREE).delete();

		MemoryActivity activity = Robolectric.buildActivity(MemoryActivity.class).setup().get();

		assertEquals("0MB", ((TextView) activity.findViewById(R.id.text_fa)).getText().toString());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seek_ea)).getProgress());
	}

	@Test
	public void aggressivePresetWritesItsPages() throws Exception {
		MemoryActivity activity = Robolectric.buildActivity(MemoryActivity.class).setup().get();

		activity.findViewById(R.id.btn_mem_presets).performClick();
		// Item 1 of the preset list: its pages divided by 256 give 10, 18, 26, 54, 68 and 76 MB,
		// so the last bar reads 76.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		activity.findViewById(R.id.btn_mem_conf).performClick();

		assertEquals(76, ((SeekBar) activity.findViewById(R.id.seek_ea)).getProgress());
		assertEquals("2560,4608,6656,13824,17408,19456\n", read(MINFREE));
	}

	@Test
	public void helpOpens() {
		MemoryActivity activity = Robolectric.buildActivity(MemoryActivity.class).setup().get();

		activity.findViewById(R.id.btn_mem_help).performClick();

		assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
