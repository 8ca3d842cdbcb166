/*
 * Fetches a native ad for a placement, parses its JSON markup into a DeemaResponseModel, and hands
 * the result to Unity as the path of a file holding the serialised model. The Builder fills in the
 * context, activity and placement id. getObject then starts RequestAPI, whose success callback
 * runs through parseTopToModel and then parseAssetsToModel. With two assets the model is finished
 * at once; with a third, its image is downloaded on a new thread and processFinish completes the
 * model there. Outcomes reach Unity through sedUnityMsg as OnNative or OnErrorNative messages
 * rather than as return values.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import selmevex.deema.sdk.models.SuccessNativeResponse;
import selmevex.deema.sdk.network.RequestAPI;
import selmevex.deema.sdk.utils.listeners.DownloadImageAsyncResponse;
import selmevex.deema.sdk.utils.listeners.onRequestNative;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Native implements DownloadImageAsyncResponse {

    /**
     * Tag for the VastLog calls in this class, including those in the nested types.
     */
    private static String TAG = "DeemaSDKLog:Native";
    /**
     * Assets array of the most recently parsed response; processFinish(Bitmap) reads it directly,
     * while the download thread uses its own captured reference.
     */
    private JSONArray jsonArray;
    private String placementId = null;
    private Context context;
    private Activity activity;
    /**
     * Model of the latest response; parseTopToModel replaces it before parseAssetsToModel adds
     * assets to it.
     */
    private DeemaResponseModel deemaResponseModel;
    /**
     * Type code passed to RequestAPI with each request.
     */
    private String TAG_CTYPE = "n";
    private DeemaNativeListener deemaNativeListener;

    /**
     * Package-private, so code outside the package gets an instance through Builder, which also
     * sets the context that sendSuccess needs.
     */
    Native() {
        VastLog.i(TAG, "Native runs");
    }

    /**
     * Stores the listener and sends the request at once; results arrive later as Unity messages,
     * and each call issues a fresh request that overwrites the shared fields.
     */
    public void getObject(DeemaNativeListener deemaNativeListener) {
        this.deemaNativeListener = deemaNativeListener;
        sendRequest();
    }

    private void sendRequest() {

        // RequestAPI is built on every call from the fields the Builder set, so those fields must
        // be filled before getObject.
        RequestAPI requestAPI = new RequestAPI(this.activity, this.context, this.placementId, TAG_CTYPE);
        requestAPI.getResponseNative(new onRequestNative() {
            @Override
            public void onSuccess(SuccessNativeResponse successNativeResponse) {
                try {
                    // The adm field carries the ad markup as a JSON string; a parse failure goes
                    // to Unity as OnErrorNative with the exception text.
                    parseTopToModel(new JSONObject(successNativeResponse.getAdm()));

                } catch (JSONException e) {
                    e.printStackTrace();
                    sedUnityMsg("OnErrorNative", e.getMessage());
                }

            }

            @Override
            public void onError(String error) {
                try {
                    // Request errors are forwarded unchanged; sedUnityMsg already catches its own
                    // exceptions.
                    sedUnityMsg("OnErrorNative", error);
                } catch (Exception ignored) {

                }
            }
        });

    }

    private void parseTopToModel(JSONObject jsonResponse) {
        DeemaResponseModel modelTemp = new DeemaResponseModel();
        Links linksTemp = new Links();

        try {
            //get the top level variables
            modelTemp.setVersion(jsonResponse.getString("ver"));
            // A missing "link", "url" or other required key throws JSONException, which skips the
            // assignment to deemaResponseModel below and sends OnErrorNative instead.
            linksTemp.setUrl(jsonResponse.getJSONObject("link").getString("url"));
            linksTemp.setClicktrackers(Tools.toStringArray(jsonResponse.getJSONObject("link").getJSONArray("clicktrackers")));
            modelTemp.setLinks(linksTemp);
            modelTemp.setImptrackers(Tools.toStringArray(jsonResponse.getJSONArray("imptrackers")));
            modelTemp.setJstracker(jsonResponse.getString("jstracker"));

            // Assigned only after every top-level key has parsed, so parseAssetsToModel works on a
            // model whose top level is complete.
            deemaResponseModel = modelTemp;

            //goto assets
            parseAssetsToModel(jsonResponse);

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }
    }

    private void parseAssetsToModel(JSONObject jsonResponse) {

        try {
            jsonArray = jsonResponse.getJSONArray("assets");

            // Title is read from index 0 and description from index 1; with zero or one asset,
            // getJSONObject throws and the catch sends OnErrorNative.
            if (jsonArray.length() <= 2 && jsonArray != null) {
                Assets nativeModel = new Assets();
                JSONObject jsonObjectTitle = jsonArray.getJSONObject(0);
                JSONObject jsonObjectDescription = jsonArray.getJSONObject(1);

                //set Title and Description
                nativeModel.setTitle(getTitle(jsonObjectTitle));
                nativeModel.setDescription(getDescription(jsonObjectDescription));
                deemaResponseModel.setAssets(nativeModel);

                // Text-only ads complete synchronously on the thread that delivered the request
                // callback.
                sendSuccess(deemaResponseModel);


            } else if (jsonArray.length() > 2) {
                // Only index 2 is treated as the image and later entries are ignored; indexes 0
                // and 1 are read afterwards in processFinish.
                JSONObject jsonObjectImage = jsonArray.getJSONObject(2);

                downloadImageToBitmap(jsonObjectImage);
            }


        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }

    }

    /**
     * Fills what it can; on a missing key it sends OnErrorNative but still returns the partly
     * filled Title, so the caller goes on and may also send OnNative.
     */
    private Title getTitle(JSONObject jsonResponse) {
        Title title = new Title();
        try {
            title.setId(jsonResponse.getString("id"));
            title.setTitle(jsonResponse.getJSONObject("title").getString("text"));

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }
        return title;
    }

    /**
     * Works like getTitle for the description asset, whose text sits under data.value instead of
     * title.text.
     */
    private Description getDescription(JSONObject jsonResponse) {
        Description description = new Description();
        try {
            description.setId(jsonResponse.getString("id"));
            description.setDescription(jsonResponse.getJSONObject("data").getString("value"));

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }
        return description;

    }

    /**
     * Builds the image asset from id, img.w and img.h and attaches the raw downloaded bytes; a
     * null array is only logged.
     */
    private Image getImage(JSONObject jsonResponse, byte[] bitmap) {
        Image image = new Image();

        try {
            image.setId(jsonResponse.getString("id"));
            JSONObject tempImg = jsonResponse.getJSONObject("img");
            image.setWidth(tempImg.getInt("w"));
            image.setHeight(tempImg.getInt("h"));
            image.setImageBytes(bitmap);

            if (bitmap == null) {
                VastLog.e(TAG, "Media URL is null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }

        return image;

    }

    /**
     * Bitmap variant used on the AsyncTask path; it reads the same keys but stores a decoded
     * Bitmap instead of bytes.
     */
    private Image getImage(JSONObject jsonResponse, Bitmap bitmap) {
        Image image = new Image();

        try {
            image.setId(jsonResponse.getString("id"));
            JSONObject tempImg = jsonResponse.getJSONObject("img");
            image.setWidth(tempImg.getInt("w"));
            image.setHeight(tempImg.getInt("h"));
            image.setImage(bitmap);

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }

        return image;

    }

    private void downloadImageToBitmap(final JSONObject jsonResponse) {

        try {

            // img is read on the calling thread, so a missing img object reports an error before
            // any thread starts.
            final JSONObject tempImg = jsonResponse.getJSONObject("img");
            // This request's assets and model, which a later getObject replaces in the fields.
            final JSONArray assets = jsonArray;
            final DeemaResponseModel model = deemaResponseModel;
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {

                        // Blocking network download, which is why it runs off the calling thread;
                        // a null result means no image bytes were obtained.
                        byte[] bitmap = Tools.downloadImageByte(tempImg.getString("url"));


                        if (bitmap != null) {
                            // Passes the captured array and model instead of the fields, so a
                            // newer request cannot change what this thread completes.
                            processFinish(bitmap, assets, model);
                        } else {
                            VastLog.e(TAG, "Media URL is null");
                            sedUnityMsg("OnErrorNative", "Media URL is null");

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        VastLog.e(TAG, e.getMessage());
                        sedUnityMsg("OnErrorNative", e.getMessage());
                    }
                }
            });
            thread.start();

        } catch (JSONException e) {
            e.printStackTrace();
            VastLog.e(TAG, e.getMessage());
            sedUnityMsg("OnErrorNative", e.getMessage());
        }

    }

    @Override
    public void processFinish(Bitmap output) {
        try {
            Assets nativeModel = new Assets();
            JSONObject jsonObjectTitle = jsonArray.getJSONObject(0);
            JSONObject jsonObjectDescription = jsonArray.getJSONObject(1);
            JSONObject jsonObjectImage = jsonArray.getJSONObject(2);

            //add assets value
            nativeModel.setTitle(getTitle(jsonObjectTitle));
            nativeModel.setDescription(getDescription(jsonObjectDescription));
            nativeModel.setImage(getImage(jsonObjectImage, output));

            deemaResponseModel.setAssets(nativeModel);
            sendSuccess(deemaResponseModel);

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }
    }

    /**
     * The parameters shadow the fields, so the thread's captured values are used here. This runs
     * on the download thread, so sendSuccess and its Unity message also happen there.
     */
    private void processFinish(byte[] output, JSONArray jsonArray, DeemaResponseModel deemaResponseModel) {
        try {
            Assets nativeModel = new Assets();
            JSONObject jsonObjectTitle = jsonArray.getJSONObject(0);
            JSONObject jsonObjectDescription = jsonArray.getJSONObject(1);
            JSONObject jsonObjectImage = jsonArray.getJSONObject(2);

            //add assets value
            nativeModel.setTitle(getTitle(jsonObjectTitle));
            nativeModel.setDescription(getDescription(jsonObjectDescription));
            nativeModel.setImage(getImage(jsonObjectImage, output));

            deemaResponseModel.setAssets(nativeModel);
            sendSuccess(deemaResponseModel);

        } catch (JSONException e) {
            e.printStackTrace();
            sedUnityMsg("OnErrorNative", e.getMessage());
        }
    }

    private void sedUnityMsg(String method, String message) {
        try {
            // Invokes the method named by the first argument on the Unity GameObject
            // "DeemaMessage"; any exception is only logged.
            UnityPlayer.UnitySendMessage("DeemaMessage", method, message);

        } catch (Exception ex) {
            VastLog.e(TAG, ex.getMessage());
        }
    }

    private void sendSuccess(DeemaResponseModel deemaResponseModel) {
        File file = null;

        try {
            // The model is serialised and written to the app cache directory under a name equal to
            // the current time in milliseconds; Unity receives only this path and reads the bytes
            // itself.
            byte[] responseByte = deemaResponseModel.toByteArray();
            file = new File(context.getCacheDir().getAbsolutePath() + "/" + System.currentTimeMillis());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(responseByte);
            }
            sedUnityMsg("OnNative", file.getAbsolutePath());

        } catch (FileNotFoundException fileNotFoundException) {
            sedUnityMsg("OnErrorNative", fileNotFoundException.getMessage());

        } catch (IOException ex) {
            sedUnityMsg("OnErrorNative", ex.getMessage());

        } finally {
            // OnNative is sent only once the whole file is written; a failed write sends only the
            // catch's OnErrorNative. A failure before the File object exists ends here.
            if (file == null) {
                sedUnityMsg("OnErrorNative", "Media URL is null");
            }
        }
    }

    /**
     * Downloads a Bitmap in the background and hands it to delegate.processFinish in
     * onPostExecute; delegate must be assigned before execute, because onPostExecute dereferences
     * it without a check.
     */
    private class AsyncGettingBitmapFromUrl extends AsyncTask<String, Void, Bitmap> {

        private String url;
        public DownloadImageAsyncResponse delegate = null;

        public AsyncGettingBitmapFromUrl(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            VastLog.i(TAG, "Start download image doInBackground");
            // url comes from the constructor; any arguments passed to execute are ignored.
            return Tools.downloadImage(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            delegate.processFinish(bitmap);
        }
    }

    //The Builder class for build Native ads.
    public static class Builder {
        /**
         * One Native per Builder; build returns this same instance every time, so setters called
         * after build still change it.
         */
        private Native aNative = new Native();

        /**
         * The context is required because sendSuccess writes into its cache directory.
         */
        public Builder(Context context) {
            this.aNative.context = context;
        }

        /**
         * Stored and handed to RequestAPI on each request.
         */
        public Builder setActivity(Activity activity) {
            this.aNative.activity = activity;
            return this;
        }

        public Builder setPlacementId(String id) {
            this.aNative.placementId = id;
            return this;
        }

        public Native build() {
            VastLog.i(TAG, "Build Run!");
            return aNative;
        }

    }
}
