// Stand-in for the licence library's checker and the licence server behind it: the server cannot be
// reached from here, so every check is refused (dontAllow), answered on the main thread as the real
// checker answers through its handler.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores all three arguments, whereas the library's checker keeps the policy and decodes the
	 * key.
	 */
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}

	// Drops an answer that has not been delivered yet.
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
