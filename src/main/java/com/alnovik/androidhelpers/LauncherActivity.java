/*
 * Opens from a tapped notification and uses its int "type" extra to record in the "Notifications"
 * preferences what was tapped. It then starts the package's launch activity so the game can read
 * those flags.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LauncherActivity extends Activity {

	public static final int NOTIFICATION_CLICK = 0;
	public static final int FRIEND_REQUEST = 1;
	public static final int FRIEND_APPROVED = 2;
	public static final int DAILY_CLICKED = 3;
	public static final int CHALLENGE_REQUEST = 4;
	public static final int BREAK_RECORD = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent startingIntent = getIntent();

		// A missing extra defaults to 0, which is handled as NOTIFICATION_CLICK.
		int type = startingIntent.getIntExtra("type", 0);

		Bridge.Log("type: " + type);

		switch (type) {
		case NOTIFICATION_CLICK:
			Bridge.PutIntPrefrences(LauncherActivity.this,
					"Notifications", "NotifClick", 1);
			
			Bridge.PutStringPrefrences(LauncherActivity.this,
					"Notifications", "NotifID", startingIntent.getStringExtra("NotificationID"));
			
			
			Bridge.Log("Recived MesID: " +startingIntent.getStringExtra("NotificationID"));
			
			break;
		case FRIEND_REQUEST:
		case FRIEND_APPROVED:
			// Only flagged when the game is not running, since GcmIntentService already called
			// into a running game when the notification arrived.
			if (!Bridge.IsUnityRunning()) {
				Bridge.PutIntPrefrences(LauncherActivity.this,
						"Notifications", "Friend", 1);
			}
			break;
		case DAILY_CLICKED:
			break;
		// Shares the Challenge flag with CHALLENGE_REQUEST.
		case BREAK_RECORD:
			if (!Bridge.IsUnityRunning()) {
				Bridge.PutIntPrefrences(LauncherActivity.this,
						"Notifications", "Challenge", 1);
			}
			break;
		case CHALLENGE_REQUEST:
			if (!Bridge.IsUnityRunning()) {
				Bridge.PutIntPrefrences(LauncherActivity.this,
						"Notifications", "Challenge", 1);
			}
			break;
		default:
			break;
		}

		PackageManager pm = getPackageManager();
		// Builds the default launcher intent for this package, so the app opens at its usual entry
		// point after the flags are written.
		Intent intent = pm.getLaunchIntentForPackage(getPackageName());
		startActivity(intent);
	}
}
