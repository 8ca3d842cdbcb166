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
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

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
import org.robolectric.shadows.ShadowDialog;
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

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        startAdServer();
        Context app = RuntimeEnvironment.getApplication();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        activity = UnityPlayer.currentActivity;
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
        ShadowActivity.IntentForResult forResult = ReflectionHelpers.callInstanceMethod(
                Shadow.extract(InstrumentationRegistry.getInstrumentation()), "peekNextStartedActivityForResult");
        boolean wantsResult = forResult != null && forResult.intent == intent;
        if (wantsResult) {
            ReflectionHelpers.callInstanceMethod(Shadow.extract(InstrumentationRegistry.getInstrumentation()), "getNextStartedActivityForResult");
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Class<?> type = info == null ? null : loadable(info.activityInfo.name);
        if (type != null && Activity.class.isAssignableFrom(type)) {
            Activity caller = wantsResult && !screens.isEmpty() ? screens.get(screens.size() - 1).get() : null;
            launch(new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name));
            if (caller != null) callers.put(screens.get(screens.size() - 1), new Object[] {caller, intent});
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
                shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], shadow.getResultCode(), shadow.getResultIntent());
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

    /** One line: a call or a chain of calls, parsed and made as it is read. */
    private static final class Call {
        private final String s;
        private int at;

        Call(String s) {
            this.s = s;
        }

        Object statement() throws Exception {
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
                value = invoke(value.getClass(), value, method, arguments());
                space();
            }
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
