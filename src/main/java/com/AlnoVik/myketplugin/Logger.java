/*
 * Writes a debug log line only while the bridge's logging flag is on.
 */
package com.AlnoVik.myketplugin;

import android.util.Log;

public class Logger {
    public static void log(String tag,String msg) {
        if (MyketBridge.GetEnableLog()) {
            Log.d(tag, msg);
        }
    }
}
