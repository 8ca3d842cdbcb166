// The start: stands in for the Unity host that loads these plug-ins (the engine is not rebuilt).
// Under Robolectric it boots the app from its manifest's launcher, reads Unity calls one a line from
// the file that -Dcalls= names and makes each as Unity's AndroidJavaClass / AndroidJavaObject do (by
// name and argument count), then plays the device: it runs the services and activities the app
// started, idles the looper and prints the logs, toasts, notifications, dialogs and started intents.
// Host events (a dialog button pressed, time passing, ...) are static methods of this class, called
// with the same syntax. Not a test: surefire's default run leaves it out by its name.
//
// Line syntax:  Class.method(args)   new Class(args).method(args)...   Class.FIELD
// Arguments: "strings", numbers, true/false, null, activity (the Unity activity), layout (a
// FrameLayout in it), or another call. Nested classes are written Outer$Inner. # starts a comment.
package com.unity3d.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import ir.mservices.market.InAppBillingService;
import ir.mservices.market.PurchaseActivity;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final Object VOID = new Object();

    public static Activity activity;
    public static FrameLayout layout;

    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /** For a screen started for a result: the screen that asked, and the intent it started. */
    private static final Map<ActivityController<?>, Object[]> callers = new IdentityHashMap<>();
    private static final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int toastsSeen;
    /** The last permission prompt the app started. */
    private static Intent permissionPrompt;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        startAdServer();
        Context app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = UnityPlayer.currentActivity;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(("debug key of " + app.getPackageName()).getBytes())};
        layout = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        device();
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("UnityHost: give the calls file with -Dcalls=<file>");
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println(line.startsWith("#") ? line : "> " + line);
            if (line.startsWith("#")) continue;
            try {
                Object result = new Call(line).statement();
                if (result != VOID) System.out.println("  = " + result);
            } catch (Throwable t) {
                while (t instanceof InvocationTargetException) t = t.getCause();
                System.out.println("  ! " + t);
            }
            device();
        }
    }

    // ---- the device's part ----

    /** Runs what the app started until nothing new happens for a moment. */
    public static void device() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 400) {
            shadowOf(Looper.getMainLooper()).idle();
            if (startServices() | startActivities() | closeFinished() | report()) quiet = System.currentTimeMillis();
            Thread.sleep(20);
        }
    }

    /** Host event: lets the given milliseconds pass on the device's clock. */
    public static void advance(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        device();
    }

    /** Host event: presses the view showing the given text in the newest dialog still showing. */
    public static void clickDialog(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) continue;
            View view = find(dialogs.get(i).getWindow().getDecorView(), text);
            if (view == null) throw new IllegalStateException("no \"" + text + "\" in the dialog");
            view.performClick();
            return;
        }
        throw new IllegalStateException("no dialog is showing");
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean startServices() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return false;
        System.out.println("  started service: " + intent);
        Class<?> type = intent.getComponent() == null ? null : loadable(intent.getComponent().getClassName());
        if (type == null) return true;
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        }
        return true;
    }

    private static boolean startActivities() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return false;
        System.out.println("  started activity: " + intent + describe(intent));
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) permissionPrompt = intent;
        ShadowActivity.IntentForResult forResult = ReflectionHelpers.callInstanceMethod(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()), "peekNextStartedActivityForResult");
        boolean wantsResult = forResult != null && forResult.intent == intent;
        // a screen started through startIntentSenderForResult answers the top screen by request code
        ShadowActivity.IntentSenderRequest sender = screens.isEmpty() ? null
                : shadowOf(screens.get(screens.size() - 1).get()).getLastIntentSenderRequest();
        if (sender != null && !seen.add(sender)) sender = null;
        if (wantsResult) {
            ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivityForResult");
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<?> type = info == null ? null : loadable(info.activityInfo.name);
        if (type != null && Activity.class.isAssignableFrom(type)) {
            Activity caller = (wantsResult || sender != null) && !screens.isEmpty() ? screens.get(screens.size() - 1).get() : null;
            launch(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
            if (caller != null) callers.put(screens.get(screens.size() - 1), new Object[] {caller, intent, sender});
        }
        return true;
    }

    private static String describe(Intent intent) {
        return (intent.getData() == null ? "" : " data " + intent.getData())
                + (intent.getExtras() == null ? "" : " extras " + intent.getExtras());
    }

    /** The class of a component installed on the device (the app's own, or a stand-in app's), or null. */
    private static Class<?> loadable(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void launch(Intent intent) {
        Class<? extends Activity> type = (Class<? extends Activity>) loadable(intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(type, intent).setup());
    }

    /** Closes the finished screens and hands their result to the screen that asked for it. */
    private static boolean closeFinished() {
        boolean closed = false;
        for (ActivityController<?> screen : new ArrayList<>(screens)) {
            Activity finished = screen.get();
            if (!finished.isFinishing()) continue;
            screens.remove(screen);
            ShadowActivity shadow = shadowOf(finished);
            System.out.println("  finished " + finished.getClass().getSimpleName() + " with result " + shadow.getResultCode());
            screen.pause().stop().destroy();
            Object[] caller = callers.remove(screen);
            if (caller != null && !((Activity) caller[0]).isDestroyed()) {
                if (caller[2] != null) {
                    shadowOf((Activity) caller[0]).callOnActivityResult(((ShadowActivity.IntentSenderRequest) caller[2]).requestCode,
                            shadow.getResultCode(), shadow.getResultIntent());
                } else {
                    shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
                }
            }
            closed = true;
        }
        return closed;
    }

    /** Prints what the device shows that it has not printed yet. */
    private static boolean report() {
        boolean shown = false;
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
            shown = true;
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (!seen.add(n)) continue;
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + (n.contentIntent == null ? "" : " -> " + shadowOf(n.contentIntent).getSavedIntent()));
            shown = true;
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || !seen.add(dialog)) continue;
            List<String> texts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), texts);
            System.out.println("  dialog: " + texts);
            shown = true;
        }
        return shown;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    // ---- host events of the helper bridge (com.alnovik.androidhelpers) ----

    /** Host event: the push server delivers a push to this app with the given extras (key, value, key, value...). */
    public static void push(String... keyValues) throws InterruptedException {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName());
        for (int i = 0; i + 1 < keyValues.length; i += 2) push.putExtra(keyValues[i], keyValues[i + 1]);
        activity.sendBroadcast(push);
        device();
    }

    /** Host event: taps the newest shown notification with the given title (fires its content intent). */
    public static void tapNotification(String title) throws Exception {
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (!title.equals(String.valueOf(shown.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)))) continue;
            shown.get(i).contentIntent.send();
            device();
            return;
        }
        throw new IllegalStateException("no notification \"" + title + "\"");
    }

    /**
     * Host event: the download manager moves download id on: its status (DownloadManager.STATUS_*), bytes so
     * far of total, and on failure the reason. A finished download (its file made when successful) is
     * broadcast as DOWNLOAD_COMPLETE.
     */
    public static void download(long id, int status, long bytes, long total, int reason) throws Exception {
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(((ShadowDownloadManager) Shadow.extract(
                activity.getSystemService(Context.DOWNLOAD_SERVICE))).getRequest(id));
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        DeviceDownloads.reasons.put(id, reason);
        if (status == DownloadManager.STATUS_SUCCESSFUL) new File(request.getDestination().getPath()).createNewFile();
        if (status >= DownloadManager.STATUS_SUCCESSFUL) {
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        device();
    }

    /** Host event: fires the alarms due within the given milliseconds from now, in time order, cancelled ones left out. */
    public static void alarms(long millis) throws InterruptedException {
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a; (a = shadowOf(manager).peekNextScheduledAlarm()) != null
                && a.triggerAtTime <= System.currentTimeMillis() + millis; ) {
            if (shadowOf(a.operation).isCanceled()) manager.cancel(a.operation);
            else shadowOf(manager).fireAlarm(a);
        }
        advance(millis);
    }

    /** Host event: the user answers the last permission prompt: allows, or denies (the app may then explain). */
    public static void answerPermission(boolean allow) {
        String[] asked = permissionPrompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (allow) shadowOf(activity.getApplication()).grantPermissions(asked);
        for (String permission : asked) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !allow);
        int[] results = new int[asked.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // the prompt answers the screen that asked, as the system's permission screen does
        shadowOf(activity).receiveResult(permissionPrompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** What the device's vibrator was last asked for, in milliseconds. */
    public static long vibration() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    // ---- Myket billing: the Myket store on the device ----

    /**
     * Host event: installs the Myket store stand-in (its billing service, bound by action, and its
     * purchase screen), knowing the given products (details JSON with "productId").
     */
    public static void installMyket(String... products) throws Exception {
        InAppBillingService.install(products);
        Context app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName(InAppBillingService.PACKAGE, InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(InAppBillingService.ACTION));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(InAppBillingService.PACKAGE, PurchaseActivity.class.getName()));
        Intent bind = new Intent(InAppBillingService.ACTION).setPackage(InAppBillingService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind));
    }

    // ---- IranApps billing ----

    /** Host event: installs the IranApps store (its login and buy screen) offering the given products (details JSON). */
    public static void installIranApps(String... products) {
        ir.quavilin.iranapps.billing.helper.store.IranAppsStore.install(products);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                ir.quavilin.iranapps.billing.helper.store.IranAppsStore.PACKAGE, ir.quavilin.iranapps.billing.helper.store.StoreScreen.class.getName()));
    }

    /** Host event: the IranApps store's billing service stops; the helpers bound to it lose their connection. */
    public static void stopIranAppsStore() {
        ir.quavilin.iranapps.billing.helper.store.IranAppsStore.stop();
    }

    // ---- Dallero ad screen ----

    /** Stand-in for the Dallero ad server: serves the ads' media files (named by their path) and takes their reports. */
    private static com.sun.net.httpserver.HttpServer adServer;

    /** Host event: the Dallero SDK shows an ad: ADView started with the ad (type 1 video, else image; orientation
     *  0 lets the view decide) whose media is the given file on the ad server; a video goes to the media player. */
    public static void dalleroAd(int type, int orientation, String file, boolean closeEnable) throws Exception {
        if (adServer == null) {
            adServer = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
            adServer.createContext("/", x -> {
                String path = x.getRequestURI().getPath();
                byte[] body = new byte[0];
                if (path.equals("/report")) {
                    System.out.println("  ad server: report " + new String(x.getRequestBody().readAllBytes()));
                } else if (Files.isRegularFile(Paths.get(path.substring(1)))) {
                    body = Files.readAllBytes(Paths.get(path.substring(1)));
                }
                x.sendResponseHeaders(body.length > 0 || path.equals("/report") ? 200 : 404, body.length > 0 ? body.length : -1);
                x.getResponseBody().write(body);
                x.close();
            });
            adServer.start();
        }
        String server = "http://127.0.0.1:" + adServer.getAddress().getPort() + "/";
        if (type == 1) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(server + file),
                    new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 500));
        }
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putParcelable("KEY_AD_OBJECT", new com.dallero.sdk.a.a.a(type, orientation, "ad" + type, server + file, server + "report", "main"));
        bundle.putBoolean("closeEnable", closeEnable);
        activity.startActivity(new Intent(activity, com.dallero.sdk.ADView.ADView.class).putExtra("bundle", bundle));
        adScreen("");
    }

    /** Host event: takes the newest screen through lifecycle steps ("pause stop", "restart resume"), or "turn"s it. */
    public static void adScreen(String steps) throws Exception {
        ActivityController<?> top = screens.get(screens.size() - 1);
        for (String step : steps.split(" ")) {
            if (step.equals("turn")) {
                RuntimeEnvironment.setQualifiers(activity.getResources().getConfiguration().orientation == 1 ? "+land" : "+port");
                top.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
            } else if (!step.isEmpty()) {
                ActivityController.class.getMethod(step).invoke(top);
            }
        }
        device();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (seen.add(sent)) System.out.println("  broadcast: " + sent.getAction());
        }
        Activity shown = screens.get(screens.size() - 1).get();
        System.out.println("  screen " + shown.getClass().getSimpleName() + ": " + views(shown.findViewById(android.R.id.content)));
    }

    /** Host event: presses the view showing the given text on the newest screen. */
    public static void clickScreen(String text) throws Exception {
        View view = find(screens.get(screens.size() - 1).get().getWindow().getDecorView(), text);
        if (view == null) throw new IllegalStateException("no \"" + text + "\" on the screen");
        view.performClick();
        device();
    }

    private static String views(View view) {
        String out = view.getClass().getName().replaceFirst("^android\\.\\w+\\.", "");
        if (view instanceof TextView) out += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            out += " showing " + ((android.widget.ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((android.widget.ImageView) view).getDrawable().getIntrinsicHeight();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += (i == 0 ? " [" : ", ") + views(((ViewGroup) view).getChildAt(i)) + (i == ((ViewGroup) view).getChildCount() - 1 ? "]" : "");
        }
        return out;
    }

    // ---- Deema ads: the ad server stand-in, waiting for the SDK's messages, the banner ----

    private static int heard;

    /**
     * Starts the Deema ad server stand-in (adserver.AdServer), points the SDK at it, and tells the
     * device's media player (Robolectric's) the length of its video, saved where the SDK caches it.
     */
    public static void startAdServer() throws java.io.IOException {
        adserver.AdServer.start();
        String video = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "DimaCacheVideo.mp4").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(adserver.AdServer.VIDEO_MS, 0));
    }

    /** Host event: presses back on the newest screen. */
    public static void back() {
        screens.get(screens.size() - 1).get().onBackPressed();
    }

    /** Host event: waits (15 s at most) for the next UnitySendMessage that starts with the given text. */
    public static void await(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            List<ShadowLog.LogItem> said = ShadowLog.getLogsForTag("Unity");
            for (int i = heard; i < said.size(); i++) {
                if (said.get(i).msg.startsWith(start)) {
                    heard = i + 1;
                    return;
                }
            }
            device();
        }
        System.out.println("  no " + start + " within 15 s");
    }

    /** Host event: waits (15 s at most) for a banner's WebView in the layout; answers its position and HTML. */
    public static String banner() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (!(layout.getChildAt(i) instanceof android.webkit.WebView)) continue;
                int gravity = ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity;
                String at = "gravity " + gravity;
                for (selmevex.deema.sdk.BannerPosition p : selmevex.deema.sdk.BannerPosition.values()) {
                    if (p.position() == gravity) at = p.name();
                }
                return at + ", WebView " + shadowOf((android.webkit.WebView) layout.getChildAt(i)).getLastLoadData().data;
            }
            device();
        }
        return "no banner within 15 s";
    }

    // ---- Unity's side of a call ----

    /** What a line may not name or reach: the stores' stand-ins (only a test's own call makes them sell) and reflection. */
    private static final String[] REFUSED = {"ir.mservices.market.", "ir.quavilin.iranapps.billing.helper.store.",
            "java.lang.Class.", "java.lang.reflect.", "org.robolectric.util.ReflectionHelpers."};

    private static void allow(String name) {
        for (String refused : REFUSED) {
            if ((name + ".").startsWith(refused)) throw new SecurityException("refused: a line may not use " + name);
        }
    }

    /** One line: a call or a chain of calls, parsed and made as it is read. */
    private static final class Call {
        private final String s;
        private int at;

        Call(String s) {
            this.s = s;
        }

        Object statement() throws Exception {
            java.util.regex.Matcher names = java.util.regex.Pattern.compile("\"(\\\\.|[^\"])*\"|[\\w$.]+").matcher(s);
            while (names.find()) {
                if (!names.group().startsWith("\"")) allow(names.group());
            }
            Object result = expression();
            space();
            if (at < s.length()) throw new IllegalArgumentException("unexpected text at " + s.substring(at));
            return result;
        }

        private Object expression() throws Exception {
            space();
            Object value;
            if (s.startsWith("new ", at)) {
                at += 4;
                String name = name();
                value = construct(Class.forName(name), arguments());
            } else if (peek() == '"') {
                return string();
            } else if (Character.isDigit(peek()) || peek() == '-') {
                return number();
            } else {
                String name = name();
                space();
                if (peek() == '(') {
                    int dot = name.lastIndexOf('.');
                    value = invoke(Class.forName(name.substring(0, dot)), null, name.substring(dot + 1), arguments());
                } else {
                    value = named(name);
                }
            }
            space();
            while (peek() == '.') {
                at++;
                String method = name();
                allow(value.getClass().getName());
                value = invoke(value.getClass(), value, method, arguments());
                space();
            }
            if (value != null) allow(value.getClass().getName());
            return value;
        }

        private Object named(String name) throws Exception {
            switch (name) {
                case "activity": return activity;
                case "layout": return layout;
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default:
                    int dot = name.lastIndexOf('.');
                    return Class.forName(name.substring(0, dot)).getField(name.substring(dot + 1)).get(null);
            }
        }

        private List<Object> arguments() throws Exception {
            space();
            expect('(');
            List<Object> args = new ArrayList<>();
            space();
            if (peek() == ')') {
                at++;
                return args;
            }
            while (true) {
                args.add(expression());
                space();
                if (peek() == ')') {
                    at++;
                    return args;
                }
                expect(',');
            }
        }

        private String name() {
            space();
            int start = at;
            while (at < s.length() && (Character.isJavaIdentifierPart(s.charAt(at)) || s.charAt(at) == '.')) at++;
            if (start == at) throw new IllegalArgumentException("expected a name at " + s.substring(at));
            return s.substring(start, at);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++;
            while (s.charAt(at) != '"') {
                char c = s.charAt(at++);
                if (c == '\\') {
                    c = s.charAt(at++);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
                out.append(c);
            }
            at++;
            return out.toString();
        }

        private Object number() {
            int start = at++;
            while (at < s.length() && (Character.isDigit(s.charAt(at)) || s.charAt(at) == '.')) at++;
            String text = s.substring(start, at);
            if (at < s.length() && "LlFfDd".indexOf(s.charAt(at)) >= 0) at++;
            return text.contains(".") ? (Object) Double.valueOf(text) : (Object) Long.valueOf(text);
        }

        private void expect(char c) {
            space();
            if (peek() != c) throw new IllegalArgumentException("expected " + c + " at " + s.substring(Math.min(at, s.length())));
            at++;
        }

        private char peek() {
            return peekAt(at);
        }

        private char peekAt(int i) {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        private void space() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
        }
    }

    private static Object construct(Class<?> type, List<Object> args) throws Exception {
        for (Constructor<?> c : type.getConstructors()) {
            Object[] values = fit(c, args);
            if (values != null) return c.newInstance(values);
        }
        throw new NoSuchMethodException("new " + type.getName() + " with " + args.size() + " arguments");
    }

    private static Object invoke(Class<?> type, Object target, String name, List<Object> args) throws Exception {
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || (target == null) != Modifier.isStatic(m.getModifiers())) continue;
            Object[] values = fit(m, args);
            if (values == null) continue;
            Object result = m.invoke(target, values);
            return m.getReturnType() == void.class ? VOID : result;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    /** The arguments converted to the parameters' types as Unity's bridge does, or null if they don't fit. */
    private static Object[] fit(Executable e, List<Object> args) {
        Class<?>[] types = e.getParameterTypes();
        List<Object> given = new ArrayList<>(args);
        if (e.isVarArgs() && given.size() >= types.length - 1
                && !(given.size() == types.length && types[types.length - 1].isInstance(given.get(types.length - 1)))) {
            Class<?> item = types[types.length - 1].getComponentType();
            Object rest = Array.newInstance(item, given.size() - types.length + 1);
            for (int i = types.length - 1; i < given.size(); i++) {
                Object v = convert(given.get(i), item);
                if (v == NO) return null;
                Array.set(rest, i - types.length + 1, v);
            }
            given = new ArrayList<>(given.subList(0, types.length - 1));
            given.add(rest);
        }
        if (given.size() != types.length) return null;
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(given.get(i), types[i]);
            if (values[i] == NO) return null;
        }
        return values;
    }

    private static final Object NO = new Object();

    private static Object convert(Object v, Class<?> type) {
        if (v == null) return type.isPrimitive() ? NO : null;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
            return NO;
        }
        if (v instanceof Boolean) return type == boolean.class || type == Boolean.class ? v : NO;
        return type.isInstance(v) ? v : NO;
    }
}
