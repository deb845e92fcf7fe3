// Stand-in for the licence library's obfuscator: nothing is stored, so it keeps nothing.
package com.android.vending.licensing;

public class AESObfuscator {

	public AESObfuscator(byte[] salt, String packageName, String deviceId) {
	}
}
