package com.dallero.sdk.b;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's error report.
 */
public class f {
    /** Logs an error met in the given context. */
    public static void a(Context context, Throwable error) {
        Log.e("DALLERO", "Error in " + context.getClass().getSimpleName() + ": " + error, error);
    }
}
