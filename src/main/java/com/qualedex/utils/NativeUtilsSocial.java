/*
 * Tells whether the Facebook app is installed, and carries a flag the native side sets when it
 * hands over to that app.
 */
package com.qualedex.utils;

import android.content.pm.PackageManager;

public class NativeUtilsSocial
{
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	// Set by the native side when it hands over to the Facebook app; BaseMainActivity.onPause
	// reads and clears it.
	public static boolean facebookAppStarted = false;

	public static boolean facebookAppExist()
	{
		try {
			// This needs a created UtilActivity, because getContext returns null until its
			// onCreate has run.
			UtilActivity.getContext().getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
