/*
 * Checks for Play services and registers the device for cloud messaging. CheckGPService returns
 * true only on success and shows a resolution dialog for recoverable errors. Register returns the
 * registration ID, or on any exception the text "Error:" plus the exception message, so callers
 * detect failure by that prefix.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GCMBridge {

	public static boolean CheckGPService(Activity activity) {

		final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.e("Unity", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public static String Register(Context context, String senderid) {
		String regid = "";
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging
					.getInstance(context);
			regid = gcm.register(senderid);
		} catch (Exception ex) {
			return "Error:" + ex.getMessage();
		}
		return regid;
	}
}
