package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * Screen for the SD card I/O scheduler, the read-ahead size and the app install location. It reads
 * current kernel values through a root shell and writes the chosen ones back through another.
 */
public class SDActivity extends Activity {
	
	//layout items
	private Button confirmButton;
	private Button helpButton;
	private CheckBox checkBox;
	private Spinner schedSpinner;
	private Spinner cacheSpinner;
	private Spinner app2sdSpinner;
	private Typeface typeface;
	private TextView schedLabel;
	private TextView cacheLabel;
	private TextView app2sdLabel;
	private TextView titleText;
	
	//prefs strings
	private final String defaultScheds = "def_scheds";
	private final String currSched = "curr_sched";
	private final String setSched = "set_sched";
	private final String currCache = "curr_cache";
	private final String setCache = "set_cache";
	private final String setApp2sd = "set_app2sd";
	/**
	 * This key is written only when confirm is pressed, while set_app2sd follows every pick, so
	 * the spinner reopens at the last applied choice rather than the last one touched.
	 */
	private final String app2sdSelection = "s3_selection_sd";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.sd);			
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.second_title_bar);
		
		//get current values
		checkValues();
		
		//get shared prefs for reading and writing
	    final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		//setting layout back names to their correspondent variables
			typeface = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");
			schedSpinner = (Spinner) findViewById(R.id.spinner_sd_sched);
			cacheSpinner = (Spinner) findViewById(R.id.spinner_sd_cache);
			app2sdSpinner = (Spinner) findViewById(R.id.spinner_sd_app2sd);
			confirmButton = (Button) findViewById(R.id.btn_sd_conf);
			helpButton = (Button) findViewById(R.id.btn_sd_help);
			checkBox = (CheckBox) findViewById(R.id.check_sd);
			schedLabel = (TextView) findViewById(R.id.text_sd_sched);
			cacheLabel = (TextView) findViewById(R.id.text_sd_cache);
			app2sdLabel = (TextView) findViewById(R.id.text_sd_app2sd);
			titleText = (TextView) findViewById(R.id.text_second_title);
			
		//applying the same typeface to all text in layout
			confirmButton.setTypeface(typeface);
			helpButton.setTypeface(typeface);
			checkBox.setTypeface(typeface);
			schedLabel.setTypeface(typeface);
			cacheLabel.setTypeface(typeface);
			app2sdLabel.setTypeface(typeface);
			titleText.setTypeface(typeface);
			
		//setting items in SCHED spinner
			String prefDefScheds = prefs.getString(defaultScheds, "");
			String prefCurrSched = prefs.getString(currSched, "");
		
			// The stored list is newline separated, for example "noop\ndeadline\ncfq\n", which
			// splits into three entries because split drops the trailing empty string.
			ArrayAdapter<String> schedAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, prefDefScheds.split("\n"));
			schedSpinner.setAdapter(schedAdapter);
			// If the current scheduler is not in the list, getCurrent falls back to the first
			// entry.
			schedSpinner.setSelection(getCurrent(schedSpinner, prefCurrSched));
			
			//save the value when the item spinner is selected
			schedSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {				
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// Android also calls this once after the adapter and selection are set, so
					// set_sched holds the shown entry even if the user never changes it.
					prefsEditor.putString(setSched, schedSpinner.getSelectedItem().toString());
					prefsEditor.commit();						
				}					
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}			    
			});
			
		//setting items in CACHE spinner
			String prefCurrCache = prefs.getString(currCache, "");
			
			//define the KB available in cache
			String[] defCache = {"128", "256", "512", "1024", "2048", "3072", "4096"};
			
			// The entries are KB values written as they are to read_ahead_kb. A current value not
			// in this list selects "128".
			ArrayAdapter<String> cacheAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, defCache);
			cacheSpinner.setAdapter(cacheAdapter);
			cacheSpinner.setSelection(getCurrent(cacheSpinner, prefCurrCache));
			
			//save the value when the item spinner is selected
			cacheSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {				
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					prefsEditor.putString(setCache, cacheSpinner.getSelectedItem().toString());
					prefsEditor.commit();						
				}					
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}			    
			});
			
		//setting items in APP2SD spinner
			int prefApp2sdSelection = prefs.getInt(app2sdSelection, 0);
			String[] app2sd = {"自动", "内部 SD", "外部 SD"};
								
			ArrayAdapter<String> app2sdAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, app2sd);
			app2sdSpinner.setAdapter(app2sdAdapter);			
			// The position is used directly as the pm set-install-location argument: 0 auto, 1
			// internal, 2 external. The array order must stay in step with that.
			app2sdSpinner.setSelection(prefApp2sdSelection);
			
			app2sdSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {				
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					prefsEditor.putInt(setApp2sd, app2sdSpinner.getSelectedItemPosition());
					prefsEditor.commit();						
				}					
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}			    
			});

			
		//apply button pushed
			confirmButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					//activate functions
					// setValues runs on the UI thread and blocks until the root shell exits. The
					// position is saved only after it returns true.
					if (!setValues()) {
						Toast.makeText(SDActivity.this, "Not applied", Toast.LENGTH_SHORT).show();
						return;
					}
					prefsEditor.putInt(app2sdSelection, app2sdSpinner.getSelectedItemPosition());
					prefsEditor.commit();
					//toast message
					Toast.makeText(SDActivity.this, "Applied", Toast.LENGTH_SHORT).show();			
				}
			});

		//help button pushed
			helpButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					//learn more dialog
					AlertDialog.Builder alertbox = new AlertDialog.Builder(SDActivity.this);
			        alertbox.setTitle("Help");
			        alertbox.setMessage("I/O调度器\n"
			        		+ "-被内核用来控制磁盘访问,它最大限度地减少硬盘搜索错误和分配磁盘带宽给运行的进程。\n"
			        		+ "读取缓存\n\n"
			        		+ "-影响 SD卡的读取速度。\n"
			        		+ "推荐设置:2048 KB");
			        alertbox.setNeutralButton("确定",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface arg0, int arg1) {
			                    }
			                });
			        alertbox.show();	
				}
			});		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//Load checkbox value
		checkBox.setChecked(loadCheck());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//Save checkbox value
		saveCheck(checkBox.isChecked());
	}
	
	//Save checkbox value
	private void saveCheck(Boolean isChecked) {
	    final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		prefsEditor.putBoolean("check_sd", isChecked);	
		prefsEditor.commit();
	}
	
	//Load checkbox value
	private boolean loadCheck() {
	    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    return prefs.getBoolean("check_sd", false);
	}
	
	//find and return default item
	private int getCurrent(Spinner spinner, String current) {
		// Returns the index of the last item equal to current, or 0 when none matches, including
		// when current is the empty default.
		int currIndex = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(current)) {
				currIndex = i;
			}	
		}
		return currIndex;
	}
	
	//check and set current values
	protected void checkValues() {
	    // Runs one root shell that prints read-ahead then the scheduler line, and stores both in
	    // prefs. IOException from starting su or from the streams is printed and the prefs stay as
	    // they were.
	    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    final SharedPreferences.Editor prefsEditor = prefs.edit();

		try {
			Process process = Runtime.getRuntime().exec("su");
				
			//execute the commands
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
			// The order of these two cat commands fixes which output line is read-ahead (0) and
			// which is the scheduler (1).
			dataOutputStream.writeBytes("cat /sys/devices/virtual/bdi/179:0/read_ahead_kb\n");
			dataOutputStream.writeBytes("cat /sys/block/mmcblk0/queue/scheduler\n");
			dataOutputStream.writeBytes("exit\n");
			dataOutputStream.flush();
			
			//waits the process clossure
			try {
				// The shell exits after "exit", so its whole output is available to the reader
				// below.
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			//catch the data of the read commands and save to prefs
			BufferedReader reader =	new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			int lineNumber = 0;
			String[] parts = {};
			String temp = null;
			char first;
			
			StringBuilder output = new StringBuilder();
			while((line = reader.readLine()) != null) {
				if (lineNumber == 0) {
					prefsEditor.putString(currCache, line);
				}
				if (lineNumber == 1) {
					// The scheduler line lists all schedulers separated by spaces, with the active
					// one in brackets, for example "noop deadline [cfq]".
					parts = line.split(" ");
				}
				prefsEditor.commit();
				lineNumber++;
			}
			
			//parse the scheduler line in order to save the scheds and the current sched (the one in brackets) to prefs
			for (int i = 0; i < parts.length; i++) {
				// "[cfq]" loses its last and first characters to give "cfq". That value becomes
				// curr_sched and is added to the list like the unbracketed names.
				first = parts[i].charAt(0);						
				if (first == '[') {
						temp = parts[i].substring(0, parts[i].length() - 1);
						temp = temp.substring(1);
						output.append(temp);
						output.append("\n");
						prefsEditor.putString(currSched, temp);
						prefsEditor.commit();
				}
				else {
						output.append(parts[i]);
						output.append("\n");		
				}
			}	
		prefsEditor.putString(defaultScheds, output.toString());
		prefsEditor.commit();		
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}			
	}
	
	//set new values
	protected boolean setValues() {
	    // Applies the picks saved by the spinner listeners, not the spinners' current state, in
	    // one root shell. Returns false when the shell could not be started or written to.
	    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    
	    //prefs strings
	    int prefSetApp2sd = prefs.getInt(setApp2sd, 0);
	    String prefSetSched = prefs.getString(setSched, "");
	    String prefSetCache = prefs.getString(setCache, "");
	    
		try {
			Process process = Runtime.getRuntime().exec("su");
			
			//execute the commands
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());	
			// prefSetApp2sd is the app2sd spinner position, 0 to 2.
			dataOutputStream.writeBytes("pm set-install-location " + prefSetApp2sd + "\n");
			dataOutputStream.writeBytes("echo \"" + prefSetSched + "\" > /sys/block/mmcblk0/queue/scheduler\n");
			// prefSetCache is a KB value taken from defCache.
			dataOutputStream.writeBytes("echo \"" + prefSetCache + "\" > /sys/devices/virtual/bdi/179:0/read_ahead_kb\n");
			dataOutputStream.writeBytes("exit\n");
			dataOutputStream.flush();
					
			//waits the process clossure
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}	
		return true;
	}
}
