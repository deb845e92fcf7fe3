/*
 * Checks the main screen's start-up work, its buttons and its menus. Each start() builds a new
 * MainActivity over the same stored preferences, so repeated starts in one test advance its launch
 * counters. Dialogs are checked by title through dialogTitles, and shell effects through the
 * device files and the command log.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends DeviceTest {

	/**
	 * setup runs onCreate through onResume, so any start-up dialogs are already shown when this
	 * returns.
	 */
	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static List<String> dialogTitles() {
		List<String> titles = new ArrayList<String>();
		// Only AlertDialogs still showing are counted, so dismissed dialogs and progress dialogs
		// are left out.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing())
				titles.add(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		return titles;
	}

	@Test
	public void startMakesTheFolderDeletesTheSwapfileAndFindsRoot() throws Exception {
		// A swap file left from an earlier run must be removed at start-up.
		write("sdcard/SystemControl/swapfile", "old swap");

		start();

		assertTrue(file("sdcard/SystemControl").isDirectory());
		assertFalse(file("sdcard/SystemControl/swapfile").exists());
		List<String> titles = dialogTitles();
		assertFalse(titles.contains("Root missing"));
		assertFalse(titles.contains("Notice"));
	}

	@Test
	public void busyboxNoticeShowsWhenAwkPrintsNothing() throws Exception {
		// An empty time_in_state gives awk nothing to print, which should bring up the Notice
		// dialog.
		write("sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "");

		start();

		assertTrue(dialogTitles().contains("Notice"));
	}

	@Test
	public void launchCountersShowTheirDialogsOnTheSecondAndThirdStart() {
		start();
		List<String> first = dialogTitles();
		assertFalse(first.contains("Follow me") || first.contains("New app") || first.contains("Feedback"));

		// Clears the shown dialogs, so only this start's dialogs are counted.
		ShadowDialog.reset();
		start();
		List<String> second = dialogTitles();
		assertTrue(second.contains("New app"));
		assertTrue(second.contains("Follow me"));
		assertFalse(second.contains("Feedback"));

		ShadowDialog.reset();
		start();
		List<String> third = dialogTitles();
		assertTrue(third.contains("Feedback"));
		assertFalse(third.contains("Follow me") || third.contains("New app"));
	}

	@Test
	public void newAppPromptIsLeftOutWhenThatAppIsInstalled() {
		start();
		PackageInfo locker = new PackageInfo();
		locker.packageName = "com.smartprojects.MemoryLocker";
		locker.applicationInfo = new ApplicationInfo();
		locker.applicationInfo.packageName = locker.packageName;
		// Installing that package between starts must drop only the New app prompt.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(locker);

		ShadowDialog.reset();
		start();

		assertFalse(dialogTitles().contains("New app"));
		assertTrue(dialogTitles().contains("Follow me"));
	}

	@Test
	public void refusedLicenceShowsTheDialogAndExitFinishes() {
		MainActivity activity = start();

		// The licence dialog is the newest one right after start.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("License missing", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void buyOpensTheMarketAndFinishes() {
		MainActivity activity = start();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// Buy must open the market details page for this package and then finish.
		assertEquals("market://details?id=qv.zoontime.controlsys", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rebootMenuRunsEachChoiceAsRoot() throws Exception {
		MainActivity activity = start();

		// Items 0 to 4 map in order to reboot, recovery, download, bootloader and power off.
		for (int i = 0; i < 5; i++) {
			activity.findViewById(R.id.btn_title_reboot).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		}

		assertEquals("reboot\nreboot recovery\nreboot download\nreboot bootloader\nreboot -p\n", log());
	}

	/**
	 * Opens the tools menu, picks an item and returns the confirmation dialog that item opened,
	 * which is then the newest.
	 */
	static AlertDialog tool(Activity activity, int item) {
		activity.findViewById(R.id.btn_title_tools).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void wipeDalvikCacheRemovesItAndReboots() throws Exception {
		MainActivity activity = start();

		// The negative button must leave the cache and the log untouched; only the positive one
		// wipes and reboots.
		tool(activity, 1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(file("data/dalvik-cache").exists());
		assertEquals("", log());

		tool(activity, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(file("data/dalvik-cache").exists());
		assertEquals("reboot\n", log());
	}

	@Test
	public void wipeCacheRemovesTheCacheFolder() {
		MainActivity activity = start();

		tool(activity, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(file("cache").exists());
	}

	@Test
	public void wipeBatteryStatsSaysAlreadyWipedWhenTheFileIsNotSeen() {
		MainActivity activity = start();

		// The seeded device has no battery stats file where the wipe looks, so it only shows a
		// toast.
		activity.findViewById(R.id.btn_title_tools).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		assertEquals("电池统计已被擦除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenButtonsAndAboutStartTheirActivities() {
		MainActivity activity = start();
		// Buttons and screens are parallel arrays, and each click must start the screen at the
		// same index.
		int[] buttons = { R.id.btn_cpu, R.id.btn_mem, R.id.btn_sd, R.id.btn_vm, R.id.btn_gps, R.id.btn_build, R.id.btn_info,
				R.id.btn_title_about };
		Class<?>[] screens = { CPUActivity.class, MemoryActivity.class, SDActivity.class, VMActivity.class,
				GPSActivity.class, BuildActivity.class, InfoFragmentActivity.class, AboutActivity.class };

		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// The options menu is built by hand before its About item can be clicked.
		activity.onCreateOptionsMenu(new RoboMenu(activity));
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void appsButtonListsTheAppsInATaskThenOpensApps() {
		MainActivity activity = start();
		PausedExecutorService executor = new PausedExecutorService();
		// The paused executor holds the listing task, so the progress dialog can be seen before
		// the task finishes.
		ShadowPausedAsyncTask.overrideExecutor(executor);

		activity.findViewById(R.id.btn_apps).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Running the task and then the looper dismisses the dialog and starts AppsActivity.
		executor.runAll();
		idle();

		assertFalse(progress.isShowing());
		assertEquals(AppsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
