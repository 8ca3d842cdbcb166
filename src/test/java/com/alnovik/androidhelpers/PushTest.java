/*
 * Exercises the push-notification, launcher, licensing and Play-services helpers under
 * Robolectric, with a Unity player activity in place. push replays a push the way it arrives: a
 * package-scoped receive broadcast, a main-looper drain so the receiver can start its service, a
 * check that the started service is GcmIntentService, then a synchronous run of that service.
 * Tests then inspect what was shown, scheduled or logged through helpers imported statically from
 * BridgeTest. Launcher taps are read back from the "Notifications" preferences, and the licence
 * results are read through the static ExpansionBridge getters.
 */
package com.alnovik.androidhelpers;

import static com.alnovik.androidhelpers.BridgeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import com.google.android.vending.licensing.*;
import com.unity3d.player.*;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh activity. app and taps
     * are initialised from activity, so they must stay below it.
     */
    final Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    final Application app = activity.getApplication();
    final SharedPreferences taps = app.getSharedPreferences("Notifications", 0);

    /** A push as Play services delivers it: the broadcast, then the service it starts. */
    void push(String... keyValues) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // keyValues is read in pairs, so callers must pass an even count; an odd count makes the
        // last key read one past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) push.putExtra(keyValues[i], keyValues[i + 1]);
        app.sendBroadcast(push);
        // The broadcast is only delivered when the main looper runs, so without this idle
        // getNextStartedService would return null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), start.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread, so its effects are visible as
        // soon as push returns.
        Robolectric.buildIntentService(GcmIntentService.class, start).create().handleIntent();
    }

    void launch(int type) {
        Robolectric.buildActivity(LauncherActivity.class, new Intent(app, LauncherActivity.class).putExtra("type", type)).setup();
    }

    @Test
    public void messageNowAndItsTapOpenTheGame() {
        push("type", "msg", "rightnow", "true", "mes_id", "42", "title", "Cup", "content", "Double coins");
        assertEquals("Cup", title(shown(7)));
        // Feeds the intent that the shown notification opens back into LauncherActivity, as a tap
        // would.
        Robolectric.buildActivity(LauncherActivity.class, opens(shown(7))).setup();
        assertEquals(1, taps.getInt("NotifClick", 0));
        assertEquals("42", taps.getString("NotifID", null));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterMessageWaitsForTheLastPlayedTime() {
        push("type", "msg", "rightnow", "false", "title", "Unsaved", "content", "x");
        assertEquals("Unsaved", title(shown(7)));
        // No play time is saved yet, so the "later" push above was shown at once. Once hour and
        // minute are stored, the same kind of push is expected to be scheduled as an alarm
        // instead.
        Bridge.UpdateLastTimePlayed(activity);
        push("type", "msg", "rightnow", "false", "title", "Later", "content", "x");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        SharedPreferences played = app.getSharedPreferences("LastTimePlayed", 0);
        // Only the hour and minute of the alarm are compared with the stored play time; its date
        // is not checked.
        assertEquals(played.getInt(Bridge.LastTimeHourKeyName, -1), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(played.getInt(Bridge.LastTimeMinuteKeyName, -1), at.get(Calendar.MINUTE));
        fire();
        assertEquals("Later", title(shown(6)));
    }

    @Test
    public void messageTypes() {
        push("type", "link", "extra", "http://h/u", "title", "Update", "content", "v2");
        assertEquals("http://h/u", opens(shown(8)).getDataString());
        push("type", "friend", "title", "Sara", "content", "x");
        // friend and matchInvite pushes open LauncherActivity, carrying their own type codes under
        // the "type" extra.
        assertEquals(LauncherActivity.FRIEND_APPROVED, opens(shown(9)).getIntExtra("type", -1));
        push("type", "matchInvite", "title", "Invite", "content", "x");
        assertEquals(LauncherActivity.CHALLENGE_REQUEST, opens(shown(10)).getIntExtra("type", -1));
        push("type", "breakRecord", "title", "Record", "content", "x");
        assertEquals("Record", title(shown(10)));
        push("type", "challengeRefresh", "title", "Refresh");
        for (String t : new String[] {"Sara", "Invite", "Record", "Refresh"}) {
            // Each of the four in-game types is also forwarded to Unity under its title, and the
            // check goes through the Unity log tag.
            assertTrue(logged("Unity", "NotificationListenerObject.OnNotificationRecieved(" + t + ")"));
        }
        // shown(10) is read for both matchInvite and breakRecord, and three notifications are
        // expected, so challengeRefresh must add none.
        assertEquals(3, notifications().size());
        // A deleted-messages push that carries no "type" key is still expected to show a
        // notification titled "Deleted".
        push("message_type", "deleted_messages");
        assertEquals("Deleted", title(shown(5)));
    }

    @Test
    public void launcherRecordsTapsByTypeWithoutUnity() {
        launch(LauncherActivity.CHALLENGE_REQUEST);
        // While UnityPlayer.currentActivity is set, a tap is not counted. Counts appear only after
        // it is cleared.
        assertFalse(taps.contains("Challenge"));
        UnityPlayer.currentActivity = null;
        launch(LauncherActivity.FRIEND_APPROVED);
        launch(LauncherActivity.BREAK_RECORD);
        assertEquals(1, taps.getInt("Friend", 0));
        // "Challenge" was absent after the first launch and is 1 now, so the BREAK_RECORD tap is
        // counted under the "Challenge" key.
        assertEquals(1, taps.getInt("Challenge", 0));
    }

    @Test
    public void licenceIsRefusedWithoutExpansionFiles() {
        // With no expansion files to offer, the check is expected to finish as ready but not
        // valid, with no URL.
        ExpansionBridge.FetchURLs(activity, "KEY");
        assertTrue(ExpansionBridge.IsReady() && !ExpansionBridge.IsValid());
        assertNull(ExpansionBridge.GetExpansionURL());
    }

    @Test
    public void policyDecodesLicensedExtras() {
        MyPolicy policy = new MyPolicy();
        ResponseData data = new ResponseData();
        // FILE_URL1 is percent-encoded, and the getter is expected to return it decoded.
        data.extra = "FILE_NAME1=main.1.obb&FILE_URL1=http%3A%2F%2Fh%2Fm&FILE_SIZE1=42";
        policy.processServerResponse(Policy.LICENSED, data);
        assertTrue(policy.allowAccess() && ExpansionBridge.IsValid());
        assertEquals("main.1.obb", ExpansionBridge.GetExpansionName());
        assertEquals("http://h/m", ExpansionBridge.GetExpansionURL());
        // A value containing a raw space is expected to clear the URL rather than keep the earlier
        // one.
        data.extra = "FILE_URL1=a b";
        policy.processServerResponse(Policy.LICENSED, data);
        assertNull(ExpansionBridge.GetExpansionURL());
        // A NOT_LICENSED answer, even with null data, withdraws both access and validity.
        policy.processServerResponse(Policy.NOT_LICENSED, null);
        assertFalse(policy.allowAccess() || ExpansionBridge.IsValid());
    }

    @Test
    public void playServicesMissingShowsItsDialog() {
        assertFalse(GCMBridge.CheckGPService(activity));
        // The error dialog is posted rather than shown at once, so the looper must run before the
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void registrationAnswersAnIdOrAnError() {
        // The regex matches either an empty answer or one that starts with "Error:". With a sender
        // ID, the answer must be neither.
        assertFalse(GCMBridge.Register(activity, "1234").matches("|Error:.*"));
        assertTrue(GCMBridge.Register(activity, "").startsWith("Error:"));
    }
}
