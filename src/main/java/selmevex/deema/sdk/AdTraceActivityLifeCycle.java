/*
 * Tracks whether the app's own activities are in the background, ignoring the SDK's ad activity.
 * Each lifecycle callback checks the activity's component name, and only non-ad activities change
 * the paused flag that isPaused reports. Banner also subclasses it to catch the destruction of one
 * activity.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class AdTraceActivityLifeCycle implements Application.ActivityLifecycleCallbacks {
    private final static String TAGTEST = "devtest";
    private boolean isPaused = false;
    private boolean isCreated = false;
    private boolean isStoped = false;
    /**
     * Matched as a substring of the lowercased short component name, so
     * "host/selmevex.deema.sdk.ui.activitys.DeemaActivity" matches once lowercased and that
     * activity is skipped.
     */
    private final String deemaSDKPackageName = "/selmevex.deema.sdk.ui.activitys.deemaactivity";


    AdTraceActivityLifeCycle() {
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!activity.getComponentName().flattenToShortString().toLowerCase().contains(deemaSDKPackageName)) {
            isCreated = true;
            isPaused = false;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!activity.getComponentName().flattenToShortString().toLowerCase().contains(deemaSDKPackageName)) {
            isPaused = false;
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!activity.getComponentName().flattenToShortString().toLowerCase().contains(deemaSDKPackageName)) {
            isPaused = false;
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Stopping also sets the flag, so after pause and stop it stays true; only a create, start
        // or resume of a non-ad activity clears it.
        if (!activity.getComponentName().flattenToShortString().toLowerCase().contains(deemaSDKPackageName)) {
            isPaused = true;
        }


    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!activity.getComponentName().flattenToShortString().toLowerCase().contains(deemaSDKPackageName)) {
            isPaused = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getComponentName().flattenToShortString().toLowerCase().contains(deemaSDKPackageName)) {

        }

    }

    boolean isPaused() {
        return isPaused;
    }


}
