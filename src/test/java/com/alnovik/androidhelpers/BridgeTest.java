/*
 * Tests Bridge's static helpers on a Robolectric UnityPlayerActivity and reads each effect back
 * from the framework's shadows. These cover the latest toast, vibrator milliseconds, posted
 * notifications and their content intents, scheduled alarms, started activities and dialogs.
 * Messages meant for Unity are read from the log tag "Unity". The static helpers here are shared
 * with DownloadTest through a static import.
 */
package com.alnovik.androidhelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import com.alnovik.knattar.R;
import com.unity3d.player.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity.
     */
    final Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    final ShadowApplication app = shadowOf(activity.getApplication());

    static boolean logged(String tag, String line) {
        // Matches the whole message: "Obj.Fn(x)" does not match "Obj.Fn(xy)".
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(line));
    }

    static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    static Notification shown(int id) {
        return notifications().getNotification(id);
    }

    static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    static Intent opens(Notification n) {
        // The intent saved in the content PendingIntent, which is what tapping the notification
        // opens.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    static void fire() {
        // Fires only the earliest scheduled alarm, then idles the main looper so that work posted
        // there runs before the asserts.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    long vibrated() {
        return shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds();
    }

    @Test
    public void toastAndVibration() {
        Bridge.Toast(activity, "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        Bridge.Viberate(activity);
        assertEquals(250, vibrated());
    }

    @Test
    public void notificationNowHasIconsAndOpensTheLauncher() {
        Bridge.ShowNotification(activity, "New car", "Falcon", 3, null);
        Notification n = shown(3);
        assertEquals("New car", title(n));
        // The small icon is the app's notification_icon drawable. With null as the last argument a
        // large icon is still set, and a tap opens UnityPlayerActivity.
        assertEquals(R.drawable.notification_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertEquals(UnityPlayerActivity.class.getName(), opens(n).getComponent().getClassName());
    }

    @Test
    public void silentRingerSkipsTheVibration() {
        // With the ringer silent, IsSilent is true and the notification is posted without
        // vibrating.
        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(Bridge.IsSilent(activity));
        Bridge.ShowNotification(activity, "T", "x", 4, null);
        assertEquals(0, vibrated());
    }

    @Test
    public void dailyReminderFiresTomorrowTaggedAndLogged() {
        Bridge.StartAlarm(activity, "Daily race", "New track");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // The first fire is about a day ahead and then repeats daily; the minute of slack covers
        // the time passed since StartAlarm.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
        fire();
        // The reminder appears with id 0, its intent carries NotifTag "DailyReminder", and it is
        // logged under the tag "Answers".
        assertEquals("DailyReminder", opens(shown(0)).getStringExtra("NotifTag"));
        assertTrue(logged("Answers", "NotificationShown{tag=DailyReminder}"));
    }

    @Test
    public void delayedNotificationCancelledOrUntitledNotShown() {
        Bridge.ShowNotificationDelayed(activity, "Fuel full", "Race", "Fuel", 12, 5000);
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 4000);
        // Title and text differ from the scheduled ones, yet the alarm is removed, so cancelling
        // is keyed on id 12.
        Bridge.CancelDelaydNotif(activity, "other", "text", 12);
        assertNull(alarms().peekNextScheduledAlarm());
        // An empty title with no delay: the alarm fires but no notification 14 appears.
        Bridge.ShowNotificationDelayed(activity, "", "no title", "Fuel", 14, 0);
        fire();
        assertNull(shown(14));
    }

    @Test
    public void appFacts() {
        assertTrue(Bridge.appInstalledOrNot(activity, "com.alnovik.knattar"));
        assertFalse(Bridge.appInstalledOrNot(activity, "com.example.none"));
        // GetCertificate gives the signing signature as lowercase hex, two digits a byte with the
        // leading zero kept: bytes 1 and 0xab give "01ab".
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.alnovik.knattar").signatures =
                new Signature[] {new Signature(new byte[] {1, (byte) 0xab})};
        assertEquals("01ab", Bridge.GetCertificate(activity));
        assertEquals(1, Bridge.GetVersionCode(activity));
        assertTrue(Bridge.IsInternetAvailable(activity));
    }

    @Test
    public void preferencesReadBackAndMissingKeys() {
        Bridge.PutIntPrefrences(activity, "Game", "coins", 250);
        Bridge.PutStringPrefrences(activity, "Game", "car", "Falcon");
        assertEquals(250, Bridge.ReadIntPrefrences(activity, "Game", "coins"));
        assertEquals("Falcon", Bridge.ReadStringPrefrences(activity, "Game", "car"));
        // A missing int reads as 0 and a missing string as null.
        assertEquals(0, Bridge.ReadIntPrefrences(activity, "Game", "gems"));
        assertNull(Bridge.ReadStringPrefrences(activity, "Game", "track"));
    }

    @Test
    public void shareImageOpensTheChooser() {
        Bridge.ShareImage(activity, "/sdcard/shot.png", "Best lap");
        // ShareImage starts a chooser; the send intent rides in EXTRA_INTENT, with the path turned
        // into a file: Uri.
        Intent send = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///sdcard/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Best lap", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unityCallsAreDroppedWithoutUnity() {
        Bridge.CallUnityFunction("Obj", "Fn", "x");
        assertTrue(logged("Unity", "Obj.Fn(x)"));
        // With no current activity the call is dropped and nothing is logged.
        UnityPlayer.currentActivity = null;
        Bridge.CallUnityFunction("Obj", "Gone", "y");
        assertFalse(logged("Unity", "Obj.Gone(y)"));
    }

    @Test
    public void implicitIntentExtrasAndTheirSyntaxError() {
        // The extras are read as a URL query and percent-decoded: "a=1&b=x%20y" gives a = "1" and
        // b = "x y".
        Bridge.ImplicitIntent(activity, "http://h/x", Intent.ACTION_VIEW, "a=1&b=x%20y");
        Intent started = app.getNextStartedActivity();
        assertEquals("1", started.getStringExtra("a"));
        assertEquals("x y", started.getStringExtra("b"));
        // A raw space is a syntax error in that query: the activity still starts, but with no
        // extras at all.
        Bridge.ImplicitIntent(activity, "http://h/x", Intent.ACTION_VIEW, "a=1&b=x y");
        started = app.getNextStartedActivity();
        assertNull(started.getExtras());
        // The package given pins the intent to that app.
        Bridge.ImplicitIntentByPackageName(activity, "market://details?id=a", Intent.ACTION_VIEW, "com.store");
        assertEquals("com.store", app.getNextStartedActivity().getPackage());
    }

    @Test
    public void permissionPromptThenDialogToSettings() {
        String perm = "android.permission.ACCESS_FINE_LOCATION";
        assertFalse(Bridge.HavePermission(activity, perm));
        // The permission is not yet granted, so the request shows the system prompt once the
        // looper idles; granting it answers PermissionAgent.OnPermission(true).
        Bridge.RequestPermission(activity, perm, "Location", "Races near you", "OnPermission");
        shadowOf(Looper.getMainLooper()).idle();
        Intent prompt = app.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[] {perm}).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(logged("Unity", "PermissionAgent.OnPermission(true)"));
        // When a rationale should be shown, OnPermission(false) is sent at once and a dialog with
        // the given message is posted; its positive button opens the settings page for the app's
        // package.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(perm, true);
        Bridge.RequestPermission(activity, perm, "Location", "Races near you", "OnPermission");
        assertTrue(logged("Unity", "PermissionAgent.OnPermission(false)"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Races near you", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("package:com.alnovik.knattar", app.getNextStartedActivity().getDataString());
    }
}
