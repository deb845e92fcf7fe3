/*
 * Runs the main dashboard of a root-based system tool. On creation it probes for su and for a
 * working awk, prepares a folder on external storage, and counts launches in private preferences
 * to show one-off dialogs. It then wires each button to another screen or to an su-driven action;
 * each action starts a fresh su process, writes shell commands to its stdin, ends with exit and
 * waits. On each resume with an active network a license check runs, and its callback stores a
 * flag that a later resume reads to decide whether to block the app with a purchase dialog.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
	
   private Typeface tFace;
   private TextView titleText; 
   private ImageButton cpuButton;
   private ImageButton rebootButton;
   private ImageButton toolsButton;
   private ImageButton memButton;
   private ImageButton sdButton;
	private ImageButton vmButton;
	private ImageButton gpsButton;
   private ImageButton appsButton;
	private ImageButton buildButton;
	private ImageButton infoButton;
	private ImageButton aboutButton;
	
	/**
	 * Preference key counting launches for the opening dialogs: a stored 1 (second launch) shows
	 * the follow-me dialog and a stored 2 (third launch) shows the feedback dialog.
	 */
	private final String opening = "opening4";
	/**
	 * Preference key with its own launch counter; the new-app prompt is considered only when the
	 * stored value is 1, that is on the second launch.
	 */
	private final String newApp = "newApp1";
	
	/**
	 * Parallel lists filled by mainAppsTask: entry i of the names list is the label of the package
	 * at entry i of appsPckgArray.
	 */
	private ArrayList<String> appsNameArray = new ArrayList<String>();
	private ArrayList<String> appsPckgArray = new ArrayList<String>();
	
	private ProgressDialog pDialog;
	
	/**
	 * Selects the command reboot() sends: 0 plain reboot, 1 recovery, 2 download, 3 bootloader, 4
	 * power off with -p. Set just before each reboot() call.
	 */
	private int reboot;
	/**
	 * Preference key recording whether onResume found a network and therefore created mChecker;
	 * onPause reads it to decide whether there is a checker to release.
	 */
	private final String network = "network";
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private LicenseChecker mChecker;
	private String android_id;
	/**
	 * Preference key holding 1 after a denied or failed license check and 0 after an allowed one;
	 * onResume shows the license dialog when it reads 1.
	 */
	private final String license = "license";
	private AESObfuscator mObsfuscator;
	// Base64 public key used for license checking.
	private static final String BASE64_PUBLIC_KEY = "REPLACE_WITH_BASE64_PUBLIC_KEY";	
	// Replace with a random salt.
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		
/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title must be requested before setContentView and its layout set after it, or
		// the title bar layout is not applied.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);
		
		// Both probes run su synchronously on the UI thread, and either may queue a dialog before
		// the buttons are wired.
		superuser();
	   busybox();
		
		String extStorage = Environment.getExternalStorageDirectory().toString();
		File dir = new File(extStorage+"/SystemControl");
		// mkdir creates only the last level and returns false, without throwing, when the folder
		// already exists.
		dir.mkdir();
		
		// A swapfile left in the folder by an earlier run is deleted on every start.
		File file = new File(extStorage+"/SystemControl/swapfile");
		if (file.exists()){
			file.delete();
		}
