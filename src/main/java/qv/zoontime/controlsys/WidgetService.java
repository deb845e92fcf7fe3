/*
 * Keeps a home-screen widget updated with battery temperature, voltage and charge level, CPU
 * frequency and free memory. A receiver registered in onCreate fills the battery fields on each
 * ACTION_BATTERY_CHANGED broadcast. Meanwhile a background thread, every three seconds, reads
 * cpu0's frequency through a shell, stores it in the "prefs" preferences, and reads it back. The
 * thread pushes that value with available memory and a tap action that opens MainActivity.
 * onDestroy ends the loop and unregisters the receiver.
 */
package qv.zoontime.controlsys;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class WidgetService extends Service {
	
	private final String widgetCurrFreq = "widget_curr_freq";
	/**
	 * The worker loop runs while this is false and onDestroy sets it true; volatile lets the
	 * worker see that write, so it stops after its current pass.
	 */
	private volatile boolean runThread = false;
	
	/**
	 * Integer division truncates, so 1610612736 available bytes show as 1536MB.
	 */
	long freeMem;
	
	private BroadcastReceiver widgetReceiver = new BroadcastReceiver(){
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Extras arrive in tenths of a degree and millivolts: 312 shows 31.2°C and 4123 shows
			// 4.123V; a missing extra shows 0.
			float temp = intent.getIntExtra("temperature", 0) / 10.0f;
			int level = intent.getIntExtra("level", 0);
			float voltage = intent.getIntExtra("voltage", 0) / 1000.0f;

			RemoteViews views = new RemoteViews(getPackageName(), R.layout.main_widget);
			views.setTextViewText(R.id.text_widget_temp, temp + "°C");
			views.setTextViewText(R.id.text_widget_volt, voltage + "V");
			views.setTextViewText(R.id.text_widget_level, level + "%");
			
			// The update goes to every widget instance of MainWidgetProvider.
			ComponentName cName = new ComponentName(WidgetService.this, MainWidgetProvider.class);
			AppWidgetManager widgetMgr = AppWidgetManager.getInstance(WidgetService.this);
			widgetMgr.updateAppWidget(cName, views);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		runThread = false;
		runReceivers();
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				while (!runThread) {
					
					Intent mainIntent = new Intent();
					mainIntent.setClassName("qv.zoontime.controlsys", "qv.zoontime.controlsys.MainActivity");
					// Built on every pass so each update carries the click action.
					PendingIntent pendingIntent = PendingIntent.getActivity(WidgetService.this, 0, mainIntent, 0);
					
					getCPUFreq();
					// Reads back the value getCPUFreq just committed; until one is stored, the
					// empty default leaves only "MHz".
					String prefCurrFreq = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(widgetCurrFreq, "");
								
					ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
					ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					activityManager.getMemoryInfo(memInfo);
					freeMem = memInfo.availMem / (1024 * 1024);
					
					RemoteViews views = new RemoteViews(getPackageName(), R.layout.main_widget);
					views.setOnClickPendingIntent(R.id.layout_widget_main, pendingIntent);
					views.setTextViewText(R.id.text_widget_freq, prefCurrFreq + "MHz");
					views.setTextViewText(R.id.text_widget_mem, freeMem + "MB");
					
					ComponentName cName = new ComponentName(WidgetService.this, MainWidgetProvider.class);
					AppWidgetManager widgetMgr = AppWidgetManager.getInstance(WidgetService.this);
					widgetMgr.updateAppWidget(cName, views);
					
					try {
						// Sets the three-second refresh interval.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}								   
			}
			
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		runThread = true;
		
		// Pairs with the registration made through runReceivers in onCreate.
		unregisterReceiver(widgetReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Feeds a shell the cat command and exit, waits for it to finish, then reads its output. An
	 * IOException is printed and leaves the stored value unchanged.
	 */
	protected void getCPUFreq() {
		
		SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		try {
			Process process = Runtime.getRuntime().exec("/system/bin/sh");
			DataOutputStream dataOut = new DataOutputStream(process.getOutputStream());
			
			dataOut.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" + "\n");
			
			dataOut.writeBytes("exit" + "\n");
			dataOut.flush();
			
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));	
			StringBuilder text = new StringBuilder();
		
			String line = null;			
			// The value is in kHz; dropping the last three digits gives MHz
			while ((line = reader.readLine()) != null) {
				text.append(line);
				// For example, 1512000 becomes 1512.
				text.setLength(text.length() - 3);
			}
						
			prefsEditor.putString(widgetCurrFreq, text.toString());
			// commit writes synchronously, so the read that follows in the loop sees the new
			// value.
			prefsEditor.commit();
			process.destroy();
			
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	protected void runReceivers() {
		// ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state at
		// once, not only at the next change.
		registerReceiver(widgetReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
