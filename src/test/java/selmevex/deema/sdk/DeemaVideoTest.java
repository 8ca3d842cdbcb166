/*
 * Robolectric tests of the Deema video ad as Unity drives it. Each test starts the local ad
 * server, sets up a Unity activity and clears Video's static state. It then drives Video,
 * DeemaActivity, VideoDownloader, VastProcessor or DefaultMediaPicker and checks the DeemaMessage
 * calls sent to Unity, along with dialogs, toasts and started intents. The later tests build
 * DeemaActivity straight from an intent that carries a VastModel, and they record DeemaPlayer's
 * listener callbacks in the calls list. Main-looper time moves only when advance or idle runs it.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import adserver.AdServer;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import selmevex.deema.sdk.models.VastModel;
import selmevex.deema.sdk.network.VideoDownloader;
import selmevex.deema.sdk.ui.activitys.DeemaActivity;
import selmevex.deema.sdk.utils.listeners.VideoDownloaderAsyncResponse;
import selmevex.deema.sdk.utils.tools.DefaultMediaPicker;
import selmevex.deema.sdk.vast.DeemaPlayer;
import selmevex.deema.sdk.vast.processor.VastProcessor;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selmevex.deema.sdk.DeemaAdsTest.unity;
import static selmevex.deema.sdk.DeemaAdsTest.waitFor;

@RunWith(RobolectricTestRunner.class)
public class DeemaVideoTest {
    private Activity activity;
    /**
     * The ad server's root URL; the expected media, click and end-card URLs are built from it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        UnityHost.startAdServer();
        base = AdServer.start();
        // A fresh Unity activity per test hosts the video and is the context from which
        // DeemaActivity is started.
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Video keeps its one instance and its state in static fields: each test starts afresh
        for (String flag : new String[] {"clickFlag", "readyFlag", "playFlag", "isDownloading", "downloaded", "playRequested"}) {
            ReflectionHelpers.setStaticField(Video.class, flag, false);
        }
        ReflectionHelpers.setStaticField(Video.class, "videoInstance", null);
        ReflectionHelpers.setStaticField(Video.class, "waitDialog", null);
    }

    /** Builds a ready video of the served placement, plays it and opens the screen it starts. */
    private ActivityController<DeemaActivity> playReadyVideo(Video.Builder builder) throws Exception {
        // Once the first OnVideoReady has been seen, play() starts DeemaActivity; the screen is
        // then built from that very intent, so it gets the same extras.
        Video video = builder.setActivity(activity).setPlacementId(AdServer.VIDEO).build();
        unity("DeemaMessage.OnVideoReady", 1);
        video.play();
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity gives null until a start is recorded, and add always returns
        // true, so the condition is only whether the latest entry is non-null; waitFor repeats
        // until it is.
        waitFor(() -> started.add(shadowOf(activity.getApplication()).getNextStartedActivity()) && started.get(started.size() - 1) != null);
        return Robolectric.buildActivity(DeemaActivity.class, started.get(started.size() - 1)).setup();
    }

    /**
     * Runs the main-looper tasks due within the given time, which is what moves playback,
     * countdowns and timed callbacks forward.
     */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void videoPlaysToTheEndShowsTheEndCardAndPreloadsTheNext() throws Exception {
        ActivityController<DeemaActivity> screen = playReadyVideo(new Video.Builder(activity));
        // Advancing by the served video's length plays it to the end, so completion is reported as
        // true.
        advance(AdServer.VIDEO_MS);
        assertEquals("DeemaMessage.OnCompleteVideo(true)", unity("DeemaMessage.OnComplete", 1));
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // The root's third child is the end card's WebView; the served end card is image/png, and
        // it is loaded as HTML wrapping the image URL.
        WebView card = (WebView) root.getChildAt(2);
        assertEquals("<html><body><img src=\"" + base + "/media/endcard.png\" width=\"100%\" height=\"100%\"\"/></body></html>",
                shadowOf(card).getLastLoadData().data);
        // Back on the end card finishes without a dialog; the second OnVideoReady shows the next
        // video was preloaded after dismissal.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        unity("DeemaMessage.OnVideoDismiss", 1);
        unity("DeemaMessage.OnVideoReady", 2);
    }

    @Test
    public void backShowsTheDialogAndOkEndsTheVideo() throws Exception {
        ActivityController<DeemaActivity> screen = playReadyVideo(new Video.Builder(activity).setDialogConfig("Leave?", "No reward.", "Leave", "Stay"));
        new Video.Builder(activity).setPreloadDisabled(true);
        // Three seconds into the video, back opens the dialog built from the texts given to the
        // builder instead of the defaults.
        advance(3000);
        screen.get().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Leave?", "No reward.", "Leave", "Stay"), texts(dialog.findViewById(R.id.txt_title).getRootView()));
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // OK ends the video early, so completion is reported as false.
        assertEquals("DeemaMessage.OnCompleteVideo(false)", unity("DeemaMessage.OnComplete", 1));
        unity("DeemaMessage.OnVideoDismiss", 1);
    }

    /**
     * Collects the text of every TextView under the view, depth first in child order; for the back
     * dialog that gives title, description, OK and cancel.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void playWithoutAnAdShowsTheWaitDialogThenTheToast() throws Exception {
        // Placement 999 is not served and preload is off, so play() has no ad ready and opens the
        // wait dialog.
        Video video = new Video.Builder(activity).setActivity(activity).setPlacementId("999").setPreloadDisabled(true).build();
        video.play();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The dialog's neutral button cancels the play request; the failed load then arrives as
        // OnError, and no toast has been shown yet.
        unity("DeemaMessage.OnPlayRequestCanceled()", 1);
        assertEquals("DeemaMessage.OnError(No ad of type v for placement 999)", unity("DeemaMessage.OnError", 1));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A second play with still no ad ends in a second OnError and, later on, the not-available
        // toast, so the test waits for it.
        video.play();
        unity("DeemaMessage.OnError", 2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.video_toast_notavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledDownloadReportsOnTheUiThread() throws Exception {
        // The downloader's fields are set directly rather than through Video; the media URL is the
        // served video, so progress is reported.
        VideoDownloader download = new VideoDownloader(activity);
        download.activity = activity;
        download.vastModel = new VastModel();
        download.vastModel.setPickedMediaFileURL(base + "/media/video.mp4");
        download.delegate = new VideoDownloaderAsyncResponse() {
            public void onFinish() {
                calls.add("onFinish");
            }

            public void onError(String error) {
                calls.add(error + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
            }

            public void updateProgress(int progress) {
                // Cancelling on the first positive progress stops the download part way through.
                if (progress > 0) download.cancel(false);
            }
        };
        download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> !calls.isEmpty());
        // Only the bare error text is recorded, so the cancelled download reported on the main
        // looper and onFinish was never called.
        assertEquals(Arrays.asList("Error while downloading video"), calls);
    }

    @Test
    public void vastProcessorAnswersItsCodes() throws Exception {
        VastProcessor processor = new VastProcessor(new DefaultMediaPicker(activity));
        // A valid document gives 0 and a model with the served media file, the click-through and
        // an image/png end card.
        assertEquals(0, processor.process(AdServer.vast(2)));
        VastModel model = processor.getModel();
        assertEquals(base + "/media/video.mp4", model.getPickedMediaFileURL());
        assertEquals(base + "/click/301", model.getClickThrough());
        assertEquals("image/png", model.getEndCard().getCreativeType());
        String noPlayable = AdServer.vast(0).replace("video/mp4", "video/x-flv");
        // Each input maps to the code at the same index: empty gives 2, unclosed XML 3, non-VAST
        // HTML and VAST without media 4, only an flv file 5, and vast(9) 6.
        String[] bad = {"", "<VAST><Ad>", "<html><body/></html>", "<VAST version=\"3.0\"><Ad><InLine/></Ad></VAST>", noPlayable, AdServer.vast(9)};
        int[] codes = new int[bad.length];
        // A new processor per input keeps each result independent of the previous ones.
        for (int i = 0; i < bad.length; i++) codes[i] = new VastProcessor(new DefaultMediaPicker(activity)).process(bad[i]);
        assertEquals("[2, 3, 4, 4, 5, 6]", Arrays.toString(codes));
    }

    @Test
    public void pickerTakesAPlayableDownloadNearestTheScreen() throws Exception {
        String xml = "<MediaFiles>" + file("video/x-flv", "progressive", 320, 470, "flv") + file("video/mp4", "streaming", 320, 470, "stream")
                + file("video/mp4", "progressive", 1920, 1080, "big") + file("video/webm", "progressive", 480, 320, "near")
                + file("video/mp4", "progressive", 640, 360, "mid") + "</MediaFiles>";
        NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getElementsByTagName("MediaFile");
        List<Element> all = new ArrayList<>();
        for (int i = 0; i < files.getLength(); i++) all.add((Element) files.item(i));
        // The flv file and the streaming mp4 are never chosen; of the three progressive files, the
        // 480x320 one wins over 640x360 and 1920x1080.
        assertEquals("near", new DefaultMediaPicker(activity).pickVideo(all).getTextContent());
        // With only the two unplayable files left, nothing can be picked and the result is null.
        assertNull(new DefaultMediaPicker(activity).pickVideo(all.subList(0, 2)));
    }

    private static String file(String type, String delivery, int width, int height, String url) {
        return "<MediaFile type=\"" + type + "\" delivery=\"" + delivery + "\" width=\"" + width + "\" height=\"" + height + "\">" + url + "</MediaFile>";
    }

    // ---- the video screen's rules, with a listener that records DeemaPlayer's callbacks ----

    private final List<String> calls = new ArrayList<>();

    /**
     * Installs a proxy as DeemaPlayer's static listener that records each callback as its name
     * plus arguments, e.g. vastError[7], and always returns null. The intent carries the model,
     * whether skipping is allowed, and a skip delay of 5.
     */
    private ActivityController<DeemaActivity> screen(VastModel model, boolean isSkip) {
        DeemaPlayer.listener = (DeemaPlayer.VASTPlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeemaPlayer.VASTPlayerListener.class}, (p, m, a) -> calls.add(m.getName() + (a == null ? "" : Arrays.toString(a))) ? null : null);
        Intent intent = new Intent(activity, DeemaActivity.class).putExtra("BUNDLE_VASTMODEL", model)
                .putExtra("BUNDLE_ISSKIP", isSkip).putExtra("BUNDLE_SKIP", 5);
        return Robolectric.buildActivity(DeemaActivity.class, intent).setup();
    }

    private static VastModel model(boolean backDisabled, boolean showDialog) {
        VastModel model = new VastModel();
        // The media path is a file in the app's cache directory, not a served URL.
        model.setPickedMediaFileURL(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DimaCacheVideo.mp4").getAbsolutePath());
        model.setbackDisabled(backDisabled);
        model.setShowDialog(showDialog);
        return model;
    }

    @Test
    public void backIsIgnoredWhenDisabledClosesWithoutTheDialogElseAsksWithTheDefaultTexts() {
        // With back disabled, back neither finishes the screen nor opens a dialog.
        ActivityController<DeemaActivity> screen = screen(model(true, true), false);
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // With back enabled and the dialog on, back pauses the player; with no DialogConfig set,
        // the dialog shows the default string resources.
        screen = screen(model(false, true), false);
        advance(1000);
        screen.get().onBackPressed();
        MediaPlayer player = ReflectionHelpers.getField(screen.get(), "player");
        assertFalse(player.isPlaying());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList(activity.getString(R.string.skip_dialog_title), activity.getString(R.string.skip_dialog_description),
                activity.getString(R.string.skip_dialog_ok_btn), activity.getString(R.string.skip_dialog_cancel_btn)),
                texts(dialog.findViewById(R.id.txt_title).getRootView()));
        // Cancel resumes playback and keeps the screen open.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertTrue(player.isPlaying());
        assertFalse(screen.get().isFinishing());

        // With the dialog off, back finishes at once; calls holds only vastComplete[false], so the
        // two earlier screens reported nothing.
        screen = screen(model(false, false), false);
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        assertEquals(Arrays.asList("vastComplete[false]"), calls);
    }

    @Test
    public void aTapOpensTheClickThroughAndSkipComesAfterItsCountdown() throws Exception {
        VastModel model = model(false, true);
        model.setClickThrough(base + "/click/301");
        ActivityController<DeemaActivity> screen = screen(model, true);
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // Tapping the root's first child starts an ACTION_VIEW of the click-through and reports
        // vastClick.
        root.getChildAt(0).performClick();
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + base + "/click/301", opened.getAction() + " " + opened.getData());
        TextView skip = (TextView) root.getChildAt(1);
        advance(1500);
        // After 1.5 s of the 5 s skip delay the label reads four in Arabic-Indic digits; a tap
        // then does nothing, while at 5.5 s a tap finishes with vastComplete[false].
        assertEquals("٤", skip.getText().toString());
        skip.performClick();
        assertFalse(screen.get().isFinishing());
        advance(4000);
        skip.performClick();
        assertTrue(screen.get().isFinishing());
        assertEquals(Arrays.asList("vastClick", "vastComplete[false]"), calls);
    }

    @Test
    public void aPlaybackErrorReportsSeven() {
        VastModel model = model(false, true);
        model.setPickedMediaFileURL("/no/such/video.mp4");
        // A media path that does not exist fails playback while the screen is set up, so it
        // finishes at once and reports error 7.
        assertTrue(screen(model, true).get().isFinishing());
        assertEquals(Arrays.asList("vastError[7]"), calls);
    }
}
