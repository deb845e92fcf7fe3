/*
 * Checks the VM screen. Two seek bars open on swappiness and vfs_cache_pressure, or at zero when
 * those files cannot be read. Apply writes both back and, following the swap spinner, either
 * creates and enables a 1 MiB swap file or disables and deletes it. Apply runs in an AsyncTask
 * behind a progress dialog, so apply() drives that task to its end before anything is checked.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class VMActivityTest extends DeviceTest {

	/**
	 * Installs a paused executor before the click, so the task started by apply runs only at
	 * runAll. The progress dialog is taken before then, while it is still showing. The idle
	 * afterwards delivers the task's main-thread completion, which must close the dialog.
	 */
	static void apply(VMActivity activity, int swapEntry) {
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		((Spinner) activity.findViewById(R.id.spinner_swap)).setSelection(swapEntry);
		idle();
		activity.findViewById(R.id.btn_vm_conf).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		executor.runAll();
		idle();
		assertFalse(progress.isShowing());
	}

	@Test
	public void appliesBothValuesAndMakesThenRemovesTheSwapFile() throws Exception {
		VMActivity activity = Robolectric.buildActivity(VMActivity.class).setup().get();
		SeekBar swappiness = (SeekBar) activity.findViewById(R.id.seek_swp);
		assertEquals(60, swappiness.getProgress());
		assertEquals(100, ((SeekBar) activity.findViewById(R.id.seek_vcp)).getProgress());

		swappiness.setProgress(20);
		// Entry 1 asks for the swap file; entry 0 below removes it.
		apply(activity, 1);

		assertEquals("20\n", read("proc/sys/vm/swappiness"));
		assertEquals("100\n", read("proc/sys/vm/vfs_cache_pressure"));
		// 1024 × 1024 = 1048576 bytes.
		assertEquals(1024 * 1024, file("data/swapfile.swp").length());
		assertEquals("mkswap /data/swapfile.swp\nswapon /data/swapfile.swp\n", log());

		apply(activity, 0);

		// endsWith, because the log still holds the mkswap and swapon lines from the first apply.
		assertTrue(log().endsWith("swapoff /data/swapfile.swp\n"));
		assertFalse(file("data/swapfile.swp").exists());
	}

	@Test
	public void opensAtZeroWhenTheVmValuesCannotBeRead() throws Exception {
		file("proc/sys/vm/swappiness").delete();
		file("proc/sys/vm/vfs_cache_pressure").delete();

		VMActivity activity = Robolectric.buildActivity(VMActivity.class).setup().get();

		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seek_swp)).getProgress());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.seek_vcp)).getProgress());
	}
}
