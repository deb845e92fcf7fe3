/*
 * Launches whichever activity the manifest marks as this package's launcher. It prints the title,
 * whether each top-level button is shown, and any alert dialog left open. It reports rather than
 * checks, asserting only that the launcher lookup succeeds.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does, under Robolectric with the device stand-in, and prints what
 * its first screen shows.
 */
public class Start extends DeviceTest {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Gives null when no activity of this package accepts the launcher intent, which the next
		// line turns into a failure.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertNotNull(info);
		// Loads the resolved class by name and builds it with the same intent, so it starts as a
		// launcher would start it; asSubclass throws if the name is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();

		System.out.println("Started " + info.activityInfo.name);
		System.out.println("Title: " + ((TextView) activity.findViewById(R.id.text_title)).getText());
		int[] buttons = { R.id.btn_title_about, R.id.btn_title_reboot, R.id.btn_title_tools, R.id.btn_cpu, R.id.btn_mem,
				R.id.btn_sd, R.id.btn_vm, R.id.btn_gps, R.id.btn_apps, R.id.btn_build, R.id.btn_info };
		for (int id : buttons) {
			View button = activity.findViewById(id);
			// isShown is true only when the view and all its ancestors are visible; an id missing
			// from the layout gives null here and fails the run.
			System.out.println("Button " + activity.getResources().getResourceEntryName(id) + (button.isShown() ? " shown" : " hidden"));
		}
		// The latest alert dialog may already be dismissed, or none may exist, so it is printed
		// only while showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog on top: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
	}
}
