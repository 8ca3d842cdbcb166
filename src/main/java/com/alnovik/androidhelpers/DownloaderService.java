/*
 * Starts file downloads through the system DownloadManager and keeps the records that tie a
 * caller's string id to a DownloadManager download id. Bridge.DownloadInBackground sends the URL,
 * target path, id and flags as extras. onHandleIntent, run by IntentService on a worker thread,
 * enqueues a download to the target path plus ".temp" and saves id→download id and "que:<download
 * id>"→id in the "DownloaderService" preferences. DownloadReceiver later uses the second key to
 * rename the file and report; GetProgress, CancelDownload and the cache check use the first.
 * Results go to the Unity object DownloadAgent as JSON, through DownloadDone and DownloadFailed.
 */
package com.alnovik.androidhelpers;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderService extends IntentService
{
    /**
     * Extra keys shared with Bridge.DownloadInBackground.
     */
    public static final String FILE_PATH = "file";
    public static final String URL = "url";
    public static final String ID = "id";
    public static final String CACHE = "cache";
    public static final String SILENT = "silent";

    /**
     * Preference file that holds both id mappings; DownloadReceiver opens it by this name.
     */
    public static final String STORAGE_NAME = "DownloaderService";

    public DownloaderService()
    {
        super("DownloaderService");
    }

    /**
     * Set from the SILENT extra at the start of each request, so the initial true is replaced
     * before it is ever read.
     */
    private boolean silent = true;

    /**
     * Returns downloaded divided by total for the download stored under id; for example, 250 of
     * 1000 bytes gives 0.25. An id with no stored download, or one DownloadManager no longer
     * knows, gives 0.
     */
    public static float GetProgress(Context context ,String id)
    {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
        //loading que id
        SharedPreferences prefrences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        long queId = prefrences.getLong(id,-1);
        Log.i("Unity","Loaded QueId:" + queId);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(queId);

        Cursor cur = downloadManager.query(query);
        float progress = 0.0f;
        if (cur.moveToFirst())
        {
            // TOTAL SIZE
            int columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int total = cur.getInt(columnIndex);
            // DOWNLOADED SO FAR
            columnIndex = cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int downloaded = cur.getInt(columnIndex);
            progress = (float)downloaded / (float)total;
        }
        cur.close();
        return progress;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        silent = intent.getBooleanExtra(SILENT,false);
        String fileURL = intent.getStringExtra(URL);
        String id = intent.getStringExtra(ID);


        String localPath = intent.getStringExtra(FILE_PATH);
        localPath ="file://" + localPath + ".temp";

        boolean cache = intent.getBooleanExtra(CACHE, false);
        DownloadManager mgr = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        if(mgr == null)
        {
            // Without a DownloadManager, Unity gets a failure with reason 0, as for a request it refuses.
            ReportFailureToUnity(id,0);
            return;
        }

        boolean shouldDownload = true;
        // With the cache flag, the earlier download stored under id decides. A failed record means
        // download again, and any other status downloads only when neither the final file nor the
        // ".temp" file exists. With no record it downloads, and when it skips, nothing is reported
        // to Unity.
        if(cache)
        {
            // fetching que id from prefrences
            SharedPreferences prefrences = getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
            long queId = prefrences.getLong(id,-1);

            //checking if file is already downloaded
            DownloadManager.Query query = new DownloadManager.Query();
            //set the query filter to our previously Enqueued download
            query.setFilterById(queId);
            //Query the download manager about downloads that have been requested.
            Cursor cursor = mgr.query(query);
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (cursor.moveToFirst())
            {
                shouldDownload = DownloadManager.STATUS_FAILED == (cursor.getInt(columnIndex));
                if(!shouldDownload)
                {
                    File target = new File(intent.getStringExtra(FILE_PATH));
                    File targetTemp = new File(intent.getStringExtra(FILE_PATH) + ".temp");
                    shouldDownload = !target.exists() && !targetTemp.exists();
                }
            }
            else
            {
                shouldDownload = true;
            }
            cursor.close();
        }

        if(shouldDownload)
        {
            try
            {
                //create the download request
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(fileURL));
                // Both mobile data and Wi-Fi are allowed.
                r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                r.setTitle("Downloading Data...");
                r.setDestinationUri(Uri.parse(localPath));
                r.setVisibleInDownloadsUi(false);

                try
                {
                    // The manifest meta-data download-notif-title replaces the default title; if
                    // reading it throws, the default title stays.
                    ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    r.setTitle(bundle.getString("download-notif-title"));
                }
                catch (Exception e)
                {
                    Bridge.LogError("Error setting title for downloading: " + e.getMessage());
                }

                if(silent)
                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                else
                    r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                //start download
                long queId = mgr.enqueue(r);
                Log.i("Unity" , "Download Started With Id:"+queId);

                //saving que id for unique downlaoder
                SharedPreferences prefrences = getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefrences.edit();
                // Both directions are stored: id→download id for progress, cancel and the cache
                // check, and "que:<download id>"→id for DownloadReceiver. A new download under the
                // same id overwrites only the first key.
                editor.putLong(id,queId);
                editor.putString("que:"+Long.toString(queId),id);
                editor.apply();
            }
            catch (Exception e)
            {
                Log.e("Unity","Error starting download: " + e.getMessage());
                // Any failure to build or enqueue the request reaches Unity with reason 0.
                ReportFailureToUnity(id,0);
            }
        }
    }

    /**
     * Sends {"id":...} to DownloadAgent.DownloadDone; a JSON error is logged, and the object is
     * sent as far as it was built.
     */
    public static void ReportDoneToUnity(String id)
    {
        JSONObject params = new JSONObject();
        try {
            params.put("id",id);
        } catch (JSONException e) {
            Log.e("Unity","JSONException for downloading: " + e.getMessage());
        }

        Bridge.CallUnityFunction("DownloadAgent","DownloadDone",params.toString());
    }

    public static void ReportFailureToUnity(String id , int reason)
    {
        JSONObject params = new JSONObject();
        try {
            params.put("id",id);
            params.put("reason",reason);
        } catch (JSONException e) {
            Log.e("Unity","JSONException for downloading: " + e.getMessage());
        }

        // Sends {"id":...,"reason":...} to DownloadFailed. reason is DownloadManager's
        // COLUMN_REASON, or 0 when the download could not be started.
        Bridge.CallUnityFunction("DownloadAgent","DownloadFailed",params.toString());
    }

    /**
     * Removes the stored download from DownloadManager and clears both mappings; an id with
     * nothing stored (-1) does nothing.
     */
    public static void CancelDownload(Context context , String id)
    {
        DownloadManager mgr = (DownloadManager)context.getSystemService(DOWNLOAD_SERVICE);
        SharedPreferences prefrences = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        long queId = prefrences.getLong(id,-1);
        if(queId != -1)
        {
            mgr.remove(queId);
            SharedPreferences.Editor editor = prefrences.edit();
            editor.remove(id);
            editor.remove("que:" + Long.toString(queId));
            editor.apply();
        }
    }

    private static final String DEBUG_TAG = "Unity";
}
