/* Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served as a jar). */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	/** A plain dialog that names the error code. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Offers only an OK button, whereas the library's dialog offers a way to fix the error.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services: " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
