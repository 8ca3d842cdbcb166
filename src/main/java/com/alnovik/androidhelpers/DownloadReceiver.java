/*
 * Finishes downloads started by DownloaderService when DownloadManager broadcasts their result. It
 * queries DownloadManager for the finished entry and finds the caller's id through the
 * "que:<download id>" preference written at enqueue time. On success it renames the ".temp" file
 * to its final name and reports done or a file error to Unity; on failure it reports
 * DownloadManager's reason. The notification texts come from manifest meta-data, the reverse
 * mapping is removed once the entry is handled, and a click on a download notification opens the
 * app.
 */
package com.alnovik.androidhelpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bridge.Log("In DownloadReceiver");
        Bridge.Log(intent.getAction());
        // Any action other than download complete or notification clicked is ignored.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        {
            DownloadManager manager=(DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The download id, which is also cast to int below and used as the notification id.
            long id=intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query=new DownloadManager.Query();
            query.setFilterById(id);
            Cursor c=manager.query(query);
            if (c.moveToFirst())
            {
                SharedPreferences prefrences = context.getSharedPreferences(DownloaderService.STORAGE_NAME, Context.MODE_PRIVATE);
                // The string "null" means no caller is known for this download, for example one
                // that CancelDownload already cleared; it is still sent to Unity as the id.
                String callerId = prefrences.getString("que:" + Long.toString(id),"null");
                Bridge.Log("read id for: " + callerId);
                int status=c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (DownloadManager.STATUS_SUCCESSFUL==status)
                {
                    // Example: a downloaded "/sdcard/game/pack.bin.temp" is renamed to
                    // "/sdcard/game/pack.bin", and a name without the suffix stays as it is.
                    String downloadedName = c.getString(c.getColumnIndex("local_filename"));
                    //strip only the trailing ".temp" suffix added by DownloaderService
                    String targetName = downloadedName.endsWith(".temp")
                            ? downloadedName.substring(0, downloadedName.length() - ".temp".length())
                            : downloadedName;
                    File source = new File(downloadedName);
                    File target = new File(targetName);
                    Bridge.Log("Renaming to: "+ targetName);
                    // A failed rename is reported as ERROR_FILE_ERROR, so Unity gets a failure
                    // instead of done when the final file could not be put in place.
                    if(source.renameTo(target))
                        DownloaderService.ReportDoneToUnity(callerId);
                    else
                        DownloaderService.ReportFailureToUnity(callerId,DownloadManager.ERROR_FILE_ERROR);
                    try
                    {
                        // The notification texts come from the app's manifest meta-data. An
                        // exception here is only logged, after Unity has already been told.
                        Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName() , PackageManager.GET_META_DATA).metaData;
                        Bridge.ShowNotification(context, bundle.getString("download-completed-notif-title"), bundle.getString("download-completed-notif-details"), (int) id,null);
                    }
                    catch (Exception e)
                    {
                        Bridge.LogError("Error showing download notif comp: " + e.getMessage());
                    }
                }
                else
                {
                    int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    DownloaderService.ReportFailureToUnity(callerId,reason);

                    // Only a lack of space also gets a user notification; other failures go to
                    // Unity alone.
                    if(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE)
                    {
                        try
                        {
                            Bundle bundle = context.getPackageManager().getApplicationInfo(context.getPackageName() , PackageManager.GET_META_DATA).metaData;
                            Bridge.ShowNotification(context, bundle.getString("download-faild-notif-title"), bundle.getString("download-failed-notif-details"), (int) id,null);
                        }
                        catch (Exception e)
                        {
                            Bridge.LogError("Error showing failure notif comp: " + e.getMessage());
                        }
                    }
                }

                // Removes the reverse key for this download. The key that maps the caller's id to
                // this download stays, for GetProgress and the cache check.
                SharedPreferences.Editor editor = prefrences.edit();
                editor.remove("que:" + Long.toString(id));
                editor.apply();
            }
            c.close();
        }
        else if(intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED))
        {
            // Opens the app's launch activity from the receiver's context.
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            context.startActivity(i);
        }
    }

}
