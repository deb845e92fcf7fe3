/*
 * Lets the user view and change six memory thresholds of the kernel's low-memory killer, shown in
 * MB and stored in pages. On creation, checkValues reads the current minfree line through a root
 * shell and stores each field as a default_* string. onCreate then turns those page counts into MB
 * for the labels and seek bars, and copies them into the set_* ints. Seek bars and presets keep
 * set_* current through one shared editor. The confirm button has setValues write the six set_*
 * values back through a root shell, and the checkbox state is saved on pause and restored on
 * resume.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MemoryActivity extends Activity {
	
	// Bindings.
	private TextView faLabel, vaLabel, ssLabel, haLabel, cpLabel, eaLabel, 
					 memFaLabel, memVaLabel, memSsLabel, memHaLabel, memCpLabel, memEaLabel, titleText;
	private Button confirmButton, presetsButton, helpButton;
	private SeekBar faSeekBar, vaSeekBar, ssSeekBar, haSeekBar, cpSeekBar, eaSeekBar; 
	private CheckBox checkBox;
	private Typeface tFace;
	
	// Resources.
	private final String defaultFA = "default_fa", defaultVA = "default_va", defaultSS = "default_ss"
			, defaultHA = "default_ha", defaultCP = "default_cp", defaultEA = "default_ea";
	/**
	 * The default_* keys above hold the kernel's fields as strings, as read by checkValues; these
	 * set_* keys hold the values to write, as ints in pages.
	 */
	private final String setFA = "set_fa", setVA = "set_va", setSS = "set_ss"
			, setHA = "set_ha", setCP = "set_cp", setEA = "set_ea";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs the custom title requested before setContentView and the title layout set
		// after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.memory);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.second_title_bar);

		// Init PreferenceEditor.
		checkValues();
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// Kept final because the seek bar listeners and the presets dialog below capture this
		// editor and commit through it long after onCreate returns.
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");
		checkBox = (CheckBox) findViewById(R.id.check_mem);
		confirmButton = (Button) findViewById(R.id.btn_mem_conf);
		presetsButton = (Button) findViewById(R.id.btn_mem_presets);
		helpButton = (Button) findViewById(R.id.btn_mem_help);
		faSeekBar = (SeekBar) findViewById(R.id.seek_fa);
		vaSeekBar = (SeekBar) findViewById(R.id.seek_va);
		ssSeekBar = (SeekBar) findViewById(R.id.seek_ss);
		haSeekBar = (SeekBar) findViewById(R.id.seek_ha);
		cpSeekBar = (SeekBar) findViewById(R.id.seek_cp);
		eaSeekBar = (SeekBar) findViewById(R.id.seek_ea);
		faLabel = (TextView) findViewById(R.id.text_fa);
		vaLabel = (TextView) findViewById(R.id.text_va);
		ssLabel = (TextView) findViewById(R.id.text_ss);
		haLabel = (TextView) findViewById(R.id.text_ha);
		cpLabel = (TextView) findViewById(R.id.text_cp);
		eaLabel = (TextView) findViewById(R.id.text_ea);
		memFaLabel = (TextView) findViewById(R.id.text_mem_fa);
		memVaLabel = (TextView) findViewById(R.id.text_mem_va);
		memSsLabel = (TextView) findViewById(R.id.text_mem_ss);
		memHaLabel = (TextView) findViewById(R.id.text_mem_ha);
		memCpLabel = (TextView) findViewById(R.id.text_mem_cp);
		memEaLabel = (TextView) findViewById(R.id.text_mem_ea);
		titleText = (TextView) findViewById(R.id.text_second_title);
		
		checkBox.setTypeface(tFace);
		confirmButton.setTypeface(tFace);
		presetsButton.setTypeface(tFace);
		helpButton.setTypeface(tFace);
		faLabel.setTypeface(tFace);
		vaLabel.setTypeface(tFace);
		ssLabel.setTypeface(tFace);
		haLabel.setTypeface(tFace);
		cpLabel.setTypeface(tFace);
		eaLabel.setTypeface(tFace);
		memFaLabel.setTypeface(tFace);
		memVaLabel.setTypeface(tFace);
		memSsLabel.setTypeface(tFace);
		memHaLabel.setTypeface(tFace);
		memCpLabel.setTypeface(tFace);
		memEaLabel.setTypeface(tFace);
		titleText.setTypeface(tFace);
		
		// Relies on checkValues having stored this key; a key it could not store reads as 0. An
		// empty value makes parseInt throw and ends onCreate.
		String prefDefFA = prefs.getString(defaultFA, "0"); // Load current values.
		int prefDefFAPages = Integer.parseInt(prefDefFA);
		// Assumes 4 KB pages: 2560 pages * 4 = 10240 KB, / 1024 = 10 MB. Integer division drops
		// the remainder, so 2600 pages also shows as 10 MB.
		int prefDefFAMb = (prefDefFAPages*4)/1024;
		
		faLabel.setText(String.valueOf(prefDefFAMb)+"MB"); // Set text [MB].
		// No listener is attached yet, so this call stores nothing. The next line stores the exact
		// page count rather than the rounded MB value.
		faSeekBar.setProgress(prefDefFAMb);
		prefsEditor.putInt(setFA, prefDefFAPages); // Set values [page].
		
		String prefDefVA = prefs.getString(defaultVA, "0");
		int prefDefVAPages = Integer.parseInt(prefDefVA);
		int prefDefVAMb = (prefDefVAPages*4)/1024;
		
		vaLabel.setText(String.valueOf(prefDefVAMb)+"MB");
		vaSeekBar.setProgress(prefDefVAMb);
		prefsEditor.putInt(setVA, prefDefVAPages);
		
		String prefDefSS = prefs.getString(defaultSS, "0");
		int prefDefSSPages = Integer.parseInt(prefDefSS);
		int prefDefSSMb = (prefDefSSPages*4)/1024;
		
		ssLabel.setText(String.valueOf(prefDefSSMb)+"MB");
		ssSeekBar.setProgress(prefDefSSMb);
		prefsEditor.putInt(setSS, prefDefSSPages);
		
		String prefDefHA = prefs.getString(defaultHA, "0");
		int prefDefHAPages = Integer.parseInt(prefDefHA);
		int prefDefHAMb = (prefDefHAPages*4)/1024;
		
		haLabel.setText(String.valueOf(prefDefHAMb)+"MB");
		haSeekBar.setProgress(prefDefHAMb);
		prefsEditor.putInt(setHA, prefDefHAPages);
		
		String prefDefCP = prefs.getString(defaultCP, "0");
		int prefDefCPPages = Integer.parseInt(prefDefCP);
		int prefDefCPMb = (prefDefCPPages*4)/1024;
		
		cpLabel.setText(String.valueOf(prefDefCPMb)+"MB");
		cpSeekBar.setProgress(prefDefCPMb);
		prefsEditor.putInt(setCP, prefDefCPPages);
		
		String prefDefEA = prefs.getString(defaultEA, "0");
		int prefDefEAPages = Integer.parseInt(prefDefEA);
		int prefDefEAMb = (prefDefEAPages*4)/1024;
		
		eaLabel.setText(String.valueOf(prefDefEAMb)+"MB");
		eaSeekBar.setProgress(prefDefEAMb);
		prefsEditor.putInt(setEA, prefDefEAPages);
		
		// A single commit stores all six set_* values read from the kernel.
		prefsEditor.commit();
		
		// Seek listeners. [MB] --> [page].
		faSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				// Called for user drags and also for the setProgress calls in the presets dialog.
				// Each change is committed at once, so setValues always reads the latest position.
				faLabel.setText(String.valueOf(progress)+"MB");
				
				// Reverses the MB conversion: 10 MB * 1024 / 4 = 2560 pages. A moved bar therefore
				// only produces multiples of 256 pages.
				int i = (progress*1024/4);
				prefsEditor.putInt(setFA, i);
				prefsEditor.commit();
				
			}
		});
		
		// Same MB-to-page mapping as the bar above, stored under the VA key; the four bars that
		// follow repeat it for their own keys.
		vaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				vaLabel.setText(String.valueOf(progress)+"MB");
				
				int i = (progress*1024/4);
				prefsEditor.putInt(setVA, i);
				prefsEditor.commit();
			}
		});
		
		ssSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				ssLabel.setText(String.valueOf(progress)+"MB");
				
				int i = (progress*1024/4);
				prefsEditor.putInt(setSS, i);
				prefsEditor.commit();
			}
		});
		
		haSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				haLabel.setText(String.valueOf(progress)+"MB");
				
				int i = (progress*1024/4);
				prefsEditor.putInt(setHA, i);
				prefsEditor.commit();
			}
		});
		
		cpSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				cpLabel.setText(String.valueOf(progress)+"MB");
				
				int i = (progress*1024/4);
				prefsEditor.putInt(setCP, i);
				prefsEditor.commit();
			}
		});
		
		eaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				eaLabel.setText(String.valueOf(progress)+"MB");
				
				int i = (progress*1024/4);
				prefsEditor.putInt(setEA, i);
				prefsEditor.commit();
			}
		});
		
		// Confirm Button.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// setValues runs on the UI thread and blocks until the su shell exits. It reports
				// "Applied" whenever no IOException occurred, without reading back the kernel
				// value.
				Toast.makeText(MemoryActivity.this, setValues() ? "Applied" : "Not applied", Toast.LENGTH_SHORT).show();
			}
		});
		
		presetsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final CharSequence[] items = {"Balance", "Aggressive", "Mild"};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MemoryActivity.this);
				builder.setTitle("Presets");
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int position) {
						
						// position indexes items: 0 is Balance, 1 Aggressive, 2 Mild. Each
						// preset's page values equal its MB value * 256, for example 44 MB ->
						// 11264 pages, so they match what the listeners store. The explicit puts
						// still matter when a bar already sits at the preset value, because a
						// listener is not called when the progress does not change.
						switch (position) {
						case 0: // Balance.
							faLabel.setText("10MB");
							faSeekBar.setProgress(10);
							vaLabel.setText("16MB");
							vaSeekBar.setProgress(16);
							ssLabel.setText("24MB");
							ssSeekBar.setProgress(24);
							haLabel.setText("44MB");
							haSeekBar.setProgress(44);
							cpLabel.setText("46MB");
							cpSeekBar.setProgress(46);
							eaLabel.setText("56MB");
							eaSeekBar.setProgress(56);
							prefsEditor.putInt(setFA, 2560);
							prefsEditor.putInt(setVA, 4096);
							prefsEditor.putInt(setSS, 6144);
							prefsEditor.putInt(setHA, 11264);
							prefsEditor.putInt(setCP, 11776);
							prefsEditor.putInt(setEA, 14336);
							prefsEditor.commit();
							break;
						case 1: // Aggressive.
							faLabel.setText("10MB");
							faSeekBar.setProgress(10);
							vaLabel.setText("18MB");
							vaSeekBar.setProgress(18);
							ssLabel.setText("26MB");
							ssSeekBar.setProgress(26);
							haLabel.setText("54MB");
							haSeekBar.setProgress(54);
							cpLabel.setText("68MB");
							cpSeekBar.setProgress(68);
							eaLabel.setText("76MB");
							eaSeekBar.setProgress(76);
							prefsEditor.putInt(setFA, 2560);
							prefsEditor.putInt(setVA, 4608);
							prefsEditor.putInt(setSS, 6656);
							prefsEditor.putInt(setHA, 13824);
							prefsEditor.putInt(setCP, 17408);
							prefsEditor.putInt(setEA, 19456);
							prefsEditor.commit();
							break;
						case 2: // Mild.
							faLabel.setText("8MB");
							faSeekBar.setProgress(8);
							vaLabel.setText("14MB");
							vaSeekBar.setProgress(14);
							ssLabel.setText("20MB");
							ssSeekBar.setProgress(20);
							haLabel.setText("34MB");
							haSeekBar.setProgress(34);
							cpLabel.setText("38MB");
							cpSeekBar.setProgress(38);
							eaLabel.setText("40MB");
							eaSeekBar.setProgress(40);
							prefsEditor.putInt(setFA, 2048);
							prefsEditor.putInt(setVA, 3584);
							prefsEditor.putInt(setSS, 5120);
							prefsEditor.putInt(setHA, 8704);
							prefsEditor.putInt(setCP, 9728);
							prefsEditor.putInt(setEA, 10240);
							prefsEditor.commit();
							break;
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
		
		// Help Button.
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(MemoryActivity.this);
				alertbox.setTitle("Help");
				// Explains the six categories in the same order as the seek bars.
				String help = "前台应用\n\n-目前正在运行的程序\n\n可见应用\n-可见的应用，如键盘\n\n次要服务\n-插件和服务\n\n"
						+ "隐藏应用\n-按 HOME 键后台运行应用\n\n内容提供者\n-提供内容给别的应用\n\n空闲应用\n-目前停止应用程序";
				alertbox.setMessage(help);
				alertbox.setNeutralButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				alertbox.show();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Restores the checkbox from prefs each time the activity returns to the foreground.
		checkBox.setChecked(loadCheck());
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Saving on pause keeps the checkbox state across activity recreation, paired with
		// loadCheck in onResume.
		this.saveCheck(checkBox.isChecked());
	}
	
	private void saveCheck(Boolean isChecked) { // Save check state.
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		// The same key is read by loadCheck, which defaults to false when it is absent.
		prefsEditor.putBoolean("check_mem", isChecked);
		prefsEditor.commit();
	}
	
	private boolean loadCheck() { // Load check state.
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		boolean isChecked = prefs.getBoolean("check_mem", false);
		
		return isChecked;
	}
	
	/**
	 * Writes the six set_* values, in pages, to the kernel through a root shell. A missing key is
	 * written as 0. Returns false when the shell could not be started or written to.
	 */
	protected boolean setValues() { // Read out and set the values.
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		int prefSetFA = prefs.getInt(setFA, 0); // Load values from preferences.
		int prefSetVA = prefs.getInt(setVA, 0);
		int prefSetSS = prefs.getInt(setSS, 0);
		int prefSetHA = prefs.getInt(setHA, 0);
		int prefSetCP = prefs.getInt(setCP, 0);
		int prefSetEA = prefs.getInt(setEA, 0);
		
		try {

			Process p = Runtime.getRuntime().exec("su");

			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			// Sends one shell line in the order FA, VA, SS, HA, CP, EA. With Balance this is echo
			// "2560,4096,6144,11264,11776,14336" > .../minfree. The order must match the field
			// order checkValues reads.
			dOS.writeBytes("echo \"" + prefSetFA + "," + prefSetVA + "," + prefSetSS 
					+ "," + prefSetHA + "," + prefSetCP + "," + prefSetEA + "\"" 
					+ " > /sys/module/lowmemorykiller/parameters/minfree" + "\n");
			// Without exit the su shell would keep waiting for input and waitFor would not return.
			dOS.writeBytes("exit" + "\n");
			dOS.flush();
			
			try {
				p.waitFor();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Reached after the shell has exited, or after an interrupted wait.
			p.destroy();
		} catch (IOException e1) {

			e1.printStackTrace();
			return false;
		}
		return true;
	}
	
	protected void checkValues() { // Read out and set the default values [page].
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		try {

			Process p = Runtime.getRuntime().exec("su");

			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			// Asks the root shell to print the current minfree line. Output is only read after
			// waitFor, once the process has exited.
			dOS.writeBytes("cat /sys/module/lowmemorykiller/parameters/minfree" + "\n");
			dOS.writeBytes("exit" + "\n");
			dOS.flush();
			
			try {
				p.waitFor();

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String str;
			String[] text = {};

			// Only the last line read is kept. If there is no output at all, text stays empty.
			while ((str = bf.readLine()) != null) {
				
				// A line such as "2560,4096,6144,11264,11776,14336" splits into six fields,
				// indexed 0 to 5.
				text = str.split(",");
			}
			
			// Indexes above 5 are ignored. With fewer than six fields, the remaining default_*
			// keys keep any earlier value or stay absent, and onCreate then reads them as "0".
			for(int i=0; i<text.length; i++) {
				
				if(i==0) {
					prefsEditor.putString(defaultFA, text[i]);
					// Each field is committed as soon as it is stored, so earlier fields stay
					// saved even if a later step throws.
					prefsEditor.commit();
				}
				if(i==1) {
					prefsEditor.putString(defaultVA, text[i]);
					prefsEditor.commit();
				}
				if(i==2) {
					prefsEditor.putString(defaultSS, text[i]);
					prefsEditor.commit();
				}
				if(i==3) {
					prefsEditor.putString(defaultHA, text[i]);
					prefsEditor.commit();
				}
				if(i==4) {
					prefsEditor.putString(defaultCP, text[i]);
					prefsEditor.commit();
				}
				if(i==5) {
					prefsEditor.putString(defaultEA, text[i]);
					prefsEditor.commit();
				}
			}
			p.destroy();
			
		} catch (IOException e1) {

			e1.printStackTrace();
		}	
	}
}
