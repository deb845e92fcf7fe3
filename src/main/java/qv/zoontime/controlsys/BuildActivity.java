/*
 * Shows and changes the display density and the Dalvik heap size stored in /system/build.prop, and
 * can back that file up or restore it. onCreate first calls checkValues, which reads the current
 * values through a root shell into the default fields. It then sets up two seek bars whose
 * positions map to the new values kept in setDensity and setHeapsize. The build button rejects a
 * heap size below the heap growth limit; otherwise setValues rewrites the file with sed while
 * /system is briefly mounted read-write, and a reboot is offered. All shell work runs on the UI
 * thread and blocks until the shell exits.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 设置密度/堆大小参数.
 */
public class BuildActivity extends Activity {
    /**
     * Kept when grep finds no matching line. It must hold only digits, because onCreate parses it
     * with Integer.parseInt.
     */
    private String defaultDensity = "0";
    /**
     * The density chosen with the seek bar, and the value that setValues writes.
     */
    private int setDensity = 0;

    /**
     * Stored without its unit letter, because checkValues strips it, so the build button can
     * compare it numerically with setHeapsize.
     */
    private String defaultHeapGrowthLimit = "0";

    /**
     * Keeps the trailing unit letter in the same shape as the grep output, so that onCreate can
     * strip the last character from either one.
     */
    private String defaultHeapsize = "0m";
    private int setHeapsize = 0;

    private Typeface tFace;

    private Button buildButton;
    private Button backupButton;
    private Button restoreButton;

    private TextView densityLabel;
    private TextView heapsizeLabel;
    private TextView vmDensityLabel;
    private TextView vmHeapsizeLabel;
    private TextView titleText;

