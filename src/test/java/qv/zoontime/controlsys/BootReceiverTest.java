/*
 * Checks that the boot broadcast reapplies saved settings only for the sections whose check box
 * was stored as true. savedSettings gives every section its values, and each test commits it
 * together with the checks it needs before booting. The swap file step hands its commands to a
 * shell that keeps running after the receiver returns, so tests wait for its last command to
 * appear in the log.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class BootReceiverTest extends DeviceTest {

	/**
	 * Frequencies are stored as two strings that are joined when written: "368" and "640" become
	 * 368640 in scaling_min_freq, and "768" and "000" become 768000.
	 */
	static SharedPreferences.Editor savedSettings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("gov", "powersave").putString("min_freq", "368").putString("min_freq_end", "640")
				.putString("max_freq", "768").putString("max_freq_end", "000")
				.putInt("set_fa", 2560).putInt("set_va", 4608).putInt("set_ss", 6656).putInt("set_ha", 13824)
				.putInt("set_cp", 17408).putInt("set_ea", 19456)
				.putInt("set_app2sd", 1).putString("set_sched", "noop").putString("set_cache", "512")
				.putInt("set_swp", 20).putInt("set_vcp", 70).putString("set_swap", "1MB");
	}

	static void boot() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcast delivery goes through the main looper, so it must be idled before the files
		// are read.
		idle();
	}

	/** The receiver leaves the swap file's shell running; this waits for its last command. */
	static void swapOn() throws Exception {
		// Polls every 100 ms for at most 100 rounds, about ten seconds, and returns without error
		// on timeout so the assertions report what was seen.
		for (int i = 0; i < 100 && !log().endsWith("swapon /data/swapfile.swp\n"); i++)
			Thread.sleep(100);
	}

	@Test
	public void bootReappliesTheCheckedSettings() throws Exception {
		savedSettings().putBoolean("check_cpu", true).putBoolean("check_mem", true).putBoolean("check_sd", true)
				.putBoolean("check_vm", true).commit();

		boot();
		swapOn();

		assertEquals("powersave\n", read(CPUActivityTest.CPUFREQ + "scaling_governor"));
		assertEquals("368640\n", read(CPUActivityTest.CPUFREQ + "scaling_min_freq"));
		assertEquals("768000\n", read(CPUActivityTest.CPUFREQ + "scaling_max_freq"));
		assertEquals("2560,4608,6656,13824,17408,19456\n", read(MemoryActivityTest.MINFREE));
		assertEquals("noop\n", read("sys/block/mmcblk0/queue/scheduler"));
		assertEquals("512\n", read("sys/devices/virtual/bdi/179:0/read_ahead_kb"));
		assertEquals("20\n", read("proc/sys/vm/swappiness"));
		assertEquals("70\n", read("proc/sys/vm/vfs_cache_pressure"));
		// "1MB" in set_swap yields a swap file of exactly 1024 * 1024 bytes.
		assertEquals(1024 * 1024, file("data/swapfile.swp").length());
		assertEquals("pm set-install-location 1\nmkswap /data/swapfile.swp\nswapon /data/swapfile.swp\n", log());
	}

	@Test
	public void bootReturnsWhileTheShellStillWritesTheSwapFile() throws Exception {
		savedSettings().putBoolean("check_vm", true).commit();
		// A pipe as the swap file holds dd until it is read, three seconds on, as a slow card would.
		final File swap = file("data/swapfile.swp");
		// A FIFO blocks the writer until the reader thread opens it, so the shell is held busy.
		new ProcessBuilder("mkfifo", swap.getPath()).start().waitFor();
		final long[] written = { 0 };
		Thread card = new Thread() {
			public void run() {
				try {
					Thread.sleep(3000);
					InputStream in = new FileInputStream(swap);
					for (int n; (n = in.read(new byte[8192])) > 0;)
						written[0] += n;
					in.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		card.start();

		boot();

		// The log is still empty right after boot returns, which shows the receiver did not wait
		// for the shell.
		assertEquals("", log());
		card.join();
		// The reader drains the pipe until the writer closes it, so one megabyte counted means the
		// whole output passed through.
		assertEquals(1024 * 1024, written[0]);
		swapOn();
		assertEquals("mkswap /data/swapfile.swp\nswapon /data/swapfile.swp\n", log());
	}

	@Test
	public void bootLeavesUncheckedSectionsAlone() throws Exception {
		savedSettings().putBoolean("check_mem", true).commit();

		boot();

		assertEquals("2560,4608,6656,13824,17408,19456\n", read(MemoryActivityTest.MINFREE));
		assertEquals("ondemand\n", read(CPUActivityTest.CPUFREQ + "scaling_governor"));
		assertEquals("noop deadline [cfq]\n", read("sys/block/mmcblk0/queue/scheduler"));
		assertEquals("60\n", read("proc/sys/vm/swappiness"));
		assertEquals("", log());
	}
}
