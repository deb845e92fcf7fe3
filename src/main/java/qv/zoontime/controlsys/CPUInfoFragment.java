/*
 * Shows cpu0's current frequency and the text of /proc/cpuinfo, both read through a root "su"
 * shell. getInfo fills two string fields. It runs once on the main thread when the view is
 * created, then every three seconds in a background AsyncTask. onProgressUpdate copies the strings
 * into the TextViews on the UI thread. onResume starts the loop and onPause stops it through the
 * runTask flag.
 */
package qv.zoontime.controlsys;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CPUInfoFragment extends Fragment {

	private TextView currFreqText;
	private TextView cpuInfoText;
	private String curFreq;
	private String cpuInfo;
	private Typeface tFace;

	/**
	 * True means stop: the background loop runs while this is false; volatile so the UI thread's
	 * write in onPause is seen by the task thread.
	 */
	private volatile boolean runTask = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With no parent container no view is built, and onCreateView returns null.
		if(container == null) {

			return null;

		}

		/* Inflate The "Cpu_Info" Layout */
		ScrollView layout = (ScrollView) inflater.inflate(R.layout.cpu_info, container, false);

		tFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Consolas.ttf");

		/* Initialize Views */
		currFreqText = (TextView) layout.findViewById(R.id.text_curr_freq);
		cpuInfoText = (TextView) layout.findViewById(R.id.text_cpu_info);

		currFreqText.setTypeface(tFace);
		cpuInfoText.setTypeface(tFace);

		// Runs synchronously so the first screen already has values before the background task
		// starts.
		getInfo();

		/* Applying Text To TextViews */
		currFreqText.setText("\u5f53\u524d\u9891\u7387: " + curFreq + " MHz");
		cpuInfoText.setText(cpuInfo);

		return layout;

	}

	@Override
	public void onResume() {

		super.onResume();

		// Cleared before starting a new task; otherwise a flag left true by onPause would end the
		// loop at once.
		runTask = false;

		/* Executing Background Task */
		new infoTask().execute();

	}

	@Override
	public void onPause() {

		super.onPause();

		/* Setting The Variable To True To Stop The Background Loop */
		runTask = true;

	}

	/**
	 * Fills curFreq and cpuInfo from two separate su shells. If either call throws, that field
	 * keeps its previous value; before any success it is null, so the label shows "null MHz".
	 */
	protected void getInfo() {

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq\n");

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
				// Removes the last three digits, so 1026000 displays as 1026.
				text.setLength(text.length()-3);

			}

			curFreq = text.toString();
			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

		/* Use "Su" to get Root Level Permissions */
		try {

			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());

			dOS.writeBytes("cat /proc/cpuinfo\n");

			dOS.writeBytes("exit\n");
			dOS.flush();

			try {

				p.waitFor();

			} catch(InterruptedException e) {

				e.printStackTrace();

			}

			String line;
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder text = new StringBuilder();

			while((line = bf.readLine()) != null) {

				text.append(line);
				text.append("\n");

			}

			cpuInfo = text.toString();
			p.destroy();

		} catch(IOException ioe) {

			ioe.printStackTrace();

		}

	}

	/* Main Task */
	private class infoTask extends AsyncTask <Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... values) {

			// The flag is checked once per pass, so after onPause the loop can run one more
			// getInfo and a sleep of up to three seconds before it ends.
			while(!runTask) {

				getInfo();

				// Carries no values; it only schedules onProgressUpdate on the UI thread, where
				// the views can be touched.
				publishProgress();

				try {

					Thread.sleep(3000);

				} catch (InterruptedException e) {

					e.printStackTrace();

				}

			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Void... values) {

			currFreqText.setText("\u5f53\u524d\u9891\u7387: " + curFreq + " MHz");
			cpuInfoText.setText(cpuInfo);

		}

	}

}