    private SeekBar densitySeekBar;
    private SeekBar heapsizeSeekBar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be requested before setContentView; Android throws if a window feature is requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.build);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.second_title_bar);

        // Must run before the parsing below, so the seek bars start at the values currently in
        // build.prop.
        checkValues();

        tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");

        buildButton = (Button)findViewById(R.id.btn_build_conf);
        backupButton = (Button)findViewById(R.id.btn_build_backup);
        restoreButton = (Button)findViewById(R.id.btn_build_restore);

        densityLabel = (TextView)findViewById(R.id.text_density);
        heapsizeLabel = (TextView)findViewById(R.id.text_heapsize);
        vmDensityLabel = (TextView)findViewById(R.id.text_vm_density);
        vmHeapsizeLabel = (TextView)findViewById(R.id.text_vm_heapsize);
        titleText = (TextView)findViewById(R.id.text_second_title);

        densitySeekBar = (SeekBar)findViewById(R.id.seek_density);
        heapsizeSeekBar = (SeekBar)findViewById(R.id.seek_heapsize);

        buildButton.setTypeface(tFace);
        backupButton.setTypeface(tFace);
        restoreButton.setTypeface(tFace);

        densityLabel.setTypeface(tFace);
        heapsizeLabel.setTypeface(tFace);
        vmDensityLabel.setTypeface(tFace);
        vmHeapsizeLabel.setTypeface(tFace);
        titleText.setTypeface(tFace);

        final int prefDefaultDensityInt = Integer.parseInt(defaultDensity);
        densityLabel.setText(defaultDensity);
        // The bar is offset by 100: a density of 240 becomes progress 140. incrementProgressBy
        // adds to the current progress, so the thumb lands there only if the bar starts at 0. The
        // listener is not attached yet, so this does not update setDensity, and the next line does
        // that.
        densitySeekBar.incrementProgressBy(prefDefaultDensityInt - 100);
        setDensity = prefDefaultDensityInt;

        // Strip the trailing "m" unit from the heap size value
        defaultHeapsize = defaultHeapsize.substring(0, defaultHeapsize.length()-1);
        // A default of "48m" becomes "48" and then progress 38, because this bar is offset by 10.
        final int prefDefaultHeapsizeInt = Integer.parseInt(defaultHeapsize);
        heapsizeLabel.setText(defaultHeapsize + "m");
        heapsizeSeekBar.incrementProgressBy(prefDefaultHeapsizeInt - 10);
        setHeapsize = prefDefaultHeapsizeInt;

        densitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
                // Reverses the offset used in onCreate: progress 140 gives density 240.
                final int i = progress + 100;
                densityLabel.setText(String.valueOf(i));
                setDensity = i;
            }
            public void onStartTrackingTouch(final SeekBar seekBar) {}
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        });

        heapsizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekbar, final int progress, final boolean fromUser) {
                // Progress 38 gives a heap size of 48, shown as "48m".
                final int i = progress + 10;
                heapsizeLabel.setText(String.valueOf(i) + "m");
                setHeapsize = i;
            }
            public void onStartTrackingTouch(final SeekBar seekBar) {}
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        });

        buildButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {

                // Parsed again on every click from the value that checkValues found.
                final int prefDefHeapLimit = Integer.parseInt(defaultHeapGrowthLimit);

                // With a growth limit of 64 and a chosen heap size of 48, the dialog appears and
                // nothing is written; equal values are accepted.
                if(prefDefHeapLimit > setHeapsize) {

                    AlertDialog.Builder alertbox = new AlertDialog.Builder(BuildActivity.this);
                    alertbox.setCancelable(false);
                    alertbox.setTitle("Notice");
                    alertbox.setMessage("Your VM heap growth limit is higher than your VM heap size, choose value equal or higher than " + defaultHeapGrowthLimit + "m");
                    alertbox.setNeutralButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {

                        }
                    });
                    alertbox.show();
                } else {

                    // setValues returns false only when the shell cannot be started or written to.
                    if(!setValues()) {
                        Toast.makeText(BuildActivity.this, "build.prop was not changed", Toast.LENGTH_LONG).show();
                        return;
                    }

                    AlertDialog.Builder alertbox = new AlertDialog.Builder(BuildActivity.this);
                    alertbox.setCancelable(false);
                    alertbox.setTitle("Notice");
                    alertbox.setMessage("Changes take effect until you restart your device. Do you want to restart your device now?");
                    alertbox.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface arg0, final int arg1) {
                            reboot();
                        }
                    });
                    alertbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface arg0, final int arg1) {
                        }
                    });
                    alertbox.show();
                }
            }
        });

        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {
                backupBuild();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {
                restoreBuild();
            }
        });
    }

    /**
     * Each grep runs in its own root shell. Output is read only after the shell exits, and the
     * first grep's values reach the fields before onCreate parses them.
     */
    protected void checkValues() {

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
            dOS.writeBytes("grep 'ro.sf.lcd_density=' /system/build.prop\n");
            dOS.writeBytes("exit\n");
            dOS.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Only the split of the last output line is kept. Index 1 is the text after the first
            // '=', and when nothing matched the default stays in place.
            String[] text = {};
            while ((line = bf.readLine()) != null) {
                text = line.split("=");
            }

            for(int i = 0; i < text.length; i++) {
                if(i == 1) {
                    defaultDensity = text[i];
                }
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
            dOS.writeBytes("grep 'dalvik.vm.heapsize=' /system/build.prop\n");
            dOS.writeBytes("grep 'dalvik.vm.heapgrowthlimit=' /system/build.prop\n");
            dOS.writeBytes("exit\n");
            dOS.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            int j = 0;
            while ((line = bf.readLine()) != null) {
                String[] text;
                int i;
                if(j == 0) {
                    text = line.split("=");
                    for(i = 0; i < text.length; i++) {
                        if(i == 1) {
                            defaultHeapsize = text[i];
                        }
                    }
                }
                if(j == 1) {
                    text = line.split("=");
                    for(i = 0; i < text.length; i++) {
                        if(i == 1) {
                            // Drops the trailing unit letter, so "64m" becomes "64". The heap size
                            // keeps its letter, which onCreate strips later.
                            text[i] = text[i].substring(0, text[i].length()-1);
                            defaultHeapGrowthLimit = text[i];
                        }
                    }
                }
                ++j;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Remounts /system read-write, rewrites two keys and remounts it read-only. The remount
     * commands name a fixed yaffs2 block device. The heap growth limit is never written here.
     */
    protected boolean setValues() {

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
            dOS.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
            // sed replaces the whole line that contains the key, including any text before the
            // key, with key=value. Lines without the key are left alone.
            dOS.writeBytes("sed -i -r 's/^.*(ro.sf.lcd_density=).*$/ro.sf.lcd_density=" + setDensity + "/g' /system/build.prop\n");
            // setHeapsize 48 produces the line dalvik.vm.heapsize=48m.
            dOS.writeBytes("sed -i -r 's/^.*(dalvik.vm.heapsize=).*$/dalvik.vm.heapsize=" + setHeapsize + "m/g' /system/build.prop\n");
            dOS.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");
            dOS.writeBytes("exit\n");
            dOS.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        return true;
    }

    protected void backupBuild() {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
            dOS.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
            // When /sdcard/SystemControl is a directory, the copy lands at the path restoreBuild
            // reads back from.
            dOS.writeBytes("cp /system/build.prop /sdcard/SystemControl\n");
            dOS.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");
            dOS.writeBytes("exit\n");
            dOS.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(this, "build.prop was not backed up", Toast.LENGTH_LONG).show();
            return;
        }
        // Reported whenever no IOException occurred, whatever cp did inside the shell.
        Toast.makeText(this, "build.prop was backed up", Toast.LENGTH_LONG).show();
    }

    protected void restoreBuild() {

        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
            dOS.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
            dOS.writeBytes("cp /sdcard/SystemControl/build.prop /system\n");
            // Sets the copied file to mode 644 before /system goes back to read-only.
            dOS.writeBytes("chmod 644 /system/build.prop\n");
            dOS.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");
            dOS.writeBytes("exit\n");
            dOS.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            Toast.makeText(this, "build.prop was not restored", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "build.prop was restored", Toast.LENGTH_LONG).show();
    }

    protected void reboot() {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream dOS = new DataOutputStream( p.getOutputStream() );
            // If the device restarts, waitFor may never return; the process ends along with the
            // system.
            dOS.writeBytes("reboot\n");
            dOS.writeBytes("exit\n");
            dOS.flush();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
