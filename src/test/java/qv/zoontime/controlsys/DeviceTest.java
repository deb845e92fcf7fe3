/*
 * Shared base for the device tests: before each test it wipes the device folder, points external
 * storage at its sdcard and runs su once so the device gets seeded. Static helpers resolve paths
 * under that folder, read and write files, read the command log, set the available memory and
 * drain the main looper.
 */
package qv.zoontime.controlsys;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a test on a fresh device of the su stand-in (stubs/bin/su), whose folder is $DEVICE_ROOT;
 * its /sdcard is the app's external storage.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

	/**
	 * DEVICE_ROOT must be set; without it the File constructor gets null and the class fails as it
	 * loads.
	 */
	static final File DEVICE = new File(System.getenv("DEVICE_ROOT"));

	@Before
	public void freshDevice() throws Exception {
		delete(DEVICE);
		File sdcard = new File(DEVICE, "sdcard");
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// The stand-in seeds the device on its first use; tests may change the seeded files.
		Process su = Runtime.getRuntime().exec("su");
		// Sending exit ends the shell at once, and waitFor keeps the test from starting before the
		// seeding is done.
		su.getOutputStream().write("exit\n".getBytes(StandardCharsets.UTF_8));
		su.getOutputStream().flush();
		su.waitFor();
	}

	static File file(String devicePath) {
		return new File(DEVICE, devicePath);
	}

	static String read(String devicePath) throws IOException {
		File f = file(devicePath);
		// A missing file reads as an empty string, so asserting "" on log() also covers the case
		// where no command was logged.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	static void write(String devicePath, String text) throws IOException {
		File f = file(devicePath);
		// Parent folders are made first, so writes to new paths succeed.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The device-only commands that reached the device, one a line. */
	static String log() throws IOException {
		return read("commands.log");
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void availableMemory(long bytes) {
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = bytes;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth first: children go before their folder, since a non-empty folder cannot be deleted.
	 */
	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File child : files)
				delete(child);
		f.delete();
	}
}
