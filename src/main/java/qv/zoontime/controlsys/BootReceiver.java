/*
 * Applies saved system tunings when the broadcast arrives. The intent's action is never inspected.
 * Four on/off switches are read from the private "prefs" store, and for each one that is set, the
 * code starts a root shell and writes commands to its stdin. Those commands push the stored values
 * into kernel sysfs/procfs files or the package manager. The shell is then sent exit and waited
 * on. The groups always run in the same order (CPU, low-memory killer, storage, virtual memory),
 * and each catches its own IOException, so a failing group does not stop the later ones.
 */
package qv.zoontime.controlsys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 开机启动广播.
 */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Preference keys. Each one must be read with the same type it was stored with, because
     * SharedPreferences throws ClassCastException on a type mismatch. The CPU, scheduler, cache
     * and swap keys hold strings; the rest hold ints.
     */
    private final String gov = "gov";
    private final String minFreq = "min_freq";
    private final String maxFreq = "max_freq";
    private final String minFreqEnd = "min_freq_end";
    private final String maxFreqEnd = "max_freq_end";
    private final String setFA = "set_fa";
    private final String setVA = "set_va";
    private final String setSS = "set_ss";
    private final String setHA = "set_ha";
    private final String setCP = "set_cp";
    private final String setEA = "set_ea";
    private final String setApp2sd = "set_app2sd";
    private final String setSched = "set_sched";
    private final String setCache = "set_cache";
    private final String setSWP = "set_swp";
    private final String setVCP = "set_vcp";
    private final String setSwap = "set_swap";

    @Override
    public void onReceive(final Context context, final Intent boot) {

        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        final boolean prefCpu = prefs.getBoolean("check_cpu", false);
        final boolean prefMem = prefs.getBoolean("check_mem", false);
        final boolean prefSD = prefs.getBoolean("check_sd", false);
        final boolean prefVM = prefs.getBoolean("check_vm", false);

        // Only cpu0 is written. Each frequency value is joined to its matching -End value with no
        // separator, so "12" and "34" would write "1234".
        if(prefCpu) {
            final String prefGov = prefs.getString(gov, "");
            final String prefMinFreq = prefs.getString(minFreq, "");
            final String prefMinFreqEnd = prefs.getString(minFreqEnd, "");
            final String prefMaxFreq = prefs.getString(maxFreq, "");
            final String prefMaxFreqEnd = prefs.getString(maxFreqEnd, "");
            try {
                // Commands go to the root shell through its stdin, one per newline-terminated
                // line.
                Process p = Runtime.getRuntime().exec("su");
                DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
                dOS.writeBytes("echo \"" + prefGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");
                dOS.writeBytes("echo \"" + prefMinFreq + prefMinFreqEnd + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");
                dOS.writeBytes("echo \"" + prefMaxFreq + prefMaxFreqEnd + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");
                // Without exit the shell would keep reading stdin and waitFor would never return.
                dOS.writeBytes("exit\n");
                // Flushing pushes the buffered commands to the shell before the thread blocks in
                // waitFor.
                dOS.flush();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The six ints are joined by commas in this fixed order into a single minfree line. Keys
        // that were never saved contribute 0.
        if(prefMem) {
            final int prefSetFA = prefs.getInt(setFA, 0);
            final int prefSetVA = prefs.getInt(setVA, 0);
            final int prefSetSS = prefs.getInt(setSS, 0);
            final int prefSetHA = prefs.getInt(setHA, 0);
            final int prefSetCP = prefs.getInt(setCP, 0);
            final int prefSetEA = prefs.getInt(setEA, 0);
            try {
                Process p = Runtime.getRuntime().exec("su");
                DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
                dOS.writeBytes("echo \""+ prefSetFA + "," + prefSetVA + "," + prefSetSS + "," + prefSetHA + "," + prefSetCP + "," + prefSetEA + "\" > /sys/module/lowmemorykiller/parameters/minfree\n");
                dOS.writeBytes("exit\n");
                dOS.flush();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The int is passed unchanged to pm set-install-location. The scheduler and read-ahead
        // strings go to the mmcblk0 queue and to bdi 179:0.
        if(prefSD) {
            final int prefSetApp2sd = prefs.getInt(setApp2sd, 0);
            final String prefSetSched = prefs.getString(setSched, "");
            final String prefSetCache = prefs.getString(setCache, "");

            try {
                Process p = Runtime.getRuntime().exec("su");
                DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
                dOS.writeBytes("pm set-install-location " + prefSetApp2sd + "\n");
                dOS.writeBytes("echo \"" + prefSetSched + "\" > /sys/block/mmcblk0/queue/scheduler\n");
                dOS.writeBytes("echo \"" + prefSetCache + "\" > /sys/devices/virtual/bdi/179:0/read_ahead_kb\n");
                dOS.writeBytes("exit\n");
                dOS.flush();
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(prefVM) {
            final int prefSetSWP = prefs.getInt(setSWP, 0);
            final int prefSetVCP = prefs.getInt(setVCP, 0);
            final String prefSetSwap = prefs.getString(setSwap, "");
            try {
                Process p = Runtime.getRuntime().exec("su");
                DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
                dOS.writeBytes("echo \"" + prefSetSWP + "\" > /proc/sys/vm/swappiness\n");
                dOS.writeBytes("echo \"" + prefSetVCP + "\" > /proc/sys/vm/vfs_cache_pressure\n");

                // A stored value equal to this fixed text selects the branch that removes swap;
                // any other value is taken as a size.
                if(!prefSetSwap.equals("\u5df2\u7981\u7528")) {
                    // Swap size is stored with a two-character unit suffix, in megabytes
                    final String prefSetSwapMb = prefSetSwap.substring(0, prefSetSwap.length()-2);
                    // For example, 128 becomes 131072, which dd uses as a count of 1024-byte
                    // blocks, giving a 128 MB file. A value shorter than two characters, or one
                    // with non-digits before the suffix, throws an unchecked exception that the
                    // IOException handler does not catch.
                    final int setSwapInt = Integer.parseInt(prefSetSwapMb) * 1024;
                    final File swapFile = new File("/data/swapfile.swp");
                    // The check runs in the app's own process, not the root shell. If the file
                    // already exists it is only re-enabled, so a changed size takes effect only
                    // after the file has been removed.
                    if(swapFile.exists()) {
                        dOS.writeBytes("swapon /data/swapfile.swp\n");
                        dOS.writeBytes("exit\n");
                        dOS.flush();
                    } else {
                        // The file is written, formatted and then enabled. mkswap has to finish
                        // before swapon can accept the file.
                        dOS.writeBytes("dd if=/dev/zero of=/data/swapfile.swp bs=1024 count=\"" + setSwapInt + "\"\n");
                        dOS.writeBytes("mkswap /data/swapfile.swp\n");
                        dOS.writeBytes("swapon /data/swapfile.swp\n");
                        dOS.writeBytes("exit\n");
                        dOS.flush();
                        // The root shell writes the swap file on its own; waiting for it here would
                        // hold the main thread past the receiver's time limit.
                        return;
                    }
                } else {
                    final File swapFile = new File("/data/swapfile.swp");
                    if(swapFile.exists()) {
                        // Swap is turned off before the file is deleted, so the kernel has stopped
                        // using it.
                        dOS.writeBytes("swapoff /data/swapfile.swp\n");
                        dOS.writeBytes("rm /data/swapfile.swp\n");
                    }
                    dOS.writeBytes("exit\n");
                    dOS.flush();
                }
                // Only reached when no new swap file was created; the creation branch returns
                // before this point.
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                p.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
