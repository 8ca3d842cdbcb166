/*
 * Static helpers that Unity code calls for Android features: toasts and vibration, local
 * notifications and alarms, package and device queries, shared preferences, sharing and implicit
 * intents, background downloads and runtime permissions. Alarms are PendingIntent broadcasts to
 * AlarmReceiver, which reads the title, content, NotificationId and Tag extras and passes them
 * back to ShowNotification. Downloads go to DownloaderService as intent extras, and their results
 * reach Unity through CallUnityFunction, which drops the call when no Unity activity exists.
 * alarmMgr and AlarmPendingIntent are static and overwritten by the alarm methods, while viberator
 * is filled once and then reused.
 */
package com.alnovik.androidhelpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Bridge
{
    /**
     * Keys under which UpdateLastTimePlayed stores the hour (0 to 23) and the minute of the last
     * session in the "LastTimePlayed" preference file.
     */
    public static final String LastTimeHourKeyName = "com.AlnoVik.HighwayRacer.LastTimeHour";
    public static final String LastTimeMinuteKeyName = "com.AlnoVik.HighwayRacer.LastTimeMinute";

    /**
     * Builds and shows a LENGTH_LONG toast right away, so the caller has to be on a thread that
     * can show toasts, normally the UI thread.
     */
    public static void Toast(Context context,String text)
    {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Fetched from the first context passed to Viberate and reused by every later call.
     */
    private static Vibrator viberator;

    public static void Viberate(Context context)
    {
        if(viberator==null)
        {
            viberator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Vibrates for 250 milliseconds.
        viberator.vibrate(250);
    }

    /**
     * Returns a builder with the app icon as the large icon, the drawable named notification_icon
     * as the small icon, expandable text and auto-cancel, but with no title, text or tap intent;
     * the caller adds those.
     */
    public static NotificationCompat.Builder GetNotifBuilder(Context context)
    {
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
        // getIdentifier finds the drawable by name at runtime and returns 0 when no resource has
        // that name.
        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        return new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setLargeIcon(bm)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setAutoCancel(true);
    }

    /**
     * Posts a notification under notifId, and a later call with the same notifId replaces it. When
     * i is null, a tap opens the app's launch activity.
     */
    public static void ShowNotification(Context context,String title , String text , int notifId,Intent i)
    {
        if(i == null)
            i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationManager mNM;
        mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notifId is also the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT lets a repeat call with the same id replace that intent's extras
        // instead of keeping the old ones.
        PendingIntent intent  = PendingIntent.getActivity(context, notifId, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
        int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setLargeIcon(bm)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setAutoCancel(true);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notifBuilder.setSound(defaultSound);
        notifBuilder.setContentIntent(intent);

        mNM.notify(notifId, notifBuilder.build());

        // Vibration is skipped only in silent ringer mode; in vibrate mode the phone still
        // vibrates.
        if(!Bridge.IsSilent(context))
            Bridge.Viberate(context);
    }

    /**
     * Schedules a daily reminder broadcast to AlarmReceiver that first fires one day from now and
     * then repeats about once a day. The DailyReminder tag makes a tap pass the tag to the app and
     * log a shown event.
     */
    public static void StartAlarm(Context context, String title, String content)
    {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("NotificationId",0);
        intent.putExtra("Tag","DailyReminder");
        // This uses the same request code and receiver as StartAlarmNow, and extras play no part
        // in PendingIntent matching. FLAG_CANCEL_CURRENT therefore cancels whichever of the two
        // pending intents was made before, and the new one takes its place.
        AlarmPendingIntent = PendingIntent.getBroadcast(context, DailyNotificationRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getDefault());
        // Example: called at 09:15 on Monday, the first trigger is 09:15 on Tuesday;
        // setInexactRepeating may move that trigger and the later repeats.
        calendar.add(Calendar.DATE,1);

        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY , AlarmPendingIntent);
    }

    /**
     * Same daily alarm as StartAlarm, but with no Tag and starting at the top of the current hour.
     */
    public static void StartAlarmNow(Context context, String title, String content)
    {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("NotificationId",0);
        AlarmPendingIntent = PendingIntent.getBroadcast(context, DailyNotificationRequestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTimeZone(TimeZone.getDefault());
        // Example: at 14:37:20 the start is 14:00:00 today, which has already passed, so the first
        // alarm is due at once and then repeats about every 24 hours.
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);

        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY , AlarmPendingIntent);
    }

    /**
     * Overwritten by every alarm method; AlarmPendingIntent holds the most recent daily-alarm
     * intent.
     */
    private static AlarmManager alarmMgr;
    private static PendingIntent AlarmPendingIntent;

    /**
     * Request code shared by both daily alarms; ShowNotificationDelayed uses the caller's id as
     * its request code instead.
     */
    private static final int DailyNotificationRequestCode = 9093;

    /**
     * Schedules one notification delay milliseconds from now by the wall clock. The id is both the
     * alarm's request code and the notification id, so a second call with the same id replaces the
     * pending alarm, while different ids can be pending together. CancelDelaydNotif cancels by
     * that same id.
     */
    public static void ShowNotificationDelayed(Context context , String title , String content, String tag, int id , long delay)
    {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("NotificationId",id);
        intent.putExtra("Tag",tag);
        PendingIntent pf = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay , pf);
    }

    /**
     * Cancels an alarm set by ShowNotificationDelayed. Only notificationId and the receiver class
     * decide which alarm matches, because extras are ignored when PendingIntents are compared, so
     * title and content need not equal the scheduled ones.
     */
    public static void CancelDelaydNotif(Context context , String title , String content , int notificationId)
    {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title",title);
        intent.putExtra("content",content);
        intent.putExtra("NotificationId",notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmMgr.cancel(pendingIntent);
    }

    /**
     * uri is a package name. The result is true when PackageManager finds that package and false
     * when it throws NameNotFoundException.
     */
    public static boolean appInstalledOrNot(Context context,String uri)
    {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            app_installed = false;
        }
        return app_installed ;
    }

    /**
     * Returns the app's first signing certificate as the hex string from Signature.toCharsString,
     * or null when the package lookup fails.
     */
    public static String GetCertificate(Context context)
    {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            return info.signatures[0].toCharsString();
        } catch ( PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    //Restarts the app after the given delay in milliseconds
    public static void Restart(Context context , int delay)
    {
        if(delay == 0)
        {
            delay = 1;
        }

        // The launch activity is scheduled with an RTC alarm, which does not wake the device, and
        // then the process exits with status 2. The system starts the activity when the alarm
        // fires, so the alarm has to be set before System.exit.
        Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        int mPendingIntentId = 0;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context , mPendingIntentId, mStartActivity,PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
        System.exit(2);
    }

    /**
     * Returns versionCode from the package info, or 0 on any exception.
     */
    public static int GetVersionCode(Context context)
    {
        try
        {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static String GetPackageName(Context context)
    {
        return context.getPackageName();
    }

    /**
     * Ignores context and returns the root of the primary shared external storage.
     */
    public static String GetExternalDir(Context context)
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String GetInternalDir(Context context)
    {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Resolves the host named by the system property knattar.internet.host, which defaults to
     * google.com. The equals check compares an InetAddress with a String and is never true, so the
     * result is true whenever the lookup succeeds and false when it throws.
     */
    public static boolean IsInternetAvailable(Context context)
    {
        try
        {
            InetAddress ipAddr = InetAddress.getByName(System.getProperty("knattar.internet.host", "google.com"));
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    static final int PERMISSION_CODE = 123;
    // The game object that gets the answers to RequestPermission: "true" when granted, else "false".
    static final String PERMISSION_AGENT = "PermissionAgent";

    /**
     * True only in RINGER_MODE_SILENT; vibrate and normal modes return false.
     */
    public static boolean IsSilent(Context context)
    {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * Saves the current local hour and minute with commit, which writes them synchronously before
     * it returns.
     */
    public static void UpdateLastTimePlayed(Context context)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences("LastTimePlayed",Context.MODE_PRIVATE).edit();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        editor.putInt(LastTimeHourKeyName,hour);
        editor.putInt(LastTimeMinuteKeyName,minute);
        editor.commit();
        Log.i("Unity" , "Last Played Time Saved!");
    }

    /**
     * Writes one int with commit into the private preference file named storageName.
     */
    public static void PutIntPrefrences(Context context, String storageName,String key, int value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();
        editor.putInt(key,value);
        editor.commit();
    }

    /**
     * Returns 0 when the key is missing, which cannot be told apart from a stored 0.
     */
    public static int ReadIntPrefrences(Context context, String storageName, String key)
    {
        SharedPreferences pref = context.getSharedPreferences(storageName,Context.MODE_PRIVATE);
        int result = pref.getInt(key,0);
        return result;
    }

    /**
     * Opens a chooser that sends the PNG at path as a file URI, with message as the text extra.
     */
    public static void ShareImage(Context context , String path , String message)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        context.startActivity(Intent.createChooser(shareIntent, "Alex"));
    }

    /**
     * Sends param to funcName on the Unity object named GameObject. When no Unity activity exists,
     * the call is logged and dropped, and any exception from the send is logged rather than
     * thrown.
     */
    public static void CallUnityFunction(String GameObject , String funcName , String param)
    {
        if(!IsUnityRunning())
        {
            Log.e("Unity","Unity Activity is null , ignoring calling to unity");
            return;
        }

        try
        {
            UnityPlayer.UnitySendMessage(GameObject,funcName,param);
        }
        catch (Exception e)
        {
           Log.e("Unity","Errer Calling Unity Method: "+e.getMessage());
        }
    }

    /**
     * Takes a non-null UnityPlayer.currentActivity as the sign that Unity is running.
     */
    public static boolean IsUnityRunning()
    {
        return UnityPlayer.currentActivity != null;
    }

    /**
     * Stores one string with commit and logs the value.
     */
    public static void PutStringPrefrences(Context context,String storageName, String key , String value)
    {
        SharedPreferences.Editor editor = context.getSharedPreferences(storageName, Context.MODE_PRIVATE).edit();
        Log("Putting " + value + " in " + key);
        editor.putString(key,value);
        editor.commit();
    }

    /**
     * Returns null when the key is missing, after logging that the key does not exist.
     */
    public static String ReadStringPrefrences(Context context,String storageName, String key)
    {
        SharedPreferences pref = context.getSharedPreferences(storageName,Context.MODE_PRIVATE);
        if(!pref.contains(key))
        {
            Log(key + " Not Exists");
        }
        String result = pref.getString(key,null);
        Log("Read "+result + " From " + key);
        return result;
    }

    /**
     * Starts an activity for action and uri and adds extras given as a URL query string. Example:
     * extras "level=3&name=a%20b" become the string extras level="3" and name="a b". On a syntax
     * error, the intent starts with no extras.
     */
    public static void ImplicitIntent(Context context ,String uri ,  String action , String extras)
    {
        Uri _uri = Uri.parse(uri);
        Intent intent = new Intent(action, _uri);

        if(extras != null && extras.length() > 0)
        {
            try
            {
                // Prefixing "?" makes the text the query part of a URI, so URLEncodedUtils splits
                // it on & and =, then decodes each name and value as UTF-8.
                List<NameValuePair> params = URLEncodedUtils.parse(new URI("?"+extras), "UTF-8");
                for (NameValuePair param:params)
                {
                    intent.putExtra(param.getName(), param.getValue());
                }
            }
            catch (URISyntaxException e)
            {
                Log.w("Unity","Invalid syntax error while decoding extras data");
            }
        }

        context.startActivity(intent);
    }

    /**
     * Like ImplicitIntent without extras, except that setPackage limits the intent to components
     * of packageName.
     */
    public static void ImplicitIntentByPackageName(Context context ,String uri ,  String action , String packageName)
    {
        Uri _uri = Uri.parse(uri);
        Intent intent = new Intent(action, _uri);
        intent.setPackage(packageName);
        context.startActivity(intent);
    }

    /**
     * Passes the download to DownloaderService as intent extras. id is the caller's key for
     * GetDownloadProgress, CancelDownload and the DownloadAgent callbacks, and
     * onlyIfNotAlreadyDownloaded becomes the CACHE flag.
     */
    public static void DownloadInBackground(Context context, String id , String fileURL, String filePath,boolean onlyIfNotAlreadyDownloaded,boolean silent)
    {
        Intent msgIntent = new Intent(context , DownloaderService.class);
        msgIntent.putExtra(DownloaderService.ID,id);
        msgIntent.putExtra(DownloaderService.URL,fileURL);
        msgIntent.putExtra(DownloaderService.FILE_PATH,filePath);
        msgIntent.putExtra(DownloaderService.CACHE,onlyIfNotAlreadyDownloaded);
        msgIntent.putExtra(DownloaderService.SILENT,silent);

        context.startService(msgIntent);
    }

    /**
     * Fraction of bytes received so far, as computed by DownloaderService.GetProgress.
     */
    public static float GetDownloadProgress(Context context, String id)
    {
        return DownloaderService.GetProgress(context,id);
    }

    public static void CancelDownload(Context context ,String id)
    {
        DownloaderService.CancelDownload(context,id);
    }

    /**
     * Info and error logging under the "Unity" tag used throughout this package.
     */
    public static void Log(String data)
    {
        Log.i("Unity",data);
    }

    public static void LogError(String data)
    {
        Log.e("Unity",data);
    }

    /**
     * Asks the support library whether perm is granted to the app at this moment.
     */
    public static boolean HavePermission(Context context , String perm)
    {
            return ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED;
    }

    public static void RequestPermission(final Activity activity, final String perm , final String title , final String description , String callUnityFunc)
    {
        Log("Line 1");
        // After an earlier denial, a dialog with the given title and description points to app
        // settings instead of asking again. Otherwise the system prompt is shown with
        // PERMISSION_CODE. Either way the function callUnityFunc of PERMISSION_AGENT gets the answer.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity,perm))
        {
            Log("Line 2");
            //explains the permission and offers to open the app settings
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(description)
                            .setPositiveButton(android.R.string.ok, new SettingsClickListener(activity))
                            .show();
                }
            });
            // Not granted now; Unity may ask HavePermission again once the user is back from settings.
            CallUnityFunction(PERMISSION_AGENT,callUnityFunc,"false");
        }
        else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // Permissions are granted at install before Android 6, and no prompt is shown.
            CallUnityFunction(PERMISSION_AGENT,callUnityFunc,String.valueOf(HavePermission(activity,perm)));
        }
        else
        {
            Log("Line 4");
            PermissionFragment.Request(activity,perm,callUnityFunc);
        }
    }

    /**
     * Opens this app's details page in system settings, where the user can grant a permission
     * after a denial; the URI is "package:" followed by the package name.
     */
    public static void GoToSettings(Activity activity)
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package" + ":" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
