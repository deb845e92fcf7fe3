// Stand-in for the licence library's callback interface: only the members this app calls.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	// The reasons a check can fail; this stand-in never reports one.
	public enum ApplicationErrorCode {
	}
}
