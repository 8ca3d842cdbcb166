package selmevex.deema.sdk.utils.tools;

import android.util.Log;

/**
 * The SDK's logging, through android.util.Log. A null message (an exception without one) is
 * logged as "null" instead of making Log throw.
 */
public class VastLog {

    public static void v(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