/* For opening, rating and new app. */
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// One editor serves both counters, and each counter is committed as soon as it changes.
		final SharedPreferences.Editor prefsEditor = prefs.edit();
		
		int prefOpening = prefs.getInt(opening, 0);
		int prefNewApp = prefs.getInt(newApp, 0);
		
		// The scan looks only at non-system apps for one package name; the prompt appears only
		// when it is absent, and its single button just closes it.
		if (prefNewApp == 1){
			boolean memoryLocker = false;
			List<ApplicationInfo> appsList = getPackageManager().getInstalledApplications(0);
			
			for (ApplicationInfo app : appsList){
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					if (app.packageName.equals("com.smartprojects.MemoryLocker")){
						memoryLocker = true;
					}
				}
			}
			
			if (!memoryLocker){
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setCancelable(false);
				alertbox.setTitle(R.string.new_app);
	        	alertbox.setMessage(R.string.new_app_msg);
	        	alertbox.setNegativeButton(R.string.not_now,
	        	        new DialogInterface.OnClickListener() {
	        	            public void onClick(DialogInterface arg0, int arg1) {
	        	            }
	        	});
	        	alertbox.show();
			}
		}
		
		// The counter is stored after the check, so it keeps rising past 1 and the prompt does not
		// come back on later launches.
		prefNewApp++;
		prefsEditor.putInt(newApp, prefNewApp).commit();
		
		if (prefOpening == 1){
			//Dialog follow me.
			dialogFollowMe();
		}
		
		if (prefOpening == 2){	
			//Feedback dialog.
			dialogFeedback();		
		}
		
		// Trace: first launch reads 0 and stores 1, second reads 1 (follow-me) and stores 2, third
		// reads 2 (feedback) and stores 3.
		prefOpening++;
		prefsEditor.putInt(opening, prefOpening).commit();
		
		/* Dynamic layout */  	    		
		
		tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");
    	
		titleText = (TextView)findViewById(R.id.text_title);
	   cpuButton = (ImageButton)findViewById(R.id.btn_cpu);
	   memButton = (ImageButton)findViewById(R.id.btn_mem);
	   sdButton = (ImageButton)findViewById(R.id.btn_sd);
		vmButton = (ImageButton)findViewById(R.id.btn_vm);
		gpsButton = (ImageButton)findViewById(R.id.btn_gps);
	   appsButton = (ImageButton)findViewById(R.id.btn_apps);
		buildButton = (ImageButton)findViewById(R.id.btn_build);
		infoButton = (ImageButton)findViewById(R.id.btn_info);
		aboutButton = (ImageButton)findViewById(R.id.btn_title_about);
		rebootButton = (ImageButton)findViewById(R.id.btn_title_reboot);
		toolsButton = (ImageButton)findViewById(R.id.btn_title_tools);
		   
	   titleText.setTypeface(tFace);
	   
	   cpuButton.setOnClickListener(new OnClickListener() {
		   public void onClick(View v) {
		      Intent i = new Intent(MainActivity.this, CPUActivity.class);
         	startActivity(i);
		   }
	   });
         
      memButton.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	         Intent i = new Intent(MainActivity.this, MemoryActivity.class);
		      startActivity(i);
	      }
      });
            
      sdButton.setOnClickListener(new OnClickListener() {
	      public void onClick(View v) {
	         Intent i = new Intent(MainActivity.this, SDActivity.class);
		      startActivity(i);
	      }
      });
		
		vmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, VMActivity.class);
				startActivity(i);
			}
		});
		
		gpsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, GPSActivity.class);
				startActivity(i);
			}
		});
            
      appsButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

         	// The progress dialog is kept in pDialog so that the task's onPostExecute can dismiss
         	// it once the list is built.
         	pDialog = ProgressDialog.show(MainActivity.this, getString(R.string.please_wait), getString(R.string.getting_installed_apps));
	         new mainAppsTask().execute();
         }
      });
		
		buildButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

        	Intent i = new Intent(MainActivity.this, BuildActivity.class);
        	
        	startActivity(i);
         }
      });
		
		infoButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

        	Intent i = new Intent(MainActivity.this, InfoFragmentActivity.class);
        	
        	startActivity(i);
         }
      });
           
		aboutButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

        	Intent i = new Intent(MainActivity.this, AboutActivity.class);
        	
        	startActivity(i);
         }
      });
				
		 rebootButton.setOnClickListener(new OnClickListener() {
		    public void onClick(View v) {

		      // The tapped position becomes the reboot field, which reboot() maps to a command, so
		      // this array's order must match that mapping.
		      String[] rebootOptions= {"重启", "Recovery", "下载", "Bootloader", "关机"};
		      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		      builder.setTitle("重启选项");
		      builder.setItems(
		         rebootOptions, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int position) {

		      				switch (position) {
									
		   						case 0 :{
										
										reboot = 0;
		      						reboot();
		      						break;
									}

		   						case 1 :{

										reboot = 1;
		      						reboot();
		      						break;
									}

		   						case 2 :{
									
										reboot = 2;
		      						reboot();
		      						break;
									}

		   						case 3 :{

										reboot = 3;
		      						reboot();
		      						break;
									}

		   						case 4 :{

										reboot = 4;
		      						reboot();
		      						break;
									}

									}
		            }
		      });
		      AlertDialog dialog = builder.create();
		      dialog.show();
		     }
		 });
			   
		toolsButton.setOnClickListener(new OnClickListener() {
         public void onClick(View v) {

		      // Positions 0, 1 and 2 lead to wipeBatteryStats, wipeDalvikCache and wipeCache in
		      // that order; each asks for confirmation before running anything.
		      String[] tools= {"擦除电池统计", "擦除虚拟机缓存", "擦除缓存"};
		      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		      builder.setTitle("工具");
				builder.setItems(
		         tools, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int position) {

		      				switch (position) {

									case 0 :{

										wipeBatteryStats();
		      					break;
									}

									case 1 :{

										wipeDalvikCache();
		      					break;
									}
									
									case 2 :{

										wipeCache();
		      					break;
									}
								}
							}
		     	});
		      AlertDialog dialog = builder.create();
		      dialog.show();
         }
      });
	}
	
	@Override
	public void onResume() {
	   super.onResume();
		
		SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		
		if (checkNetwork()){
			
			//Licensing.
			android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			mObsfuscator = new AESObfuscator(SALT, getPackageName(), android_id);
			ServerManagedPolicy serverPolicy = new ServerManagedPolicy(this, mObsfuscator);
			mLicenseCheckerCallback = new MyLicenseCheckerCallback();
			mChecker = new LicenseChecker(this, serverPolicy, BASE64_PUBLIC_KEY);
		
			mChecker.checkAccess(mLicenseCheckerCallback);

			// The flag tells onPause that mChecker was created during this resume and must be
			// released.
			prefsEditor.putBoolean(network, true);
			prefsEditor.commit();
		}
		else{
			prefsEditor.putBoolean(network, false);
			prefsEditor.commit();
		}
		
		//If application is not licensed.	
		int prefLicense = prefs.getInt(license, 0);
		if (prefLicense == 1){
			dialogLicense();
		}	
	}
	
	@Override
	public void onPause() {
	   super.onPause();
		
		//Stop licensing.
		boolean prefNetwork = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean(network, false);
		// The network flag prevents onDestroy from being called on a checker that this resume
		// never created.
		if (prefNetwork){
			mChecker.onDestroy();
		}	
	}
	
	@Override  
   public boolean onCreateOptionsMenu(Menu menu) {  
      getMenuInflater().inflate(R.menu.main_menu, menu);  
      return true;  
   }
	
	@Override  
   public boolean onOptionsItemSelected(MenuItem item) {  
			// Only the about item is handled here; any other item goes to the superclass, and its
			// answer is returned.
			boolean result = true;
			
      switch (item.getItemId()) {
           
         case R.id.about: {

		         Intent i = new Intent(this, AboutActivity.class);
		         startActivity(i);
         	break;
         	}

			default:{
		      result = super.onOptionsItemSelected(item);
			}
			
      }
       
      return result;  
   }
	
	//Test root.
	protected void superuser(){

		// A nonzero exit status from su, an interrupted wait, or a failure to start su all count
		// as missing root and show the warning dialog.
		Process p;
		
		try {

			// Preform su to get root privilege.
			p = Runtime.getRuntime().exec("su");
			
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
         dOS.writeBytes("echo root test\n");
			
			// Close the terminal.
			dOS.writeBytes("exit\n");
         // Commands reach su only once flushed; the exit line ends the shell so that waitFor can
         // return.
         dOS.flush();
         try {
             // su refused, or failed, when it exits with a nonzero status.
             if (p.waitFor() != 0) {
                 dialogSUWarning();
             }
         } catch (InterruptedException e) {
             e.printStackTrace();
             dialogSUWarning();
         }
         p.destroy();
		}
		catch (IOException e){

			e.printStackTrace();
			dialogSUWarning();
		}
	}

	//Test busybox.
	protected void busybox() {

		// Runs awk through su on a cpufreq stats file and treats empty output as missing busybox.
		Process p;
		
		try {

			p = Runtime.getRuntime().exec("su");

			DataOutputStream os = new DataOutputStream(p.getOutputStream());

         os.writeBytes("awk '{print $1}' /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state\n");

         os.writeBytes("exit\n");

         os.flush();

         try {

             // The shell is allowed to finish before any output is read, so everything is read
             // afterwards from the buffered stdout.
             p.waitFor();

         } catch (InterruptedException e) {

             e.printStackTrace();

         }

		BufferedReader bReader = new BufferedReader (new InputStreamReader(p.getInputStream()));
		String line	= "";
		String[] text = null;
		
		while ((line = bReader.readLine()) != null) {
					
					// readLine strips the newline, so each split yields one element; text ends up
					// holding the last line and stays null only when the command printed nothing.
					text = line.split("\n");
				
				}
		p.destroy();
		
			if (text == null) {
				
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setCancelable(false);
				alertbox.setTitle(R.string.notice);
	      	alertbox.setMessage(R.string.busybox_not_found);
	       	alertbox.setNegativeButton(R.string.not_now,
	       	new DialogInterface.OnClickListener() {
	       	    public void onClick(DialogInterface arg0, int arg1) {
	       	    }
	       	});
	
	       	alertbox.show();
				
			}
			
		}
		
		catch (IOException e){

			// A failure to start su shows no dialog here, because superuser() has already warned
			// about that case.
			e.printStackTrace();
		}
	}
	
	/**
	 * Values of reboot outside 0 to 4 send only exit, so the shell ends without rebooting.
	 */
	protected void reboot()	{
		
		Process p;

		try {

			p = Runtime.getRuntime().exec("su");			
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			if (reboot == 0){

            dOS.writeBytes("reboot\n");
			}
			
			else if (reboot == 1){

            dOS.writeBytes("reboot recovery\n");
			}

			else if (reboot == 2){

            dOS.writeBytes("reboot download\n");
			}
			
			else if (reboot == 3){

            dOS.writeBytes("reboot bootloader\n");
			}
			
			else if (reboot == 4){

            dOS.writeBytes("reboot -p\n");
			}
			
			// Close the terminal.
			dOS.writeBytes("exit\n");
         dOS.flush();
         try {
             p.waitFor();
         } catch (InterruptedException e) {
             e.printStackTrace();
         }
         p.destroy();
         
		}
		catch (IOException e){

			e.printStackTrace();
		}
	}
	
	protected void wipeBatteryStats(){
		
		// The file's existence is checked before asking. When the file is missing, a toast is
		// shown instead of the confirmation dialog.
		File file1 = new File("/data/system/batterystats.bin");
		
		if (file1.exists()){
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("警告");
   	alertbox.setMessage("确认擦除电池统计?");
    	alertbox.setPositiveButton("是",
    	  new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface arg0, int arg1) {
						
						Process p;

						try {

							// Preform su to get root privilege.
							p = Runtime.getRuntime().exec("su");
							DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
							
          		dOS.writeBytes("rm /data/system/batterystats.bin\n");
							// Close the terminal.
          		dOS.writeBytes("exit\n");
          		dOS.flush();
          		try {
              	p.waitFor();
          		} catch (InterruptedException e) {
              	e.printStackTrace();
          		}
          		p.destroy();
						}
						catch (IOException e){

							e.printStackTrace();
							// Returning here skips the success toast below.
							Toast.makeText(MainActivity.this, "Battery stats were not wiped", Toast.LENGTH_LONG).show();
							return;
						}
						// Success is reported once the commands are written without an
						// IOException; the exit status of rm is not read.
						Toast.makeText(MainActivity.this, "Battery stats were wiped", Toast.LENGTH_LONG).show();
    	   		}
	        });

   		alertbox.setNegativeButton("否",
    	   	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface arg0, int arg1) {
        		}
    		});

    	alertbox.show();
		}
		
		else {

			Toast.makeText(this, "电池统计已被擦除",Toast.LENGTH_LONG).show();
		}
	}
	
	protected void wipeDalvikCache(){
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("警告");
   	alertbox.setMessage("确认擦除虚拟机缓存? 需要重启!");
    	alertbox.setPositiveButton("是",
    	  new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface arg0, int arg1) {
						
						Process p;

						try {

							// Preform su to get root privilege.
							p = Runtime.getRuntime().exec("su");

							DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
							
          		// Removes the whole dalvik-cache directory recursively through the root shell.
          		dOS.writeBytes("rm -r /data/dalvik-cache\n");
							
          		// Close the terminal.
          		dOS.writeBytes("exit\n");
          		dOS.flush();
          		try {
              	p.waitFor();
          		} catch (InterruptedException e) {
              	e.printStackTrace();
          		}
          		p.destroy();
						}
						catch (IOException e){

							e.printStackTrace();
							Toast.makeText(MainActivity.this, "Dalvik cache was not wiped", Toast.LENGTH_LONG).show();
							return;
						}
						Toast.makeText(MainActivity.this, "Dalvik cache was wiped", Toast.LENGTH_LONG).show();
           
           // After the wipe, a plain reboot (mode 0) follows at once through the same reboot()
           // path the reboot menu uses.
           reboot = 0;
           reboot();
    	   		}
	        });

   		alertbox.setNegativeButton("否",
    	   	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface arg0, int arg1) {
        		}
    		});

    	alertbox.show();
	}
	
	protected void wipeCache(){

		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("警告");
   	alertbox.setMessage("确认擦除缓存?");
    	alertbox.setPositiveButton("是",
    	  new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface arg0, int arg1) {
           
           Process p;

			try {

				// Preform su to get root privilege.
				p = Runtime.getRuntime().exec("su");
				DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
							
          	// Removes /cache recursively; as with the other wipes, success is judged only by the
          	// absence of an IOException.
          	dOS.writeBytes("rm -r /cache\n");
				
          	// Close the terminal.
          	dOS.writeBytes("exit\n");
          	dOS.flush();
	         try {
    	         p.waitFor();
        		} catch (InterruptedException e) {
        	    	e.printStackTrace();
        		}
          	p.destroy();
			}
			catch (IOException e){

				e.printStackTrace();
				Toast.makeText(MainActivity.this, "Cache was not wiped", Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(MainActivity.this, "Cache was wiped", Toast.LENGTH_LONG).show();
		   	}
	      });

   		alertbox.setNegativeButton("否",
    	   	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface arg0, int arg1) {
        		}
    		});

    	alertbox.show();
	}
	
	private boolean checkNetwork(){
				
		// Any active network counts; a null NetworkInfo means there is none, and this method does
		// not check whether the network is connected.
		ConnectivityManager cMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cMgr.getActiveNetworkInfo();
		
		if (netInfo != null){
			
			return true;
		}
		else{
			
			return false;
		}
	}
	
	// Licensing.
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		/**
		 * The preferences and editor are captured once when the callback is created and shared by
		 * all three result methods.
		 */
		final SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		final SharedPreferences.Editor prefsEditor = prefs.edit();

		public void allow() {
			
			//If activity is not finishing.
			if (!isFinishing()) {
				// Storing 0 stops later resumes from showing the license dialog.
				prefsEditor.putInt(license, 0);
				prefsEditor.commit();
			}
		}
	
		public void dontAllow() {
			
			if (!isFinishing()) {
				
				// A refusal stores 1 and shows the dialog at once, and the next resume shows it
				// again from the stored flag.
				prefsEditor.putInt(license, 1);
				prefsEditor.commit();
				//Show dialog.
				dialogLicense();
			}
		}
	
		public void applicationError(ApplicationErrorCode errorCode) {
			
			if (!isFinishing()) {
				
				// Any application error is treated like a refusal: the flag is set to 1 and the
				// dialog is shown.
				prefsEditor.putInt(license, 1);
				prefsEditor.commit();
				//Show dialog.
				dialogLicense();
			}
		}
	}
	
	protected void dialogLicense(){
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick one of its two buttons, and both
		// finish the activity.
		alertbox.setCancelable(false);
		alertbox.setTitle("License missing");
   	alertbox.setMessage("It seems that application is not licensed. Please, buy application on Google Play.");
    	alertbox.setPositiveButton("Buy",
    	  new DialogInterface.OnClickListener() {
    	      public void onClick(DialogInterface arg0, int arg1) {
		 				
		 				// Opens the store listing for this app's own package name, then finishes
		 				// so the app does not stay usable behind it.
		 				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						startActivity(i);
						
						finish();
	        		}
	        	});
   		
			alertbox.setNegativeButton("Exit",
    	      	new DialogInterface.OnClickListener() {
        	  		public void onClick(DialogInterface arg0, int arg1) {
        			
        			finish();
	        		}
    		});
    	
    	alertbox.show();
	}
	
	protected void dialogFollowMe(){
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// Cannot be cancelled; its only button closes it without doing anything else.
		alertbox.setCancelable(false);
		alertbox.setTitle(R.string.follow_me);
   	alertbox.setMessage(R.string.follow_me_msg);
    	alertbox.setNegativeButton(R.string.not_now,
      	new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface arg0, int arg1) {
          	}
      	});
    	
    	alertbox.show();
	}
	
	protected void dialogFeedback(){
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// Cannot be cancelled; its only button closes it without doing anything else.
		alertbox.setCancelable(false);
		alertbox.setTitle(R.string.feedback);
   	alertbox.setMessage(R.string.feedback_msg);
    	alertbox.setNegativeButton(R.string.rate_later,
      	new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface arg0, int arg1) {
          
          	}
      	});
    	
    	alertbox.show();
	}
	
	protected void dialogSUWarning(){
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		// Cannot be cancelled; the user can only acknowledge it, and the app stays open with its
		// buttons wired.
		alertbox.setCancelable(false);
		alertbox.setTitle("Root missing");
   	alertbox.setMessage("It seems that your device is not rooted. Please, root your device if you want to use this application. This application doesn't work without root.");
    	alertbox.setNeutralButton("确定",
      	new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface arg0, int arg1) {
          	}
      	});
    	
    	alertbox.show();
	}
	
	/**
	 * Fills the activity's two parallel lists off the UI thread. On the UI thread it then
	 * dismisses the progress dialog, passes the lists to AppsActivity and opens that screen.
	 */
	private class mainAppsTask extends AsyncTask<Void, Void, Void>{
	
		String appsName, appsPckg;
		
		@Override
		protected Void doInBackground(Void... params) {
			
			// The lists are cleared first, so each tap rebuilds them from scratch instead of
			// appending to the last result.
			appsNameArray.clear();
			appsPckgArray.clear();
			
			// Installed apps
			List<ApplicationInfo> appsList = getPackageManager().getInstalledApplications(0);
			
			for (ApplicationInfo app : appsList){
			
				// Only apps without the system flag are kept; for example, a user-installed app
				// has that bit clear and passes this test.
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
						
					// The tool's own entry is excluded by comparing its displayed label, not its
					// package name.
					if (!app.loadLabel(getPackageManager()).toString().equals("System Control Pro")) {
						
						appsName = app.loadLabel(getPackageManager()).toString();
						appsPckg = app.packageName;
						appsNameArray.add(appsName);
						appsPckgArray.add(appsPckg);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
			// pDialog is the dialog set by the apps button's click just before this task started.
			pDialog.dismiss();
			
			// AppsActivity receives the lists before the screen is started.
			AppsActivity.getAppsArray(appsNameArray, appsPckgArray);
			
			Intent i = new Intent(MainActivity.this, AppsActivity.class);
			
			startActivity(i);
		}
	}
}
