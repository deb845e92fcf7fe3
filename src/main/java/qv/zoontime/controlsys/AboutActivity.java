/*
 * Shows an about screen: it inflates the about layout, applies one font loaded from assets to the
 * close button and every text view, fills in the app's version, makes four text views' links
 * clickable, copies a bug-report address to the clipboard when that text is tapped, and closes
 * when the button is pressed. All of this is set up once in onCreate.
 */
package qv.zoontime.controlsys;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity {
	private TextView 	text1, text2, text3, textPlay, textBugs, textVersion, textWeb, textXda, textTwitterGoogleplus;
	private Button 		closeButton;
	private Typeface 	tFace;
	String 				versionName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		// On lookup failure the stack trace is printed and setup continues with versionName left
		// null.
		try {
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A single Typeface instance is shared by all views below.
		tFace = Typeface.createFromAsset(getAssets(), "fonts/Consolas.ttf");
		closeButton = (Button) findViewById(R.id.btn_about);
		text1 = 			(TextView) findViewById(R.id.textView1_about);
		text2 = 			(TextView) findViewById(R.id.textView2_about);
		text3 = 			(TextView) findViewById(R.id.textView3_about);
		textPlay = 			(TextView) findViewById(R.id.text_play);
		textXda =			(TextView)findViewById(R.id.text_xda);
		textTwitterGoogleplus= 		(TextView)findViewById(R.id.text_twitter_googleplus);
		textBugs = 			(TextView) findViewById(R.id.text_bugs);
		textVersion = 		(TextView) findViewById(R.id.text_version);
		textWeb = 			(TextView) findViewById(R.id.text_web);

		// These calls rely on setContentView having run first, since findViewById searches the
		// inflated layout.
		closeButton.setTypeface(tFace);
		text1.setTypeface(tFace);
		text2.setTypeface(tFace);
		text3.setTypeface(tFace);
		textPlay.setTypeface(tFace);
		textXda.setTypeface(tFace);
		textTwitterGoogleplus.setTypeface(tFace);
		textBugs.setTypeface(tFace);
		textVersion.setTypeface(tFace);
		textWeb.setTypeface(tFace);
		textVersion.setText(getString(R.string.ver) + " " + versionName);
		
		// Without a LinkMovementMethod, link spans in these texts display but do not respond to
		// taps.
		textPlay.setMovementMethod(LinkMovementMethod.getInstance());
		textXda.setMovementMethod(LinkMovementMethod.getInstance());
		textTwitterGoogleplus.setMovementMethod(LinkMovementMethod.getInstance());
		textWeb.setMovementMethod(LinkMovementMethod.getInstance());

		textBugs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the older android.text.ClipboardManager, which only offers plain-text
				// setText.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
				clipboard.setText("bugs@mail.example");
				Toast.makeText(AboutActivity.this, getString(R.string.email_copied),  Toast.LENGTH_LONG).show();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends this activity, returning to whatever started it.
				finish();
			}
		});
	}
}
