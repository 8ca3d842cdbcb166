package com.alnovik.androidhelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.unity.android.FabricInitializer;

/**
 * Shows the notification an alarm from Bridge asked for. Alarms with a null or empty title are
 * dropped without a notification.
 */
public class AlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        int notificationId = intent.getIntExtra("NotificationId",0);
        String tag = intent.getStringExtra("Tag");

        Log.i("Unity","Notification Reciever recieved");

        if(title == null || title.equals(""))
        {
            Log.i("Unity","No message for Notification , ignoring it...");
            return;
        }

        // The intent the notification opens, if the alarm carries one (a scheduled push message).
        Intent i = intent.getParcelableExtra("Intent");
        // A tag makes the notification open the app with the tag in the "NotifTag" extra and logs
        // a shown event. Without a tag or intent, ShowNotification uses the plain launch intent.
        if(tag != null && !tag.isEmpty())
        {
            i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            i.putExtra("NotifTag",tag);
            try {
                FabricInitializer.initializeFabric(context, FabricInitializer.Caller.Android);
                Answers.getInstance().logCustom((CustomEvent) new CustomEvent("NotificationShown").putCustomAttribute("tag",tag));

            } catch (Exception e)
            {
                Log.e("Unity", "Error logging the notification: " + e.getMessage());
            }
        }
        Bridge.ShowNotification(context,title,content,notificationId,i);
    }
}
