/*
 * License policy that remembers the last response code. When a reply counts as valid, it copies
 * the expansion file name, URL and size from the reply's extras into ExpansionBridge's static
 * fields, then marks the reply received.
 */
package com.alnovik.androidhelpers;

import android.util.Log;

import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class MyPolicy implements Policy {

	private final String TAG = "Unity";
	/**
	 * Starts at a value other than 0x100, so allowAccess returns false until a reply arrives.
	 */
	private int LastResponse = 0x123; //291

	public MyPolicy() {
		LastResponse = 0x123;
	}

	public void processServerResponse(int response, ResponseData rawData) {
		Log.i(TAG, "Got Reply From Google Play Licensing...");
		ExpansionBridge.LicenseIsValid = response == 0x100; //256
		LastResponse = response;
		// On an invalid reply or missing data, the expansion fields keep whatever they held
		// before.
		if (ExpansionBridge.LicenseIsValid && rawData != null) {
			Map<String, String> extras = decodeExtras(rawData.extra);
			ExpansionBridge.ExpansionName = extras.get("FILE_NAME1");
			ExpansionBridge.ExpansionURL = extras.get("FILE_URL1");
			ExpansionBridge.ExpansionSize = extras.get("FILE_SIZE1");
		}
		ExpansionBridge.gotReplyFromServer = true;
	}

	public boolean allowAccess() {
		return (LastResponse == 0x100); //256
	}

	private Map<String, String> decodeExtras(String extras) {
		Map<String, String> results = new HashMap<String, String>();
		try {
			// The "?" prefix turns the extras into a URI query that URLEncodedUtils splits into
			// pairs; for example "FILE_NAME1=a&FILE_SIZE1=5" yields two entries. A repeated name
			// keeps its last value, and a syntax error yields an empty map, so the looked-up
			// fields become null.
			URI rawExtras = new URI("?" + extras);
			List<NameValuePair> extraList = URLEncodedUtils.parse(rawExtras,
					"UTF-8");
			for (NameValuePair item : extraList) {
				String name = item.getName();
				String value = item.getValue();
				results.put(name, value);
			}
		} catch (URISyntaxException e) {
			Log.w(TAG, "Invalid syntax error while decoding extras data from server.");
		}
		return results;
	}
}
