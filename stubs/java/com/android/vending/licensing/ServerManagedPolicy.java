// Stand-in for the licence library's policy: it holds no licence, so nothing is ever allowed.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	/**
	 * Ignores both arguments, whereas the library's policy keeps its stored state through them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
