/*
 * Static helpers used across the SDK, with no shared state beyond constants: SHA-1 hashing to hex,
 * checking and requesting fine location permission, pixel conversion, fetching remote images
 * through HttpTools, saving and loading serialized models in private app files, wrapping markup in
 * HTML pages, converting JSON arrays, replacing digits, picking an end card type and building the
 * default skip dialog texts. getObjFromFile reads back what saveObjToFile wrote under the same
 * key, such as vObj. Download and cache failures are logged and returned as null rather than
 * thrown.
 */
package selmevex.deema.sdk.utils.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import selmevex.deema.sdk.DialogConfig;
import selmevex.deema.sdk.R;
import selmevex.deema.sdk.models.EndCardType;
import selmevex.deema.sdk.models.SuccessVideoResponse;
import selmevex.deema.sdk.models.VastModel;
import selmevex.deema.sdk.models.VastResource;
import selmevex.deema.sdk.network.HttpTools;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class Tools {
    private static String TAG = "DeemaSDKLog:Tools";
    /**
     * Maps a nibble value 0 to 15 to its uppercase hex digit; bytesToHex indexes it twice per
     * byte.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * File names used as the key for saveObjToFile and getObjFromFile; DeemaPlayer reads its
     * cached model from vObj.
     */
    public static final String vObj = "vObj.tmp", rObj = "rObj.tmp";


    /**
     * Hashes the UTF-8 bytes of the input and returns 40 uppercase hex characters, since SHA-1
     * yields 20 bytes; if the algorithm or encoding is unavailable the error is only printed and
     * null is returned.
     */
    public static String sha1Hash(String toHash) {
        String hash = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = toHash.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();
            hash = bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Writes two characters per byte, high nibble first, so the result is twice the input length
     * and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask undoes sign extension: byte -1 would become int -1 and give a negative
            // index, but masked it is 255, giving F and F.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * True only when ACCESS_FINE_LOCATION is already granted; it never prompts the user.
     */
    public static boolean checkPermission(Activity activity) {
        int res = ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, int requestCode) {
        // If the system says a rationale should be shown, the user has refused before, so the
        // method only logs and does not prompt again; otherwise it prompts and the result goes to
        // the activity's permission callback with requestCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, ACCESS_FINE_LOCATION))
            VastLog.d(TAG, "GPS permission denied");
        else
            ActivityCompat.requestPermissions(activity, new String[]{ACCESS_FINE_LOCATION}, requestCode);
    }

    public static int convertPixelsToDp(int px, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Integer arithmetic, multiplying first so no density factor is truncated, e.g. 300 px
        // at 480 dpi gives 300 * 160 / 480 = 100, and at 120 dpi 400.
        return px * DisplayMetrics.DENSITY_DEFAULT / metrics.densityDpi;
    }

    /**
     * Returns null when no stream comes back, on an IOException, or when BitmapFactory cannot
     * decode the bytes, so callers must check for null.
     */
    public static Bitmap downloadImage(String URL) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        try {
            InputStream in = HttpTools.getHttpConnectionByOkhttp(URL);
            if (in != null) {
                byte[] bytes = inputStreamToByteArray(in);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The stream is closed here only after a full read; on a read error
                // inputStreamToByteArray has already closed it before rethrowing.
                in.close();
            } else
                VastLog.e(TAG, "Media file is null");
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Media file is null");
        }
        return bitmap;
    }

    /**
     * Same fetch as downloadImage but returns the raw bytes without decoding; null on the same
     * failures.
     */
    public static byte[] downloadImageByte(String URL) {
        byte[] byteArr = null;
        try {
            InputStream in = HttpTools.getHttpConnectionByOkhttp(URL);
            if (in != null) {
                byteArr = inputStreamToByteArray(in);
                in.close();
            } else
                VastLog.e(TAG, "Media file is null");
        } catch (IOException e) {
            e.printStackTrace();
            VastLog.e(TAG, "Media file is null");
        }
        return byteArr;
    }

    /**
     * Reads in 1024-byte chunks until end of stream. A read error is logged and thrown, after the
     * stream is closed; otherwise the stream is left open for the caller to close.
     */
    private static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        int nRead;
        byte[] data = new byte[1024];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            while ((nRead = is.read(data)) != -1)
                outputStream.write(data, 0, nRead);
        } catch (Exception e) {
            VastLog.e(TAG, "Media file is null");
            is.close();
            // Rethrowing the caught Exception compiles under throws IOException because the try
            // body can throw only IOException and unchecked exceptions.
            throw e;
        }
        return outputStream.toByteArray();
    }

    /**
     * Java-serializes the model into a private app file named by key, replacing any earlier
     * contents; failures, including NotSerializableException, are logged and not thrown.
     */
    public static void saveObjToFile(Context context, VastModel object, String key) {
        try {
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            // Closing the object stream flushes its buffered data to the file before the file
            // stream is closed.
            if (os != null) os.close();
            if (fos != null) fos.close();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            VastLog.e(TAG, "Cache object error: " + fe.getMessage());
        } catch (IOException io) {
            io.printStackTrace();
            VastLog.e(TAG, "Cache object error: " + io.getMessage());
        }
    }

    /**
     * Same as the VastModel overload for a SuccessVideoResponse, but errors are logged without a
     * stack trace.
     */
    public static void saveObjToFile(Context context, SuccessVideoResponse object, String key) {
        try {
            FileOutputStream fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            if (os != null) os.close();
            if (fos != null) fos.close();
        } catch (FileNotFoundException fe) {
            VastLog.e(TAG, "Cache object error: " + fe.getMessage());
        } catch (IOException io) {
            VastLog.e(TAG, "Cache object error: " + io.getMessage());
        }
    }

    /**
     * Returns null if the file is missing, unreadable or holds a class that cannot be loaded; the
     * unchecked cast means a wrong target type fails only where the caller assigns the result.
     */
    public static <T> T getObjFromFile(Context context, String key) {
        Object object = null;
        try (FileInputStream fis = context.openFileInput(key);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // Try-with-resources closes the object stream and then the file stream, even when
            // reading fails.
            object = is.readObject();
        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            VastLog.e(TAG, "Get cache object error: " + fe.getMessage());
        } catch (IOException io) {
            io.printStackTrace();
            VastLog.e(TAG, "Get cache object error: " + io.getMessage());
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
            VastLog.e(TAG, "Get cache object error: " + c.getMessage());
        }
        return (T) object;
    }

    public static String getHtmlBody(String htmlBody) {
        String html = "<html>\n" +
                "<head>\n" +
                "<title>Ads</title>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "%s" +
                "</body>\n" +
                "\n" +
                "</html>";
        // The body is passed as a format argument, not part of the pattern, so a percent sign in
        // it is copied as is; a null body becomes the text null.
        return String.format(html, htmlBody);
    }


    /**
     * Builds a page with one img tag sized to fill the view, with the media string inserted as the
     * src value.
     */
    public static String getImageHtmlTag(String media) {
        return "<html>" +
                "<body>" +
                "<img src=\"" + media + "\" width=\"100%\" height=\"100%\"\"/>" +
                "</body>" +
                "</html>";
    }

    /**
     * Null gives null; each element is read with optString, so numbers and other values come back
     * as their string form.
     */
    public static String[] toStringArray(JSONArray array) {
        if (array == null)
            return null;
        String[] arr = new String[array.length()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = array.optString(i);
        }
        return arr;
    }

    /**
     * Each ASCII digit indexes the table by its offset from the zero character, so 15 becomes ١٥
     * and letters pass through unchanged.
     */
    public static String arabicToChars(String text) {
        char[] arabic = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // only ASCII digits map into the table; other digits are kept as they are
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9')
                sb.append(arabic[text.charAt(i) - '0']);
            else
                sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Matches the creative type by prefix, so image/png gives IMAGE; a null resource, a null type
     * or an unknown prefix returns null.
     */
    public static EndCardType getEndCardType(VastResource vastResource) {
        EndCardType endCardType = null;
        if (vastResource != null && vastResource.getCreativeType() != null)
            if (vastResource.getCreativeType().startsWith("iframe"))
                endCardType = EndCardType.IFRAME;
            else if (vastResource.getCreativeType().startsWith("image"))
                endCardType = EndCardType.IMAGE;
            else if (vastResource.getCreativeType().startsWith("html"))
                endCardType = EndCardType.HTML;
        return endCardType;
    }

    /**
     * Reads the skip dialog title, description and button labels from string resources, so they
     * follow the context's locale.
     */
    public static DialogConfig getDialogConfigDefault(Context context){
        DialogConfig temp = new DialogConfig();
        temp.setTitle(context.getString(R.string.skip_dialog_title));
        temp.setDescription(context.getString(R.string.skip_dialog_description));
        temp.setOkButtonText(context.getString(R.string.skip_dialog_ok_btn));
        temp.setCancelButtonText(context.getString(R.string.skip_dialog_cancel_btn));
        return temp;
    }

}
