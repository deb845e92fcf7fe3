package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Screen for swappiness, VFS cache pressure and a swap file under /data. Reading uses a root shell
 * at creation; applying runs in vmTask.
 */
public class VMActivity extends Activity {
	
	//layout items
	private Button confirmButton;
	private Button helpButton;
	private CheckBox checkBox;
	private SeekBar swpSeekBar;
	private SeekBar vcpSeekBar;
	private Spinner swapSpinner;
	private Typeface typeface;
	private TextView swpLabel;
	private TextView vmSwpLabel;
	private TextView vmSwapLabel;
	private TextView vcpLabel;
	private TextView vmVcpLabel;
	private TextView titleText;
	private ProgressDialog pDialog;
	
	//prefs strings 
	private final String defaultSWP = "default_swp";
	private final String defaultVCP = "default_vcp";
	private final String setSWP = "set_swp";
	private final String setVCP = "set_vcp";
	private final String setSwap = "set_swap";
	/**
	 * s1_selection_swap is saved on confirm to restore the spinner position, while set_swap holds
	 * the label text that setValues parses.
	 */
	private final String swapSelection = "s1_selection_swap";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.vm);			
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.second_title_bar);
		
		//get current values
		checkValues();
		
		//get shared prefs for reading and writing
		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		//setting layout back names to their correspondent variables
			typeface = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");
			swpSeekBar = (SeekBar) findViewById(R.id.seek_swp);
			vcpSeekBar = (SeekBar) findViewById(R.id.seek_vcp);
			swapSpinner	 = (Spinner) findViewById(R.id.spinner_swap);
			swpLabel = (TextView) findViewById(R.id.text_swp);
			vmSwpLabel = (TextView) findViewById(R.id.text_vm_swp);
			vmSwapLabel = (TextView) findViewById(R.id.text_vm_swap);
			vcpLabel = (TextView) findViewById(R.id.text_vcp);
			vmVcpLabel = (TextView) findViewById(R.id.text_vm_vcp);
			titleText = (TextView) findViewById(R.id.text_second_title);
			checkBox = (CheckBox) findViewById(R.id.check_vm);
			confirmButton = (Button) findViewById(R.id.btn_vm_conf);
			helpButton = (Button) findViewById(R.id.btn_vm_help);
		
		//applying the same typeface to all text in layout
			checkBox.setTypeface(typeface);
			confirmButton.setTypeface(typeface);
			helpButton.setTypeface(typeface);
			swpLabel.setTypeface(typeface);
			vmSwpLabel.setTypeface(typeface);
			vmSwapLabel.setTypeface(typeface);
			vcpLabel.setTypeface(typeface);
			vmVcpLabel.setTypeface(typeface);
			titleText.setTypeface(typeface);
			
		
		//setting items in SWAPPINESS Seek and Label
			String prefDefaultSWP = prefs.getString(defaultSWP, "0");
			// defaultSWP holds the raw line printed by cat, for example "60", which is parsed to
			// set the bar; it reads as 0 when checkValues could not store it.
			int prefDefaultSWPInt = Integer.parseInt(prefDefaultSWP);
			//set
			swpSeekBar.setProgress(prefDefaultSWPInt);
			//show the change in the label
			swpLabel.setText(String.valueOf(prefDefaultSWPInt));
			//save the change
			prefsEditor.putInt(setSWP, prefDefaultSWPInt);
					
		//setting items in VFS CACHE PRESSURE Seek and Label
			String prefDefaultVCP = prefs.getString(defaultVCP, "0");
			// The putInt calls for set_swp and set_vcp are not committed where they are made. They
			// are written with the next commit on this shared editor, such as the swap spinner's
			// first selection event.
			int prefDefaultVCPInt = Integer.parseInt(prefDefaultVCP);
			//set
			vcpSeekBar.setProgress(prefDefaultVCPInt);
			//show the change in the label
			vcpLabel.setText(String.valueOf(prefDefaultVCPInt));
			//save the change
			prefsEditor.putInt(setVCP, prefDefaultVCPInt);
			
			
		//seek bar swappiness
			swpSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				//show the change in the label
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// This listener is attached after setProgress, so the starting value does not
					// pass through it. Every later change updates the label and commits.
					swpLabel.setText(String.valueOf(progress));
					//save the change
					prefsEditor.putInt(setSWP, progress);
					prefsEditor.commit();
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
		//seek bar vfs cache pressure
			vcpSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				//show the change in the label
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					vcpLabel.setText(String.valueOf(progress));	
					//save the change
					prefsEditor.putInt(setVCP, progress);
					prefsEditor.commit();
				}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
				});
			
		//setting items in SWAP spinner
			int prefSwapSelection = prefs.getInt(swapSelection, 0);
			// The first entry switches swap off. Every other entry must end in exactly two
			// characters, "MB", because setValues strips them and parses the rest as an integer.
			String[] swapOptions = 
			{"已禁用", "1MB", "2MB", "4MB", "8MB", "16MB", "24MB", "32MB", "48MB", "64MB", "128MB", "256MB"};
				
			ArrayAdapter<String> swapAdapter = new ArrayAdapter<String>(this, R.layout.spinner_text, swapOptions);
			swapSpinner.setAdapter(swapAdapter);
			// Restores the position saved at the last confirm; 0 is the first entry.
			swapSpinner.setSelection(prefSwapSelection);
			
			//save the value when the item spinner is selected
			swapSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {				
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// Stores the label text, not the position, because setValues parses the size
					// from it.
					prefsEditor.putString(setSwap, swapSpinner.getSelectedItem().toString());
					prefsEditor.commit();						
				}					
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}			    
			});
				
		//apply button pushed
		confirmButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				//progress dialog
				pDialog = ProgressDialog.show(VMActivity.this, "Please wait...", "Applying settings");
				//activate functions
				new vmTask().execute();
				//save the change
				prefsEditor.putInt(swapSelection, swapSpinner.getSelectedItemPosition());
				// Saved as soon as the task starts, not when it finishes.
				prefsEditor.commit();
			}
		});
		
		//help button pushed
		helpButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				//learn more dialog
				AlertDialog.Builder alertbox = new AlertDialog.Builder(VMActivity.this);
		        alertbox.setTitle("Help");
		        alertbox.setMessage("虚拟内存控制\n"
		        		+ "-影响在 RAM中的应用程序缓存。\n"
		        		+ "-推荐设置: 20 \n"
		        		+ "-系统默认设置 : 60 \n\n" 
		        		+ " VFS 缓存压力\n" 
		        		+ "-影响在 RAM 中的文件缓存。\n" 
		        		+ "-推荐设置 : 70\n" 
		        		+ "-系统默认设置: 100 \n\n" 
		        		+ "清除缓存\n"
		        		+ "-影响从内存清理缓存和信息节点等。\n"
		        		+ "-推荐设置: 3 \n"
		        		+ "-系统默认设置 :0 \n\n " 
		        		+ "交换文件\n" 
		        		+ "-当你的手机 RAM 已满时 ,"
		        		+ "可以扩大你的内存空间提高性能 ,"
		        		+ "不过它可能会降低你 SD 卡的使用寿命。\n"
		        		+ "-推荐设置: 32MB");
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
		
		prefsEditor.putBoolean("check_vm", isChecked);	
		prefsEditor.commit();
	}
	
	//Load checkbox value	
	private boolean loadCheck() {
	    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    return prefs.getBoolean("check_vm", false);
	}
	
	//check and set current values
	protected void checkValues() {
	    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    final SharedPreferences.Editor prefsEditor = prefs.edit();

		try {
			Process process = Runtime.getRuntime().exec("su");
            
			//execute the commands
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());			
			dataOutputStream.writeBytes("cat /proc/sys/vm/swappiness\n");
			dataOutputStream.writeBytes("cat /proc/sys/vm/vfs_cache_pressure\n");
			dataOutputStream.writeBytes("exit\n");
			dataOutputStream.flush();
					
			//waits the process clossure
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//catch the data of the read commands and save to prefs
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    		String line = null;
    		int lineNumber = 0;
    		while((line = reader.readLine()) != null) {
    			if (lineNumber == 0) {
    				prefsEditor.putString(defaultSWP, line);
    			}
    			if (lineNumber == 1) {
    				prefsEditor.putString(defaultVCP, line);
    			}
    			prefsEditor.commit();
    			lineNumber++;
    		}
    		process.destroy();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}		
	}
			
	//set new values	
	protected boolean setValues() {
	    // Applies the saved picks in two root shells: one for the two vm values, then one for the
	    // swap file. An IOException in the first is printed and the second still runs; either makes
	    // the result false.
	    boolean applied = true;
	    SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
	    
	    //prefs "strings"
	    int prefSetSWP = prefs.getInt(setSWP, 0);
	    int prefSetVCP = prefs.getInt(setVCP, 0);
	    String prefSetSwap = prefs.getString(setSwap, "");

		try {
			Process process = Runtime.getRuntime().exec("su");
			
			//execute the commands
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());		
			// Both values are ints from the seek bars, written in decimal.
			dataOutputStream.writeBytes("echo \"" + prefSetSWP + "\" > /proc/sys/vm/swappiness\n");	
			dataOutputStream.writeBytes("echo \"" + prefSetVCP + "\" > /proc/sys/vm/vfs_cache_pressure\n");	
			dataOutputStream.writeBytes("exit\n");
			dataOutputStream.flush();
			
			//waits the process clossure
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process.destroy();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			applied = false;
		}
		
		try {
			Process process = Runtime.getRuntime().exec("su");

			//execute the commands
			DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
			if (prefSetSwap.equals("已禁用")) {
				// The swap is turned off before the file is removed.
				dataOutputStream.writeBytes("swapoff /data/swapfile.swp\n");
				dataOutputStream.writeBytes("rm /data/swapfile.swp\n");
				dataOutputStream.writeBytes("exit\n");
				dataOutputStream.flush();
			}
			else {
				// For "32MB" this gives "32" and 32 * 1024 = 32768 blocks. With bs=1024 that makes
				// a 32 MiB file.
				String prefSetSwapMb = prefSetSwap.substring(0, prefSetSwap.length()-2);
				int setSwapInt = Integer.parseInt(prefSetSwapMb) * 1024;
				//check if swap file was already created at this size
				if (new File("/data/swapfile.swp").length() != setSwapInt * 1024L) {
				    // A file of another size is switched off and written again at the new size
				    if (new File("/data/swapfile.swp").exists())
				        dataOutputStream.writeBytes("swapoff /data/swapfile.swp\n");
				    dataOutputStream.writeBytes("dd if=/dev/zero of=/data/swapfile.swp bs=1024 count=\"" + setSwapInt + "\"\n");
				    dataOutputStream.writeBytes("mkswap /data/swapfile.swp\n");
				}
				dataOutputStream.writeBytes("swapon /data/swapfile.swp\n");				
				dataOutputStream.writeBytes("exit\n");
				dataOutputStream.flush();
			}
					
			//waits the process clossure
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process.destroy();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			applied = false;
		}
		return applied;
	}
	
	//ASYNCTASK FOR ASYNC VALUE SAVE	
    private class vmTask extends AsyncTask<Void, Void, Boolean> {  	
		/**
		 * Runs setValues off the UI thread because it waits on two root shells. onPostExecute runs
		 * back on the UI thread and closes pDialog, which the confirm click assigns before
		 * execute.
		 */
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return setValues();
		}		
		@Override
		protected void onPostExecute(Boolean result) {
			pDialog.dismiss();
			Toast.makeText(VMActivity.this, result ? "Applied" : "Not applied", Toast.LENGTH_SHORT).show();			
		}    	
    }	
}
