/*
 * Shows CPU governor and frequency controls, reading and writing the cpu0 cpufreq files in sysfs
 * through a root "su" shell. onCreate first runs the five read methods, each of which commits its
 * result to the "prefs" file. It then loads those values back to fill three spinners. Spinner
 * listeners store each choice, and its position, under separate keys. The confirm button reads
 * only those stored keys when it writes the governor and frequencies back. Frequencies are shown
 * with their last three digits removed, and setMinFreq/setMaxFreq restore those digits by looking
 * up the same row of time_in_state.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CPUActivity extends Activity {

	private TextView govLabel;
	private TextView minFreqLabel;
	private TextView maxFreqLabel;
	private TextView titleText;
	private CheckBox checkBox;
	private Typeface tFace;

	/**
	 * Keys for the "prefs" file: the first five hold values read from sysfs at startup and are
	 * read back only in onCreate.
	 */
	private final String availableGovs = "available_govs";
	private final String currGov = "curr_gov";
	private final String availableFreqs = "available_freqs";
	private final String currMinFreq = "curr_min_freq";
	private final String currMaxFreq = "curr_max_freq";
	/**
	 * Written by the spinner listeners and read by setGovernor, setMinFreq and setMaxFreq; these
	 * keys carry the user's choice between selection and apply.
	 */
	private final String gov = "gov";
	private final String minFreq = "min_freq";
	private final String maxFreq = "max_freq";
	/**
	 * Hold the three digits trimmed from a frequency, captured just before it is written back to
	 * sysfs.
	 */
	private final String minFreqEnd = "min_freq_end";
	private final String maxFreqEnd = "max_freq_end";
	/**
	 * Zero-based spinner positions, turned into one-based awk row numbers (NR) in setMinFreq and
	 * setMaxFreq.
	 */
	private final String minFreqPos = "min_freq_pos";
	private final String maxFreqPos = "max_freq_pos";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/* Second Title Bar */
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.cpu);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.second_title_bar);

		/* "Prefs" is the file name */
		availableGovernors();
		currGovernor();
		availableFreqs();
		currMinFreq();
		currMaxFreq();

		// Each read method above commits to this same file before the getString calls below run,
		// so the spinners are built from fresh sysfs values; if a read fails, the previously
		// stored value (or "") is used instead.
		final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");

		checkBox = (CheckBox) findViewById(R.id.check_cpu);
		govLabel = (TextView) findViewById(R.id.text_gov);
		minFreqLabel = (TextView) findViewById(R.id.text_min_freq);
		maxFreqLabel = (TextView) findViewById(R.id.text_max_freq);
		titleText = (TextView) findViewById(R.id.text_second_title);

		Button confirmButton = (Button) findViewById(R.id.btn_cpu_conf);

		govLabel.setTypeface(tFace);
		minFreqLabel.setTypeface(tFace);
		maxFreqLabel.setTypeface(tFace);
		checkBox.setTypeface(tFace);
		titleText.setTypeface(tFace);
		confirmButton.setTypeface(tFace);

		/* Load Saved Sharedpreferences */
		String prefAvailableGovs = prefs.getString(availableGovs, "");
		String prefCurrGov = prefs.getString(currGov, "");
		String prefAvailableFreqs = prefs.getString(availableFreqs, "");
		String prefCurrMinFreq = prefs.getString(currMinFreq, "");
		String prefCurrMaxFreq = prefs.getString(currMaxFreq, "");

		// Spinner
		final Spinner govSpinner = (Spinner) findViewById(R.id.spinn_gov);

		// The governor list is space separated; an empty stored string gives a spinner with one
		// empty entry.
		ArrayAdapter <String> govAdapter = new ArrayAdapter <String> (this, R.layout.spinner_text, prefAvailableGovs.split(" "));

		govSpinner.setAdapter(govAdapter);

		// Selects the entry equal to the stored current governor, or position 0 when none matches.
		govSpinner.setSelection(getCurrent(govSpinner, prefCurrGov));

		govSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView <?> parentView, View selectedItemView, int position, long id) {

					// Each selection is committed at once, so the confirm button sees the latest
					// choice even after the activity is recreated.
					prefsEditor.putString(gov, govSpinner.getSelectedItem().toString());
					prefsEditor.commit();

				}

				public void onNothingSelected(AdapterView <?> arg0) {

				}

			});

		final Spinner minFreqSpinner = (Spinner) findViewById(R.id.spinn_min_freq);

		// The stored list ends in "\n", but String.split drops trailing empty strings, so no blank
		// last entry appears.
		ArrayAdapter <String> minFreqAdapter = new ArrayAdapter <String> (this, R.layout.spinner_text, prefAvailableFreqs.split("\n"));

		minFreqSpinner.setAdapter(minFreqAdapter);

		minFreqSpinner.setSelection(getCurrent(minFreqSpinner, prefCurrMinFreq));

		minFreqSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView <?> parentView, View selectedItemView, int position, long id) {

					prefsEditor.putString(minFreq, minFreqSpinner.getSelectedItem().toString());
					// The position is stored as well as the text, because setMinFreq needs the
					// matching time_in_state row to recover the trimmed digits.
					prefsEditor.putInt(minFreqPos, minFreqSpinner.getSelectedItemPosition());
					prefsEditor.commit();

				}

				public void onNothingSelected(AdapterView <?> arg0) {

				}

			});

		final Spinner maxFreqSpinner = (Spinner) findViewById(R.id.spinn_max_freq);

		// Built from the same list as the min spinner, so a position means the same time_in_state
		// row in both.
		ArrayAdapter <String> maxFreqAdapter = new ArrayAdapter <String> (this, R.layout.spinner_text, prefAvailableFreqs.split("\n"));

		maxFreqSpinner.setAdapter(maxFreqAdapter);

		maxFreqSpinner.setSelection(getCurrent(maxFreqSpinner, prefCurrMaxFreq));

		maxFreqSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView <?> parentView, View selectedItemView, int position, long id) {

					prefsEditor.putString(maxFreq, maxFreqSpinner.getSelectedItem().toString());
					prefsEditor.putInt(maxFreqPos, maxFreqSpinner.getSelectedItemPosition());
					prefsEditor.commit();

				}

				public void onNothingSelected(AdapterView <?> arg0) {

				}

			});

		// Applies governor, then max, min and max again, so that neither a min above the old max
		// nor a max below the old min is refused. Each value comes from what the spinner listeners
		// last stored in prefs, not from the spinners themselves.
		confirmButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					setGovernor();
					setMaxFreq();
					setMinFreq();
					setMaxFreq();

					Toast.makeText(CPUActivity.this, "Applied", Toast.LENGTH_SHORT).show();

				}
			});

	}

	public void onResume() {

		super.onResume();

		// Restores the checkbox from "check_cpu" on every resume; onPause saves it, so the value
		// survives the activity being destroyed.
		checkBox.setChecked(loadCheck());

	}

	public void onPause() {

		super.onPause();

		saveCheck(checkBox.isChecked());

	}

	private void saveCheck(boolean isChecked) {

		final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		// Same key and file that loadCheck reads; a missing key reads as false.
		prefsEditor.putBoolean("check_cpu", isChecked);
		prefsEditor.commit();

	}

	private boolean loadCheck() {

		return getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("check_cpu", false);

	}

	/**
	 * Scans every spinner item and compares it with current using equals. If several items match,
	 * the last match wins. No match, or an empty spinner, gives 0. For example, with items [384,
	 * 768, 1026] and current "768", the result is 1.
	 */
	private int getCurrent(Spinner s, String current) {

		int currIndex = 0;

		for(int i=0; i < s.getCount(); i++) {

			if(s.getItemAtPosition(i).equals(current)) {

				currIndex = i;

			}

		}

		return currIndex;

	}

	/**
	 * Writes the governor last stored by the spinner listener into scaling_governor; if nothing
	 * was stored, an empty quoted string is written.
	 */
	protected void setGovernor() {

		/* Reading String/Int from Shared Preferences */
		final String prefGov = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(gov, "");

		/* Use "Su" to get Root Level Permissions */
		try {

			// Every root call in this class follows one pattern: the command and "exit" are
			// written to the su shell's stdin, waitFor blocks until the shell ends, then stdout is
			// read if needed. IOException and InterruptedException are only printed, so callers
			// always continue.
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("echo \"" + prefGov + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor" + "\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Rebuilds the full frequency from the trimmed spinner text and writes it to scaling_min_freq.
	 * Take position 2 as an example: awk reads row 3 of time_in_state, say "1026000 …". Its last
	 * three characters, "000", are stored as the suffix, and "1026" + "000" = "1026000" is echoed
	 * into the file.
	 */
	protected void setMinFreq() {

		/* Reading String/Int from Shared Preferences */
		final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		final String prefMinFreq = prefs.getString(minFreq, "");
		final int prefMinFreqPos = prefs.getInt(minFreqPos, 0);
		// awk numbers rows from 1 while spinner positions start at 0, hence the +1.
		final String minFreqRow = Integer.toString(prefMinFreqPos + 1);

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("awk ' { if(NR == \"" + minFreqRow + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state" + "\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			// Kept as the suffix when awk prints no line, and then appended to the frequency as it
			// stands.
			String freqEnd = "text_pom";

			String line;
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				// Only the last output line counts; the line must have at least three characters,
				// or substring throws.
				freqEnd = line.substring(line.length() - 3);

			}

			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(minFreqEnd, freqEnd);
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

		/* Reading String/Int from Shared Preferences */
		final String prefMinFreqEnd = prefs.getString(minFreqEnd, "");

		/* Use "Su" to get Root Level Permissions */
		try {

			// The suffix is read back from prefs rather than the local variable, so if the awk
			// step threw, the suffix saved by an earlier apply (or "") is appended.
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("echo \"" + prefMinFreq + prefMinFreqEnd + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq" + "\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Same two steps as setMinFreq, using the max keys and writing scaling_max_freq; onClick calls
	 * it both before and after setMinFreq.
	 */
	protected void setMaxFreq() {

		/* Reading String/Int from Shared Preferences */
		final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		final String prefMaxFreq = prefs.getString(maxFreq, "");
		final int prefMaxFreqPos = prefs.getInt(maxFreqPos, 0);
		final String maxFreqRow = Integer.toString(prefMaxFreqPos + 1);

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("awk ' { if(NR == \"" + maxFreqRow + "\") print $1 } ' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state" + "\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String freqEnd = "text_pom";

			String line;
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				freqEnd = line.substring(line.length() - 3);

			}

			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(maxFreqEnd, freqEnd);
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

		/* Reading String/Int from Shared Preferences */
		final String prefMaxFreqEnd = prefs.getString(maxFreqEnd, "");

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("echo \"" + prefMaxFreq + prefMaxFreqEnd + "\" > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq" + "\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Reads the space-separated governor list and stores it under available_govs for the governor
	 * spinner.
	 */
	protected void availableGovernors() {

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String line;
			StringBuilder text = new StringBuilder();
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				// Lines are joined with no separator, so a list split over several lines would run
				// its words together.
				text.append(line);

			}

			/* Saving String/Int to Shared Preferences */
			final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(availableGovs, text.toString());
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Stores the active governor as one string; getCurrent then matches it exactly against the
	 * entries from available_govs.
	 */
	protected void currGovernor() {

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String line;
			StringBuilder text = new StringBuilder();
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				text.append(line);

			}

			/* Saving String/Int to Shared Preferences */
			final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(currGov, text.toString());
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Takes the first column of each time_in_state row and stores the rows as one "\n"-separated
	 * list. Each row has its last three characters removed: "1026000" becomes "1026". Row order
	 * sets the spinner positions that setMinFreq and setMaxFreq map back to rows.
	 */
	protected void availableFreqs() {

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("awk '{print $1}' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String line;
			StringBuilder text = new StringBuilder();
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				text.append(line);
				// A line shorter than three characters would give setLength a negative length,
				// which throws.
				text.setLength(text.length() - 3);
				text.append("\n");

			}

			/* Saving String/Int to Shared Preferences */
			final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(availableFreqs, text.toString());
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Trims the last three digits exactly as availableFreqs does, so "384000" is stored as "384"
	 * and getCurrent can find it among the spinner entries.
	 */
	protected void currMinFreq() {

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String line;
			StringBuilder text = new StringBuilder();
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				text.append(line);
				text.setLength(text.length() - 3);

			}

			/* Saving String/Int to Shared Preferences */
			final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(currMinFreq, text.toString());
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/**
	 * Same trimming as currMinFreq, applied to scaling_max_freq and stored under curr_max_freq.
	 */
	protected void currMaxFreq() {

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String line;
			StringBuilder text = new StringBuilder();
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while((line = bf.readLine()) != null) {

				text.append(line);
				text.setLength(text.length() - 3);

			}

			/* Saving String/Int to Shared Preferences */
			final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			prefsEditor.putString(currMaxFreq, text.toString());
			prefsEditor.commit();

			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

}
