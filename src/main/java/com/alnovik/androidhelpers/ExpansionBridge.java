/*
 * Runs a license check once and exposes its outcome through static fields that callers poll.
 * FetchURLs creates the callback and checker on its first call and reuses them after that.
 * MyPolicy.processServerResponse writes LicenseIsValid and the expansion name, URL and size, then
 * sets gotReplyFromServer. Callers wait for IsReady before reading IsValid and the getters.
 */
package com.alnovik.androidhelpers;

import android.content.Context;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public class ExpansionBridge {
	public static boolean LicenseIsValid = false;
	/**
	 * Also set by every callback outcome and never reset here, so once any reply has arrived
	 * IsReady stays true for later checks.
	 */
	public static boolean gotReplyFromServer = false;
	/**
	 * These three stay null unless a valid reply carries the matching extras.
	 */
	public static String ExpansionURL;
	public static String ExpansionName;
	public static String ExpansionSize;
	private static final String TAG = "Unity";
	private static LicenseChecker cheker = null;
	private static LicenseCheckerCallback mLicenseCheckerCallback;

	public static void FetchURLs(Context context, String publicKey) {
		if (cheker == null) {

			mLicenseCheckerCallback = new LicenseCheckerCallback() {

				public void dontAllow(int reason) {
					Log("Don't Allow");
					gotReplyFromServer = true;
				}

				public void applicationError(int reason) {
					Log("License Error");
					gotReplyFromServer = true;
				}

				public void allow(int reason) {
					Log("allow");
					gotReplyFromServer = true;
				}

			};

			Log("Initiating License Check");
			cheker = new LicenseChecker(context, new MyPolicy(), publicKey);
		}

		cheker.checkAccess(mLicenseCheckerCallback);
	}

	public static String GetExpansionURL() {
		return ExpansionURL;
	}

	public static String GetExpansionName() {
		return ExpansionName;
	}

	public static String GetExpansionSize() {
		return ExpansionSize;
	}

	public static boolean IsReady() {
		return gotReplyFromServer;
	}

	public static boolean IsValid() {
		return LicenseIsValid;
	}

	public static void CleanUp() {
		if (cheker != null)
			cheker.onDestroy();
	}

	private static void Log(String mes) {
		Log.w(TAG, mes);
	}
}
