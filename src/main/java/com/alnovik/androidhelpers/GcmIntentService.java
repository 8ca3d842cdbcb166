/*
 * Receives cloud messages, logs every extra, then acts on the message type: send errors and
 * deletions become notifications showing the raw extras, and normal messages are dispatched on
 * their "type" extra. A "msg" is shown now or deferred by an alarm to the last-played time of day,
 * and "link" opens the URI in "extra". Friend, matchInvite and breakRecord show a notification
 * that opens LauncherActivity with a type code and also call OnNotificationRecieved on the game
 * side, while challengeRefresh only makes that call. Notification IDs used are 5 for errors or
 * deletions, 6 deferred, 7 immediate msg, 8 link, 9 friend and 10 challenge.
 */
package com.alnovik.androidhelpers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;
import java.util.TimeZone;

public class GcmIntentService extends IntentService {
	/**
	 * Every deferred message uses this one request code, so with FLAG_UPDATE_CURRENT a newer
	 * schedule reuses the same PendingIntent with fresh extras, and AlarmManager.set replaces the
	 * earlier alarm: at most one deferred message is pending.
	 */
	private static final int PushNotificationRequestCode = 959094;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle appData = intent.getExtras();
		for (String key : appData.keySet()) {
			Object value = appData.get(key);
			Log.d("Unity", String.format("%s %s (%s)", key, value.toString(),
					value.getClass().getName()));
		}

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			Bridge.ShowNotification(this, "Error", appData.toString(), 5, null);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			Bridge.ShowNotification(this, "Deleted", appData.toString(), 5,
					null);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(messageType)) {

			// Normal messages must carry a "type" extra; it is dereferenced directly and compared
			// case-insensitively, and unknown values do nothing.
			String extra = intent.getStringExtra("type");

			if (extra.equalsIgnoreCase("msg")) {

				// "rightnow" must also be present; only "true", in any case, shows the
				// notification at once.
				boolean isNow = intent.getStringExtra("rightnow")
						.equalsIgnoreCase("true");

				Intent activityStarter = new Intent(this,
						LauncherActivity.class);
				activityStarter.putExtra("type",
						LauncherActivity.NOTIFICATION_CLICK);
				// The message ID travels as a string, and LauncherActivity saves it under NotifID
				// when the notification is tapped.
				activityStarter.putExtra("NotificationID",
						intent.getStringExtra("mes_id"));
				Bridge.Log("MessageID: " + intent.getStringExtra("mes_id"));
				ScheduleNotification(isNow, intent.getStringExtra("title"),
						intent.getStringExtra("content"), activityStarter);
			} else if (extra.equalsIgnoreCase("link")) {
				Intent activityStarter = new Intent(Intent.ACTION_VIEW);
				activityStarter.setData(Uri.parse(intent
						.getStringExtra("extra")));
				Bridge.ShowNotification(this, intent.getStringExtra("title"),
						intent.getStringExtra("content"), 8, activityStarter);
			} else if (extra.equalsIgnoreCase("friendrequest")
					|| extra.equalsIgnoreCase("friend")) {
				Intent activityStarter = new Intent(this,
						LauncherActivity.class);
				activityStarter.putExtra("type",
						LauncherActivity.FRIEND_APPROVED);
				Bridge.ShowNotification(this, intent.getStringExtra("title"),
						intent.getStringExtra("content"), 9,
						activityStarter);
				Bridge.Log("In Friend if");
				Bridge.CallUnityFunction("NotificationListenerObject",
						"OnNotificationRecieved", intent.getStringExtra("title"));
			} else if (extra.equalsIgnoreCase("matchInvite")) {
				Intent activityStarter = new Intent(this,
						LauncherActivity.class);
				activityStarter.putExtra("type",
						LauncherActivity.CHALLENGE_REQUEST);
				Bridge.ShowNotification(this, intent.getStringExtra("title"),
						intent.getStringExtra("content"), 10,
						activityStarter);
				Bridge.Log("In matchInvite if");
				Bridge.CallUnityFunction("NotificationListenerObject",
						"OnNotificationRecieved", intent.getStringExtra("title"));
			}else if(extra.equalsIgnoreCase("breakRecord")){
				// Uses the same launcher type and notification ID 10 as matchInvite, so a tap is
				// handled as a challenge request and this notification replaces a visible
				// matchInvite one.
				Intent activityStarter = new Intent(this,
						LauncherActivity.class);
				activityStarter.putExtra("type",
						LauncherActivity.CHALLENGE_REQUEST);
				Bridge.Log("In breakRecord if");
				Bridge.ShowNotification(this, intent.getStringExtra("title"),
						intent.getStringExtra("content"), 10,
						activityStarter);
				Bridge.CallUnityFunction("NotificationListenerObject",
						"OnNotificationRecieved", intent.getStringExtra("title"));
			}else if (extra.equalsIgnoreCase("challengeRefresh")){
				Bridge.CallUnityFunction("NotificationListenerObject",
						"OnNotificationRecieved", intent.getStringExtra("title"));
			}
		}
	}

	/**
	 * Shows the message immediately, or schedules it for the stored hour and minute of the last
	 * play.
	 */
	private void ScheduleNotification(boolean isNow, String title,
			String message, Intent intent) {
		Log.i("Unity", "Now: " + isNow);
		if (isNow) {
			Bridge.ShowNotification(this, title, message,
					7, intent);
			return;
		}

		SharedPreferences prefrences = getSharedPreferences(
				"LastTimePlayed", Context.MODE_PRIVATE);
		final int LastPlayedHour = prefrences.getInt(
				Bridge.LastTimeHourKeyName, -1);
		final int LastPlayedMinute = prefrences.getInt(
				Bridge.LastTimeMinuteKeyName, -1);

		Log.i("Unity", "LastPlayedHour: " + LastPlayedHour);
		Log.i("Unity", "LastPlayedMinute: " + LastPlayedMinute);

		// When both values are missing, no play time has been saved, so the recursive call shows
		// the message now.
		if (LastPlayedHour == -1 && LastPlayedMinute == -1) {
			ScheduleNotification(true, title, message, intent);
		} else {
			Calendar notificationTime = Calendar.getInstance();
			notificationTime.setTimeZone(TimeZone.getDefault());

			// A time of day that has passed today is tomorrow's.
			if (LastPlayedHour < notificationTime.get(Calendar.HOUR_OF_DAY)
					|| LastPlayedHour == notificationTime.get(Calendar.HOUR_OF_DAY)
					&& LastPlayedMinute <= notificationTime.get(Calendar.MINUTE))
				notificationTime.add(Calendar.DATE, 1);

			// Example: at 14:30 a stored 14:30 counts as passed and fires tomorrow at 14:30, while
			// a stored 15:05 fires today at 15:05.
			notificationTime.set(Calendar.HOUR_OF_DAY, LastPlayedHour);
			notificationTime.set(Calendar.MINUTE, LastPlayedMinute);
			// Milliseconds keep their current value.
			notificationTime.set(Calendar.SECOND, 0);

			// The alarm broadcast to AlarmReceiver carries the title, the content, notification ID
			// 6 and the launcher intent nested under "Intent".
			Intent BroadcastIntent = new Intent(this, AlarmReceiver.class);
			BroadcastIntent.putExtra("title", title);
			BroadcastIntent.putExtra("content", message);
			BroadcastIntent.putExtra("NotificationId", 6);
			BroadcastIntent.putExtra("Intent", intent);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
					PushNotificationRequestCode, BroadcastIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP,
					notificationTime.getTimeInMillis(), pendingIntent);
			
		}
	}
}
