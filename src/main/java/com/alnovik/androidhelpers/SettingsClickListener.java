/*
 * Button handler for the permission dialog in Bridge.RequestPermission: it opens the app's
 * settings page through Bridge.GoToSettings, then closes the dialog.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.content.DialogInterface;

class SettingsClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    SettingsClickListener(Activity activity){
        this.activity = activity;
    }

    @Override
    public  void onClick(DialogInterface dialog, int which) {
        Bridge.Log("Line 3");
        Bridge.GoToSettings(activity);
        dialog.cancel();
    }
}
