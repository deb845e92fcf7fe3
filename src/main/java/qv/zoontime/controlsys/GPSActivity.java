/*
 * Lets the user of a rooted device read and change the NTP server in the system gps.conf, and copy
 * that file to and from external storage. Each action starts a root shell with su, writes shell
 * commands to its input, then waits for it to exit. On creation, checkValues stores the file's
 * current NTP_SERVER value under "def_ntp", which preselects the spinner and fills the custom
 * field. Spinner choices and the custom text go under "set_ntp", which setValues reads and writes
 * into gps.conf. Both keys live in the private "prefs" file that every method opens.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class GPSActivity extends Activity {

	private Button confirmButton, backupButton, restoreButton;
	private EditText customEditText;
	private Spinner ntpSpinner;
	private Typeface tFace;
	private TextView ntpLabel, customLabel, titleText;
	/**
	 * set_ntp holds the value the next Apply writes; def_ntp holds what gps.conf contained when
	 * the screen was opened.
	 */
	private final String setNtp = "set_ntp";
	private final String defaultNtp = "def_ntp";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gps);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.second_title_bar);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Must run before def_ntp is read below so the screen shows the file's value; it blocks
		// the UI thread until the su shell exits.
		checkValues();

		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");

		ntpSpinner = (Spinner) findViewById(R.id.spinner_gps_ntp);
		confirmButton = (Button) findViewById(R.id.btn_gps_conf);
		backupButton = (Button) findViewById(R.id.btn_gps_backup);
		restoreButton = (Button) findViewById(R.id.btn_gps_restore);
		customEditText = (EditText) findViewById(R.id.editText_gps_custom);
		ntpLabel = (TextView) findViewById(R.id.text_gps_ntp);
		customLabel = (TextView) findViewById(R.id.text_gps_custom);
		titleText = (TextView) findViewById(R.id.text_second_title);

		confirmButton.setTypeface(tFace);
		backupButton.setTypeface(tFace);
		restoreButton.setTypeface(tFace);
		ntpLabel.setTypeface(tFace);
		customLabel.setTypeface(tFace);
		titleText.setTypeface(tFace);
		customEditText.setTypeface(tFace);

		final String prefDefNtp = prefs.getString(defaultNtp, "");

		String ntpArray[] = { "Custom", "europe.pool.ntp.org",
				"asia.pool.ntp.org", "oceania.pool.ntp.org",
				"north-america.pool.ntp.org", "south-america.pool.ntp.org",
				"africa.pool.ntp.org" };

		ArrayAdapter<String> ntpAdapter = new ArrayAdapter<String>(this,
				R.layout.spinner_text, ntpArray);

		ntpSpinner.setAdapter(ntpAdapter);
		// A server that matches no list entry makes getCurrent return 0, so "Custom" is shown and
		// the field set below holds that server.
		ntpSpinner.setSelection(getCurrent(ntpSpinner, prefDefNtp));
		ntpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Set
				prefsEditor.putString(setNtp, ntpSpinner.getSelectedItem().toString());
				// Android also calls this for the initial selection, so set_ntp always holds the
				// shown entry; picking "Custom" stores the literal word "Custom" until Apply
				// replaces it with the field text.
				prefsEditor.commit();
				
				if(ntpSpinner.getSelectedItem().toString().equals("Custom"))
					customEditText.setEnabled(true);
				else
					customEditText.setEnabled(false);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Filled even when a list entry is selected, so the file's current value stays visible.
		customEditText.setText(prefDefNtp);

		// Apply
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// With "Custom" shown, the field text replaces set_ntp before setValues writes it
				// into gps.conf.
				if (ntpSpinner.getSelectedItem().toString().equals("Custom")) {
					prefsEditor.putString(setNtp, customEditText.getText().toString());
					prefsEditor.commit();
				}
				// setValues runs on the UI thread; the toast only reports its boolean result.
				Toast.makeText(GPSActivity.this, setValues() ? "Applied" : "Not applied", Toast.LENGTH_SHORT)
						.show();
			}
		});

		// Backup
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backupConf();
			}
		});

		// Restore
		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				restoreConf();
			}
		});
	}

	/**
	 * Returns the index of the last item equal to current, or 0 when nothing matches, including an
	 * empty string; for example "asia.pool.ntp.org" gives 2.
	 */
	private int getCurrent(Spinner s, String current) {
		int currIndex = 0;
		for (int i = 0; i < s.getCount(); i++) {
			if (s.getItemAtPosition(i).equals(current))
				currIndex = i;
		}
		return currIndex;
	}

	protected void checkValues() {
		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			// Check
			dOS.writeBytes("grep 'NTP_SERVER=' /system/etc/gps.conf\n");
			// The exit line ends the root shell so waitFor can return; flush pushes the buffered
			// commands to su first.
			dOS.writeBytes("exit\n");
			dOS.flush();

			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BufferedReader bf = new BufferedReader(new InputStreamReader(p
					.getInputStream()));
			String input, text[] = null;

			// Only the last output line is kept; "NTP_SERVER=europe.pool.ntp.org" splits into two
			// parts, and index 1 is the host.
			while ((input = bf.readLine()) != null)
				text = input.split("=");

			// No output when gps.conf has no NTP_SERVER line
			if (text != null) {
				// Only text[1] is stored, so "NTP_SERVER=" with nothing after it splits into one
				// part and leaves def_ntp as it was.
				for (int i = 0; i < text.length; i++) {
					if (i == 1) {
						prefsEditor.putString(defaultNtp, text[i]);
						prefsEditor.commit();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without starting a shell when set_ntp fails the pattern, and false when
	 * starting or writing to su throws IOException; otherwise true once the shell has exited,
	 * without reading the commands' output.
	 */
	protected boolean setValues() {
		String prefSetNtp = getSharedPreferences("prefs", MODE_PRIVATE).getString(setNtp,
				"");
		// Only host names and addresses may go into the root shell command
		if (!prefSetNtp.matches("[A-Za-z0-9.:\\-]*"))
			return false;
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			// Remount
			dOS.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");
			// The pattern spans the whole line, so any line containing NTP_SERVER=, a commented
			// one included, becomes NTP_SERVER=<value>; the edit sits between the rw and ro
			// remounts because /system is otherwise read-only.
			dOS.writeBytes("sed -i -r 's/^.*(NTP_SERVER=).*$/NTP_SERVER="
					+ prefSetNtp + "/g' /system/etc/gps.conf\n");
			dOS.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");
			// Close
			dOS.writeBytes("exit\n");
			dOS.flush();

			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Copies gps.conf into /sdcard/SystemControl; restoreConf later reads SystemControl/gps.conf,
	 * so that directory has to exist beforehand.
	 */
	protected void backupConf() {
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			// Remount
			dOS.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");

			// Copy gps.conf to correct directory
			dOS.writeBytes("cp /system/etc/gps.conf /sdcard/SystemControl\n");

			// Remount
			dOS.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");

			// Close
			dOS.writeBytes("exit\n");
			dOS.flush();

			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Only an IOException from starting or writing to su leads here; a failed cp inside
			// the shell still reaches the success toast.
			Toast.makeText(GPSActivity.this, "gps.conf was not backed up",
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(GPSActivity.this, "gps.conf was backed up",
				Toast.LENGTH_LONG).show();
	}

	protected void restoreConf() {
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			// Remount
			dOS.writeBytes("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system\n");

			// Copy gps.conf to correct directory
			dOS.writeBytes("cp /sdcard/SystemControl/gps.conf /system/etc\n");
			// Sets the restored file to mode 644, owner read-write and everyone else read-only,
			// whatever mode cp gave it.
			dOS.writeBytes("chmod 644 /system/etc/gps.conf\n");

			// Remount
			dOS.writeBytes("mount -o remount,ro -t yaffs2 /dev/block/mtdblock3 /system\n");

			// Close
			dOS.writeBytes("exit\n");
			dOS.flush();

			try {
				p.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(GPSActivity.this, "gps.conf was not restored",
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(GPSActivity.this, "gps.conf was restored",
				Toast.LENGTH_LONG).show();
	}
}
