/*
 * Shows refreshing HTML banner ads in a WebView added to a caller's FrameLayout. Builder fills in
 * the layout, context, activity and placement. show starts a Timer that requests a banner through
 * RequestAPI now and then every 25 seconds. A successful response's markup is posted to the main
 * thread, where the WebView is made once and then reloaded; errors go to Unity as an OnErrorBanner
 * message. The activity must be set before show, since the timer registers lifecycle callbacks on
 * the activity's application.
 */
package selmevex.deema.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import selmevex.deema.sdk.models.SuccessBannerResponse;
import selmevex.deema.sdk.network.RequestAPI;
import selmevex.deema.sdk.utils.listeners.onRequestBanner;
import selmevex.deema.sdk.utils.tools.Tools;
import selmevex.deema.sdk.utils.tools.VastLog;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class Banner {

    private String placementId;
    private String TAG = "DeemaSDKLog:Banner";
     private String TAG_CTYPE = "b";

    private FrameLayout layout;

    private Context context;
    private Activity activity;

    private WebView webView;

    private DeemaBannerListener bannerListener;
    /**
     * Set true once markup is loaded and false after a failed request; a failed request does not
     * remove the WebView, so the previous ad stays in the layout.
     */
    private boolean isShowing = false;
    private Timer timer;


    Banner() {
        this.placementId = null;
    }

    public boolean isShowing() {
        return this.isShowing;
    }

    /**
     * Each call replaces the request loop with a new one, starting with a request now.
     */
    public void show() {
        startTimer();
    }


    private void sendRequest() {
        // A new RequestAPI is built on every timer tick with the same activity, placement and
        // TAG_CTYPE.
        RequestAPI requestAPI = new RequestAPI(this.activity, this.context, this.placementId, this.TAG_CTYPE);
        requestAPI.getResponseBanner(new onRequestBanner() {
            @Override
            public void onSuccess(SuccessBannerResponse successBannerResponse) {
                loadWebView(successBannerResponse.getAdm());
            }

            @Override
            public void onError(String errorMessage) {
                VastLog.e(TAG, "Error:" + errorMessage);
                sedUnityMsg("OnErrorBanner",errorMessage);
                isShowing = false;
            }
        });

    }

    private void loadWebView(String htmlContent) {
        // WebView calls must run on the main thread whatever thread the response callback arrives
        // on, and posting keeps loads in arrival order.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                // The first successful response creates the WebView with JavaScript on and adds it
                // to the layout; later responses only reload its content.
                if (webView == null) {
                    webView = new WebView(activity);
                    webView.getSettings().setJavaScriptEnabled(true);
                    layout.addView(webView);
                    webView.setBackgroundColor(Color.TRANSPARENT);
                    loadDataInWebView(htmlContent);
                } else {
                    loadDataInWebView(htmlContent);
                }
            }
        });
    }

    private void loadDataInWebView(String htmlContent) {
        try {
            // The markup passes through Tools.getHtmlBody before loading; any exception is logged
            // and isShowing keeps its previous value.
            webView.loadData(Tools.getHtmlBody(htmlContent), "text/html; charset=utf-8", "UTF-8");
            isShowing = true;
        } catch (Exception e) {
            VastLog.e(TAG, e.getMessage());
        }
    }

    /**
     * The task runs on the Timer's own thread, with no delay before the first request. The timer
     * stops when the activity is destroyed.
     */
    private void startTimer() {
        // A repeat call only cancels the old timer, so the lifecycle callback is registered just
        // once, on the first show.
        if (timer != null) {
            timer.cancel();
        } else {
            activity.getApplication().registerActivityLifecycleCallbacks(new AdTraceActivityLifeCycle() {
                @Override
                public void onActivityDestroyed(Activity destroyed) {
                    // Only the banner's own activity stops the current timer, and the callback
                    // then unregisters itself so it runs once.
                    if (destroyed == activity) {
                        timer.cancel();
                        destroyed.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
        timer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                sendRequest();
                VastLog.i(TAG, "Is Runing!");
            }
        };

        // request a new banner now and then every 25 seconds
        timer.schedule(refreshTask, 0l, 25000);
    }

    private void sedUnityMsg(String methodName,String errorText){
        try{
            // Sends to the Unity object named DeemaMessage; any exception is logged rather than
            // thrown to the request callback.
            UnityPlayer.UnitySendMessage("DeemaMessage", methodName, errorText);
        }catch (Exception e){
            VastLog.e(TAG, e.getMessage());
        }
    }

    public static class Builder {
        private Banner banner;

        /**
         * The banner takes its context from the layout, so the layout must be non-null.
         */
        public Builder(FrameLayout layout) {
            this.banner = new Banner();
            this.banner.layout = layout;
            this.banner.context = layout.getContext();
        }

        public Builder setActivity(Activity activity) {
            this.banner.activity = activity;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.banner.placementId = placementId;
            return this;
        }

        public Builder setCallBack(DeemaBannerListener bannerListener) {
            this.banner.bannerListener = bannerListener;
            return this;
        }

        /**
         * Gravity is applied later on the main thread by casting the layout's params to
         * FrameLayout.LayoutParams, so by then the layout must already carry params of that type.
         */
        public Builder setBannerPosition(final BannerPosition bannerPosition){
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) banner.layout.getLayoutParams();
                    layoutParams.gravity = bannerPosition.position();
                    banner.layout.setLayoutParams(layoutParams);
                }
            });
            return this;
        }

        public Banner build() {
            return this.banner;
        }
    }

}
