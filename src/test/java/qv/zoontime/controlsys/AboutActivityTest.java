/*
 * Opens the About screen through the main screen's title button, using the intent the main
 * activity recorded as started. It then checks the version label, the copying of the bug address
 * to the clipboard with its toast, and the close button.
 */
package qv.zoontime.controlsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AboutActivityTest extends DeviceTest {

	@Test
	public void showsTheVersionCopiesTheBugsAddressAndCloses() {
		MainActivity main = MainActivityTest.start();
		main.findViewById(R.id.btn_title_about).performClick();
		// Building from the recorded intent keeps any extras the main screen put on it.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());

		about.findViewById(R.id.text_bugs).performClick();
		ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("bugs@mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(about.getString(R.string.email_copied), ShadowToast.getTextOfLatestToast());

		about.findViewById(R.id.btn_about).performClick();
		assertTrue(about.isFinishing());
	}
}
