/*
 * Lists user-installed apps and backs them up, restores them, clears their data or uninstalls them
 * by writing commands to a root shell started with su. The static name and package lists are
 * filled by getAppsArray or getAppsInstalled and shown in the list view. Each button opens a
 * dialog whose handler sets the mode flags and backupName or restoreName, shows the shared
 * pDialog, then starts a background task. The task reads those fields off the UI thread and
 * reports shellFailed when it finishes. Each backup is a folder under apps_backups on external
 * storage, holding an apps and a data subfolder.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsActivity extends Activity
{		
	/**
	 * Static so getAppsArray can supply the lists before this activity exists. The adapter is
	 * bound to whichever list object is current in onCreate, so getAppsInstalled clears and
	 * refills that same object rather than replacing it.
	 */
	private static ArrayList<String> appsNameArray = new ArrayList<String>();
	/**
	 * Filled in the same order as the labels, but only the label list is sorted, so index i of the
	 * two lists need not match; the handlers here find packages by label instead.
	 */
	private static ArrayList<String> appsPckgArray = new ArrayList<String>();
	
	private Button backupButton;
	private Button restoreButton;
	private Button manageButton;
	private ListView listView;
	private TextView titleText;
	
	/**
	 * Backup and restore mode flags, set by the dialog handlers just before a task is started and
	 * read in its doInBackground.
	 */
	boolean backupApps;
	boolean backupData; 
	boolean restoreApps;
	boolean restoreData;
	
	/**
	 * Folder name for the running backup, set when the backup button is pressed.
	 */
	String backupName;
	/**
	 * Folder chosen in the restore list; the restore type dialog only opens after it is set.
	 */
	String restoreName;
	/**
	 * Label of the tapped row, used to find matching packages.
	 */
	String getApp;
	String getAppPckg;
	/**
	 * Folder chosen in the manage list, read when the delete item is picked.
	 */
	String deleteName;
	
	// Set when a root shell could not be started or written to, so the screen reports a failure
	boolean shellFailed;
	
	private Typeface tFace;
	
	/**
	 * Shared by both tasks; each onPostExecute dismisses whichever dialog was stored last.
	 */
	private ProgressDialog pDialog;
	
	/**
	 * Filled by getAppsInDirRestore and getDataInDirRestore, one shell output line per entry, then
	 * walked by restoreAppsTask.
	 */
	private ArrayList<String> allAppsToRestore = new ArrayList<String>();
	private ArrayList<String> allDataToRestore = new ArrayList<String>();
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.apps);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.second_title_bar);
		
		String PathSDCard = Environment.getExternalStorageDirectory().toString();
		String sdcRoot = "/SystemControl/apps_backups";
		
		File appBackups = new File(PathSDCard + sdcRoot);
		// mkdir creates only the last path component and returns false if it already exists or its
		// parent is missing; the result is ignored.
		appBackups.mkdir();
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(false);
		alertbox.setTitle("警告");
		alertbox.setMessage("总是备份并回复所有应用及数据.");

		alertbox.setNeutralButton("确认", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1) 
				{
										
				}
			});

		alertbox.show();			
		
		tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");
		
		backupButton = (Button)findViewById(R.id.btn_apps_backup);
		restoreButton = (Button)findViewById(R.id.btn_apps_restore);
		manageButton = (Button)findViewById(R.id.btn_apps_manage);
		listView = (ListView)findViewById(R.id.listview_apps);
		titleText = (TextView)findViewById(R.id.text_second_title);
		
		backupButton.setTypeface(tFace);
		restoreButton.setTypeface(tFace);
		manageButton.setTypeface(tFace);
		titleText.setTypeface(tFace);
		
		// Backed directly by the static list, so refilling it in place and calling
		// notifyDataSetChanged shows the new rows.
		final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(AppsActivity.this, android.R.layout.simple_list_item_1, appsNameArray);
		listView.setAdapter(listAdapter);		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				getApp = listView.getItemAtPosition(position).toString();
				
				final String [] apps = {getString(R.string.clear_data), getString(R.string.uninstall)};			
						
				AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
				builder.setTitle(R.string.manage_app);		
				
				builder.setItems(apps, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int position) 
						{		
							// Apps are matched by label, so every installed package whose label
							// equals the tapped text is acted on, not just one.
							List<ApplicationInfo> appsList = getPackageManager().getInstalledApplications(0);
							// Reset before the shell calls so the toast reflects only this action.
							shellFailed = false;
							
							switch (position)
							{
								case 0:
								{
									for (ApplicationInfo app : appsList) 
									{
			    						if (app.loadLabel(getPackageManager()).toString().equals(getApp))
			    						{
			    							clearData(app.packageName);
			    						}
			    					}	
									
									Toast.makeText(AppsActivity.this, shellFailed ? "Data were not cleared" : getString(R.string.data_cleared), Toast.LENGTH_SHORT).show();
									break;
								}
									
								case 1:
								{
									for (ApplicationInfo app : appsList) 
									{
			    						if (app.loadLabel(getPackageManager()).toString().equals(getApp))
			    						{
			    							uninstallApp(app.packageName);
			    						}
			    					}
									
									Toast.makeText(AppsActivity.this, shellFailed ? "App was not uninstalled" : getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
									
									// Refills the list in place so the uninstalled app drops out,
									// then the adapter is told to redraw.
									getAppsInstalled();	
									
									listAdapter.notifyDataSetChanged();
									break;
								}
							}
							dialog.dismiss();
						}
					});
				
				final AlertDialog dialog = builder.create();
				dialog.show();												 			
			}
		});				
		
		backupButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View paramView) 
				{
					Calendar cal = Calendar.getInstance();
					
					int date = cal.get(Calendar.DATE);
					int month = cal.get(Calendar.MONTH) + 1;
					int year = cal.get(Calendar.YEAR);
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int min = cal.get(Calendar.MINUTE);
					
					// Day-month-year_hour-minute with no zero padding; two backups in the same
					// minute share one folder.
					backupName = date + "-" + month + "-" + year + "_" + hour + "-" + min;
					
					final String [] backupType = {"Apps", "Data", "Apps+data"};			
					
					AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
					builder.setTitle(R.string.backup);					
								
					builder.setItems(backupType, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int position) 
							{		
								switch (position)
								{
									case 0:
									{
										backupApps = true;
										backupData = false;
										
										// Shown before execute so onPostExecute always has a
										// dialog to dismiss.
										pDialog = ProgressDialog.show(AppsActivity.this, getString(R.string.please_wait), getString(R.string.backing_apps));
										new backupAppsTask().execute();
										
										break;
									}
										
									case 1:
									{
										backupApps = false;
										backupData = true;
										
										pDialog = ProgressDialog.show(AppsActivity.this, getString(R.string.please_wait), getString(R.string.backing_data));
										new backupAppsTask().execute();
										
										break;
									}
									
									case 2:
									{
										backupApps = true;
										backupData = true;
										
										pDialog = ProgressDialog.show(AppsActivity.this, getString(R.string.please_wait), getString(R.string.backing_apps_data));
										new backupAppsTask().execute();
										
										break;
									}								
								}
								dialog.dismiss();
							}
						});
					
					final AlertDialog dialog = builder.create();
					dialog.show();				
				}
			});
		
		restoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View paramView)
				{										
					final String [] restoreType = {"Apps", "Data", "Apps+data"};			
							
					AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
					builder.setTitle(R.string.restore);		
					
					builder.setItems(restoreType, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int position) 
							{								
								switch (position)
								{
									case 0:
									{
										restoreApps = true;
										restoreData = false;
										
										pDialog = ProgressDialog.show(AppsActivity.this, getString(R.string.please_wait), getString(R.string.restoring_apps));
										new restoreAppsTask().execute();
										
										break;
									}
										
									case 1:
									{
										restoreApps = false;
										restoreData = true;
										
										pDialog = ProgressDialog.show(AppsActivity.this, getString(R.string.please_wait), getString(R.string.restoring_data));
										new restoreAppsTask().execute();
										
										break;
									}

									case 2:
									{
										restoreApps = true;
										restoreData = true;
										
										pDialog = ProgressDialog.show(AppsActivity.this, getString(R.string.please_wait), getString(R.string.restoring_apps_data));
										new restoreAppsTask().execute();
										
										break;
									}
								}
								
								dialog.dismiss();
							}
						});
					
					// Built now but shown only after a folder is picked, so restoreName is set
					// before any restore task starts.
					final AlertDialog typeDialog = builder.create();
					
					String PathSDCard = Environment.getExternalStorageDirectory().toString();
					String sdcRoot = "/SystemControl/apps_backups";
					
					File appBackups = new File(PathSDCard + sdcRoot);
					// Entries are the backup folder names, in no order File.list guarantees.
					final String presets[] = appBackups.list();
					
					builder = new AlertDialog.Builder(AppsActivity.this);
					builder.setTitle(R.string.restore);		
					
					builder.setItems(presets, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int position) 
							{
								restoreName = presets[position];
								typeDialog.show();	
								
								dialog.dismiss();
							}
						});
					
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		
		manageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View paramView)
				{									
					final String [] deleteType = {getString(R.string.delete)};			
							
					AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
					builder.setTitle(R.string.backup_manage);		
					
					builder.setItems(deleteType, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int position) 
							{
								switch (position)
								{
									case 0:
									{
										String PathSDCard = Environment.getExternalStorageDirectory().toString();
										// deleteName was set by the folder list handler before
										// this dialog was shown.
										String sdcRoot = "/SystemControl/apps_backups/" + deleteName;
										
										File deleteFile = new File (PathSDCard + sdcRoot);
										// Deletion goes through the Java file API, without a root
										// shell.
										deleteBackup(deleteFile);
										
										Toast.makeText(AppsActivity.this, R.string.backup_deleted, Toast.LENGTH_SHORT).show();
										
										break;
									}
								}
								
								dialog.dismiss();
							}
						});
					
					final AlertDialog deleteTypeDialog = builder.create();
					
					String PathSDCard = Environment.getExternalStorageDirectory().toString();
					String sdcRoot = "/SystemControl/apps_backups";
					
					File appBackups = new File(PathSDCard + sdcRoot);
					final String presets[] = appBackups.list();
					
					builder = new AlertDialog.Builder(AppsActivity.this);
					builder.setTitle(R.string.backup_manage);		
					
					builder.setItems(presets, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int position) 
							{
								deleteName = presets[position];
								deleteTypeDialog.show();
								
								dialog.dismiss();
							}
						});
					
					final AlertDialog dialog = builder.create();
					dialog.show();					
				}
			});
	}
	
	/**
	 * Replaces both static lists with the caller's and sorts the names case-insensitively in
	 * place; for example "beta", "Alpha" becomes "Alpha", "beta".
	 */
	public static void getAppsArray(ArrayList<String> nameArray, ArrayList<String> pckgArray)
	{		
		appsNameArray = nameArray;
		appsPckgArray = pckgArray;
		
		Collections.sort(appsNameArray, new Comparator<String>() 
			{
				public int compare(String x, String y)
				{
					return x.compareToIgnoreCase(y);
				}
			});
	}
	
	/**
	 * Rebuilds both lists in place from the package manager, skipping apps flagged as system apps
	 * and the app with the fixed label below.
	 */
	protected void getAppsInstalled()
	{	
		appsNameArray.clear();
		appsPckgArray.clear();
		
		List<ApplicationInfo> appsList = getPackageManager().getInstalledApplications(0);

		for (ApplicationInfo app : appsList) 
		{
			// Bit test on the flags, so updated system apps, which keep FLAG_SYSTEM, are left out
			// too.
			if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
			{
				if (!app.loadLabel(getPackageManager()).toString().equals("System Control Pro"))
				{
					appsNameArray.add(app.loadLabel(getPackageManager()).toString());
					appsPckgArray.add(app.packageName);
				}
			}
		}	
		
		Collections.sort(appsNameArray, new Comparator<String>() 
			{
				public int compare(String x, String y)
				{
					return x.compareToIgnoreCase(y);
				}
			});
	}	
	
	// Wraps a value in single quotes so the root shell treats it as one literal argument
	private static String shellQuote(String value)
	{
		// Ends the quote, adds an escaped quote and reopens it; for example a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
		
	/**
	 * Copies the APK at appFinal to a fixed name in the backup's apps folder and renames it to the
	 * package name. The three commands share one su session so the cd applies to the mv.
	 * shellFailed is set only when the shell cannot be started or written to, not when a command
	 * inside it fails.
	 */
	protected void backupApps(String appFinal, String pckgName)
	{	
		Process p;

		try 
		{
			// A separate su process is started for every app, one after another.
			p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			dOS.writeBytes("cp " + appFinal + " " + Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + backupName +"/apps/pkg.apk\n");
			dOS.writeBytes("cd " + Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + backupName +"/apps\n");
			dOS.writeBytes("mv pkg.apk " + pckgName + ".apk\n");
			// Ends the shell; without it waitFor would block with the shell waiting for more
			// input.
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}						
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}
	}
	
	/**
	 * Copies /data/data/<package> recursively into the backup's data folder, giving one subfolder
	 * per package there.
	 */
	protected void backupData(String dataFinal)
	{
		Process p;
		
		try 
		{
			p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			dOS.writeBytes("cp -R /data/data/" + dataFinal + " " + Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + backupName +"/data\n");
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}						
			p.destroy();
		}
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}	
	}
	
	/**
	 * Lists the chosen backup's apps folder through the root shell and stores each output line, a
	 * file name such as com.example.app.apk, in allAppsToRestore. The list is cleared first so a
	 * second restore does not reuse old entries.
	 */
	protected void getAppsInDirRestore()
	{
		Process p;
		allAppsToRestore.clear();

		try 
		{
			p = Runtime.getRuntime().exec("su");	
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			// With its output going to a pipe, ls prints one name per line, which is what the line
			// reader below expects.
			dOS.writeBytes("ls " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + restoreName +"/apps") + "\n");	
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}
			
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));				
	        String line = null;
	        
	        while ((line = bf.readLine()) != null)
	        {      
	        	allAppsToRestore.add(line);
	        }					
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}
	}
	
	/**
	 * Collects the package folder names in the chosen backup's data folder into allDataToRestore.
	 */
	protected void getDataInDirRestore()
	{		
		Process p;
		allDataToRestore.clear();

		try 
		{
			p = Runtime.getRuntime().exec("su");	
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			// The cd makes ls print bare names rather than full paths.
			dOS.writeBytes("cd " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + restoreName +"/data") + "\n");
			dOS.writeBytes("ls -d */\n");
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}
			
			BufferedReader bf = new BufferedReader(new InputStreamReader(p.getInputStream()));				
	        String line = null;
	        
	        while ((line = bf.readLine()) != null)
	        {      
	        	allDataToRestore.add(line);
	        }					
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}
	}
	
	/**
	 * Installs one APK from the backup's apps folder; the cd lets the bare file name from the
	 * listing resolve. pm install -r replaces an app that is already installed.
	 */
	protected void restoreApps(String appFinal)
	{		
		Process p;

		try 
		{
			p = Runtime.getRuntime().exec("su");	
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			dOS.writeBytes("cd " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + restoreName +"/apps") + "\n");
			dOS.writeBytes("pm install -r " + shellQuote(appFinal) + "\n");				
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}							
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}		
	}
	
	/**
	 * Copies one saved data folder back under /data/data, then hands the copy to the owning app's
	 * user id.
	 */
	protected void restoreData(String dataFinal)
	{		
		Process p;
		
		try 
		{
			p = Runtime.getRuntime().exec("su");	
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			dOS.writeBytes("cd " + shellQuote(Environment.getExternalStorageDirectory().toString() + "/SystemControl/apps_backups/" + restoreName +"/data") + "\n");
			dOS.writeBytes("cp -R " + shellQuote(dataFinal) + " /data/data/\n");	
			// The copies are root's until they are handed to the app's own user
			for (ApplicationInfo app : getPackageManager().getInstalledApplications(0))
			{
				// The entry carries the trailing slash from ls -d, so the package name gets one
				// appended: com.example.app plus "/" equals com.example.app/. An entry with no
				// installed package gets no chown.
				if ((app.packageName + "/").equals(dataFinal))
				{
					// The app's uid is used as both owner and group.
					dOS.writeBytes("chown -R " + app.uid + ":" + app.uid + " " + shellQuote("/data/data/" + dataFinal) + "\n");
				}
			}
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}							
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}		
	}
	
	/**
	 * Deletes depth-first: files and subfolders first, then the folder itself, because File.delete
	 * does not remove a non-empty directory. Only the outer delete's result is returned; failures
	 * inside are ignored.
	 */
	protected boolean deleteBackup(File path) 
	{  
		File[] files = path.listFiles();

		for (int i=0; i<files.length; i++)
	    {
			if (files[i].isDirectory())
	       	{
				deleteBackup(files[i]);
	       	}
	       	
			else
	       	{
				files[i].delete();
	       	}
	    }
	    
	    return(path.delete());
	}
	
	/**
	 * Runs pm uninstall for the package through the root shell; the caller refreshes the list
	 * afterwards.
	 */
	protected void uninstallApp(String appFinal)
	{
		Process p;

		try 
		{
			p = Runtime.getRuntime().exec("su");	
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			dOS.writeBytes("pm uninstall " + appFinal + "\n");					
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}							
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}			
	}
	
	/**
	 * Runs pm clear for the package through the root shell, wiping its stored data.
	 */
	protected void clearData(String appFinal)
	{
		Process p;

		try 
		{
			p = Runtime.getRuntime().exec("su");
			DataOutputStream dOS = new DataOutputStream(p.getOutputStream());
			
			dOS.writeBytes("pm clear " + appFinal + "\n");	
			dOS.writeBytes("exit\n");
			dOS.flush();
			
			try 
			{
				p.waitFor();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();				
			}								
			p.destroy();
		} 
		catch (IOException e1) 
		{
			e1.printStackTrace();			
			shellFailed = true;
		}	
	}
	
	/**
	 * Background backup of all non-system apps, APKs and/or data depending on the flags set before
	 * execute.
	 */
	private class backupAppsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... unused) 
		{				
			// Reset here so the result dialog reports only failures from this run.
			shellFailed = false;
			String PathSDCard = Environment.getExternalStorageDirectory().toString();
			String sdcRoot0 = "/SystemControl/apps_backups/" + backupName;
			String sdcRoot1 = "/SystemControl/apps_backups/" + backupName + "/apps";
			String sdcRoot2 = "/SystemControl/apps_backups/" + backupName + "/data";
			
			File appBackupsDir = new File(PathSDCard + sdcRoot0);
			File appBackupsDir1 = new File(PathSDCard + sdcRoot1);
			File appBackupsDir2 = new File(PathSDCard + sdcRoot2);
			
			// The parent is created before its subfolders because mkdir does not create missing
			// parents.
			appBackupsDir.mkdir();
			appBackupsDir1.mkdir();
			appBackupsDir2.mkdir();
			
			// One snapshot serves both passes, so APKs and data come from the same set of apps.
			List<ApplicationInfo> appsList = getPackageManager().getInstalledApplications(0);
			
			if (backupApps)
			{
				for (ApplicationInfo app : appsList) 
				{
					if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
					{
						if (!app.loadLabel(getPackageManager()).toString().equals("System Control Pro"))
						{
			        		backupApps(app.sourceDir, app.packageName);	
						}
					}
				}
			}
			
			if (backupData)
			{
				for (ApplicationInfo app : appsList) 
				{
					if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM)
					{
						if (!app.loadLabel(getPackageManager()).toString().equals("System Control Pro"))
						{
							backupData(app.packageName);
						}
					}
				}
			}
			
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void unused)
		{			
			// onPostExecute runs on the UI thread, so the dialogs can be touched here.
			pDialog.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
		    builder.setTitle(shellFailed ? "Backup failed" : getString(R.string.backed_up_successfully));
			// Shows the current label list rather than a record of what was copied.
			builder.setMessage(String.valueOf(appsNameArray));
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		    	{					
						@Override
						public void onClick(DialogInterface dialog, int position) 
						{							
							dialog.dismiss();
						}
				});
			
			AlertDialog dialog = builder.create();
			dialog.show();										
		}	
	}
	
	/**
	 * Background restore; APKs are installed before data is copied, so the data pass can look up
	 * the uid of freshly installed packages for its chown.
	 */
	private class restoreAppsTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... unused) 
		{			
			shellFailed = false;
			if (restoreApps)
			{
				// The folder is read again on every run, because restoreName may differ between
				// runs.
				getAppsInDirRestore();
				for (int i = 0; i < allAppsToRestore.size(); i++)
				{   	
					restoreApps(allAppsToRestore.get(i));
				}
			}
				
			if (restoreData)
			{
				getDataInDirRestore();				
				for (int i = 0; i < allDataToRestore.size(); i++)
				{
					restoreData(allDataToRestore.get(i));
				}
			}
			
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void unused)
		{			
			pDialog.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(AppsActivity.this);
		    builder.setTitle(shellFailed ? "Restore failed" : getString(R.string.restored_successfully));
			// Same fixed message whether the restore succeeded or failed; only the title changes.
			builder.setMessage(R.string.restore_msg);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		    	{					
						@Override
						public void onClick(DialogInterface dialog, int position) 
						{								
							dialog.dismiss();
						}
				});
			
			AlertDialog dialog = builder.create();
			dialog.show();										
		}	
	}
}
