// Stand-in for the analytics service's Unity initializer (not served): it logs that it was started.
package io.fabric.unity.android;

import android.content.Context;
import android.util.Log;

public class FabricInitializer {
    public enum Caller { Android }

    public static void initializeFabric(Context context, Caller caller) {
        Log.i("Answers", "initialized by " + caller + " for " + context.getPackageName());
    }
}
