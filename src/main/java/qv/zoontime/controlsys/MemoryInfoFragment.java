/*
 * Shows available memory and the full /proc/meminfo text, refreshed every three seconds while the
 * fragment is resumed. getInfo fills the shared fields freeMem and memInfo, once on the UI thread
 * when the view is built and then repeatedly from infoTask on a background thread. onResume clears
 * the stop flag and starts a new task, and onPause sets the flag so the loop ends.
 */
package qv.zoontime.controlsys;

import android.app.ActivityManager;
import android.content.Context;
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

public class MemoryInfoFragment extends Fragment {
	
	private TextView freeMemText, memInfoText;
	private Typeface tFace;
	private String memInfo;
	/**
	 * false keeps the refresh loop running and true stops it. It is volatile so the background
	 * thread sees writes made on the UI thread.
	 */
	private volatile boolean runTask = false;
	long freeMem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container there is nothing to attach to, so no view is built.
		if (container == null) {
			return null;
		} else {
			
			// Inflate the layout for this fragment
			ScrollView layout = (ScrollView) inflater
					.inflate(R.layout.mem_info, container, false);
			tFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Consolas.ttf");
			freeMemText = (TextView) layout.findViewById(R.id.text_free_mem);
			memInfoText = (TextView) layout.findViewById(R.id.text_mem_info);
			
			freeMemText.setTypeface(tFace);
			memInfoText.setTypeface(tFace);
			
			// The first fill runs on the UI thread, so the text is shown before the task's first
			// update.
			getInfo();
			freeMemText.setText("可用内存: " + freeMem + " MB");
			memInfoText.setText(memInfo);
			
			return layout;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		runTask = false;
		new infoTask().execute();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The loop notices this only after its current pass and sleep, up to about three seconds
		// later.
		runTask = true;
	}
	
	protected void getInfo() {
		
		// The loop can take one more pass after the fragment has left its activity.
		Context context = getActivity();
		if (context == null) {
			return;
		}
		ActivityManager.MemoryInfo mInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = 
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mInfo);
        
        // Bytes to MB: 524288000 / 1048576 = 500.
        freeMem = mInfo.availMem/1048576L;
		
		try {

			Process p = Runtime.getRuntime().exec("su");

			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			dOS.writeBytes("cat /proc/meminfo" + "\n");
			dOS.writeBytes("exit" + "\n");
			dOS.flush();
			
			try {
				p.waitFor();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			String str;
			StringBuilder text = new StringBuilder();

			// The full output is kept line by line, with each line break restored.
			while ((str = bf.readLine()) != null) {
				
				text.append(str);
				text.append("\n");
			}
			
			memInfo = text.toString();
			p.destroy();
			
		} catch (IOException e1) {

			e1.printStackTrace();
		}
	}

	private class infoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			// getInfo runs here, off the UI thread; publishProgress hands view updates to
			// onProgressUpdate, which runs on the UI thread.
			while (!runTask) {

				getInfo();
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
		protected void onProgressUpdate(Void... a) {

			freeMemText.setText("可用内存: " + freeMem + " MB");
            memInfoText.setText(memInfo);
		}
	}
}
