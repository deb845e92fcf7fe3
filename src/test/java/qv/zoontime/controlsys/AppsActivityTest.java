/*
 * Tests the app manager against made-up packages whose apk and shared_prefs files are also written
 * into the device folder, so backups and restores act on real files. Each test reaches
 * AppsActivity through the main screen's apps button. The package listing runs as an AsyncTask on
 * a paused executor, and helpers drain that executor and the main looper after each click.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

public class AppsActivityTest extends DeviceTest {

	/**
	 * Paused, so background tasks run only when a test calls runAll; apps() installs it as the
	 * AsyncTask executor.
	 */
	PausedExecutorService executor = new PausedExecutorService();
	AppsActivity activity;

	/**
	 * Registers the package with the shadow package manager and writes its apk at sourceDir plus
	 * one prefs file under data/data. Every app gets uid 10000, which the restore test later
	 * expects as the owner of restored data.
	 */
	static void install(String pckg, String label, int flags) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = pckg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pckg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		info.applicationInfo.uid = 10000;
		info.applicationInfo.sourceDir = "/data/app/" + pckg + "/base.apk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		write("data/app/" + pckg + "/base.apk", "apk of " + pckg);
		write("data/data/" + pckg + "/shared_prefs/prefs.xml", "prefs of " + pckg);
	}

	@Before
	public void apps() throws Exception {
		install("com.example.zeta", "zeta", 0);
		install("com.example.alpha", "Alpha", 0);
		install("com.example.beta", "beta", 0);
		install("com.example.system", "Settings", ApplicationInfo.FLAG_SYSTEM);
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	AppsActivity openApps() {
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.btn_apps).performClick();
		// The button's task must finish and post its result before the next started activity can
		// be read.
		executor.runAll();
		idle();
		return Robolectric.buildActivity(AppsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static String[] listed(AppsActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.listview_apps);
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = list.getItemAtPosition(i).toString();
		return names;
	}

	/**
	 * Each item index is clicked on whatever dialog is newest at that moment, so a dialog opened
	 * by one pick receives the next index. The reset stops an older dialog from being taken as the
	 * latest.
	 */
	void choose(int button, int... items) {
		ShadowAlertDialog.reset();
		activity.findViewById(button).performClick();
		for (int item : items)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		executor.runAll();
		idle();
	}

	File backup() {
		return new File(DEVICE, "sdcard/SystemControl/apps_backups").listFiles()[0];
	}

	@Test
	public void listsTheUserAppsSortedWithoutSystemAppsAndItself() {
		activity = openApps();

		assertEquals(Arrays.asList("Alpha", "beta", "zeta"), Arrays.asList(listed(activity)));
	}

	@Test
	public void appMenuClearsDataAndUninstallsThenRefreshes() throws Exception {
		activity = openApps();
		ListView list = (ListView) activity.findViewById(R.id.listview_apps);

		shadowOf(list).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("pm clear com.example.alpha\n", log());

		// Installed after the screen opened, so Gamma appears in the list only if the uninstall
		// path reloads it.
		install("com.example.gamma", "Gamma", 0);
		shadowOf(list).performItemClick(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(log().endsWith("pm uninstall com.example.beta\n"));
		assertEquals(Arrays.asList("Alpha", "beta", "Gamma", "zeta"), Arrays.asList(listed(activity)));
	}

	@Test
	public void backupThenRestoreAppsAndData() throws Exception {
		activity = openApps();

		// Item 2 of the backup dialog; the checks below expect both the apk copies and the data
		// folders from it.
		choose(R.id.btn_apps_backup, 2);

		File backup = backup();
		Calendar today = Calendar.getInstance();
		// Calendar months count from 0, hence the +1: day 5 of month index 2 gives a name starting
		// "5-3-" and then the year.
		assertTrue(backup.getName().startsWith(today.get(Calendar.DATE) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.YEAR) + "_"));
		for (String pckg : new String[] { "alpha", "beta", "zeta" }) {
			assertEquals("apk of com.example." + pckg, read("sdcard/SystemControl/apps_backups/" + backup.getName() + "/apps/com.example." + pckg + ".apk"));
			assertTrue(new File(backup, "data/com.example." + pckg + "/shared_prefs/prefs.xml").exists());
		}
		assertFalse(new File(backup, "apps/com.example.system.apk").exists());

		delete(file("data/data/com.example.beta"));
		// Picks backup 0, then item 2 of the next dialog; beta's data was deleted first, so its
		// restored file shows that the data copy ran.
		choose(R.id.btn_apps_restore, 0, 2);

		assertEquals("pm install -r com.example.alpha.apk\npm install -r com.example.beta.apk\npm install -r com.example.zeta.apk\n", log());
		assertEquals("prefs of com.example.beta", read("data/data/com.example.beta/shared_prefs/prefs.xml"));
		assertEquals(10000, Files.getAttribute(file("data/data/com.example.beta/shared_prefs/prefs.xml").toPath(), "unix:uid"));
	}

	@Test
	public void manageDeletesABackupAndRestoreNoLongerListsIt() throws Exception {
		activity = openApps();
		choose(R.id.btn_apps_backup, 0);
		File backup = backup();

		choose(R.id.btn_apps_manage, 0, 0);
		assertFalse(backup.exists());

		choose(R.id.btn_apps_restore);
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}
}
