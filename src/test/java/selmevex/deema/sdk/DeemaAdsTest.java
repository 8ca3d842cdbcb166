/*
 * Exercises the ad SDK's banner, native and video-reply code against a local ad server that
 * UnityHost starts before each test. Results reach Unity as log messages under the "Unity" tag.
 * unity() polls those messages while waitFor keeps idling the main looper with real sleeps,
 * because requests run on other threads. A native ad is written by the SDK to a cache file whose
 * path comes in the OnNative message, and bytes() builds the layout that file is expected to have.
 * Private parsers are called through ReflectionHelpers so they can be fed JSON directly.
 */
package selmevex.deema.sdk;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

import adserver.AdServer;
import com.unity3d.player.UnityHost;
import com.unity3d.player.UnityPlayerActivity;

import selmevex.deema.sdk.models.SuccessVideoResponse;
import selmevex.deema.sdk.network.RequestAPI;
import selmevex.deema.sdk.utils.listeners.onRequestVideo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeemaAdsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        UnityHost.startAdServer();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    /** Runs the device until done holds (15 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round idles the looper and sleeps 20 ms. After 15 s the error lists every Unity
        // message so far, which shows what did arrive.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("still waiting; Unity got " + ShadowLog.getLogsForTag("Unity"));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the device until Unity has got the given number of messages starting with the given text; answers the last. */
    static String unity(String start, int times) throws InterruptedException {
        List<String> got = new ArrayList<>();
        waitFor(() -> {
            got.clear();
            // got is rebuilt from the whole log each round, so messages are never counted twice.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) if (item.msg.startsWith(start)) got.add(item.msg);
            return got.size() >= times;
        });
        // For times = 1 this is the first matching message; in general it is the times-th.
        return got.get(times - 1);
    }

    @Test
    public void bannerLoadsTheAdHtmlAtItsPosition() throws Exception {
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        new Banner.Builder(layout).setActivity(activity).setPlacementId(AdServer.BANNER)
                .setBannerPosition(BannerPosition.BOTTOM).build().show();
        waitFor(() -> layout.getChildCount() > 0);
        // The banner's first child is a WebView, and its last loaded HTML must link to the local
        // server and the banner image.
        String html = shadowOf((WebView) layout.getChildAt(0)).getLastLoadData().data;
        assertTrue(html, html.contains("<body>\n<a href=\"http://127.0.0.1:") && html.contains("/media/banner.png"));
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity);
    }

    @Test
    public void bannerRequestsStopWithItsActivity() throws Exception {
        ActivityController<UnityPlayerActivity> screen = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Threads running before the banner exists are recorded so that only new Timer threads are
        // waited on.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Banner banner = new Banner.Builder(new FrameLayout(screen.get())).setActivity(screen.get()).setPlacementId(AdServer.BANNER).build();
        banner.show();
        // show is called twice, and no timer started by either call may outlive the destroyed
        // activity.
        banner.show();
        screen.pause().stop().destroy();
        // java.util.Timer names its threads "Timer-N" by default, which is how the banner's timers
        // are found.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theAdRequestCarriesTheDeviceValues() throws Exception {
        // The operator name contains an ampersand, so it must be encoded in the request URL to
        // come back whole as the carrier parameter.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("AT&T");
        new Native.Builder(activity).setPlacementId("999").build().getObject(null);
        assertEquals("DeemaMessage.OnErrorNative(No ad of type n for placement 999)", unity("DeemaMessage.OnErrorNative", 1));
        // The first HttpTools log line holds the request URL after a four-character prefix, which
        // substring(4) drops.
        HttpUrl request = HttpUrl.get(ShadowLog.getLogsForTag("DeemaSDKLog:HttpTools").get(0).msg.substring(4));
        assertEquals("AT&T 320", request.queryParameter("carrier") + " " + request.queryParameter("w"));
    }

    /** Strings with their length before them, ints as 4 bytes, byte arrays as they are. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof byte[] ? (byte[]) p : p instanceof String ? ((String) p).getBytes(StandardCharsets.UTF_8) : null;
            // A String writes its UTF-8 length, an Integer writes itself, both as 4 big-endian
            // bytes, and a byte array writes no prefix. For example, bytes("ab", 7) gives 00 00 00
            // 02 61 62 00 00 00 07.
            if (!(p instanceof byte[])) out.write(ByteBuffer.allocate(4).putInt(b == null ? (Integer) p : b.length).array(), 0, 4);
            if (b != null) out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    @Test
    public void nativeWritesTheAdWithItsImageToACacheFile() throws Exception {
        new Native.Builder(activity).setActivity(activity).setPlacementId(AdServer.NATIVE).build().getObject(null);
        // The regex keeps only the text between the parentheses, which is the cache file path.
        byte[] file = Files.readAllBytes(Paths.get(unity("DeemaMessage.OnNative(", 1).replaceAll(".*\\((.*)\\)", "$1")));
        // The base URL builds the expected links and fetches the same image bytes that the SDK
        // downloaded.
        String base = AdServer.start();
        byte[] image;
        try (InputStream in = new URL(base + "/media/native.png").openStream()) {
            image = in.readAllBytes();
        }
        byte[] title = bytes("1", "Knattar Champions"), description = bytes("2", "Play the new season now");
        // The image asset is its id, the image length and bytes, then four ints exactly as the
        // file is expected to hold them.
        byte[] img = bytes("3", image.length, image, 4, 120, 4, 120);
        byte[] assets = bytes(title.length, title, description.length, description, img.length, img);
        byte[] links = bytes(base + "/click/201", base + "/track/click");
        // The expected file is the version, the length-prefixed links block, an empty string (a
        // zero length), the length-prefixed assets block, then the impression tracker.
        assertArrayEquals(bytes("1.2", links.length, links, "", assets.length, assets, base + "/track/impression"), file);
    }

    @Test
    public void nativeWithoutAnImageWritesItsTexts() throws Exception {
        // parseTopToModel is fed an ad with a title and a data asset but no image, skipping the
        // network.
        ReflectionHelpers.callInstanceMethod(new Native.Builder(activity).build(), "parseTopToModel", ClassParameter.from(JSONObject.class,
                new JSONObject("{\"ver\": \"1\", \"link\": {\"url\": \"u\", \"clicktrackers\": []}, \"imptrackers\": [], \"jstracker\": \"\","
                        + " \"assets\": [{\"id\": \"1\", \"title\": {\"text\": \"T\"}}, {\"id\": \"2\", \"data\": {\"value\": \"D\"}}]}")));
        byte[] file = Files.readAllBytes(Paths.get(unity("DeemaMessage.OnNative(", 1).replaceAll(".*\\((.*)\\)", "$1")));
        byte[] title = bytes("1", "T"), description = bytes("2", "D"), links = bytes("u");
        // A zero length stands where the image block would be, and no image bytes follow.
        byte[] assets = bytes(title.length, title, description.length, description, 0);
        // With version "1" and an empty imptrackers list, nothing follows the assets block.
        assertArrayEquals(bytes("1", links.length, links, "", assets.length, assets), file);
    }

    @Test
    public void requestApiParsesTheServersReplies() throws Exception {
        List<String> got = new ArrayList<>();
        RequestAPI api = new RequestAPI(activity, activity, AdServer.VIDEO, "v");
        // The listener is swapped in by reflection so that every success or error is captured in
        // order.
        ReflectionHelpers.setField(api, "requestVideo", new onRequestVideo() {
            @Override
            public void onSuccess(SuccessVideoResponse reply) {
                got.add(reply.getSkip() + " " + reply.getSkipmin() + " " + reply.getAdm());
            }

            @Override
            public void onError(String error) {
                got.add("error " + error);
            }
        });
        String ad = "{\"placementId\": 301, \"adm\": \"<VAST/>\", \"deal\": \"d\", \"pricing-cpm\": 1.5, ";
        // The five replies are an error, skip 1 without skipmin, skip 1 with skipmin, skip 0 with
        // skipmin, and no adm. The expected results show that skipmin is required only when skip
        // is 1 and is read as 0 otherwise, and that parse errors arrive as org.json's "No value
        // for" messages.
        for (String reply : new String[] {"{\"error\": \"No fill\"}", ad + "\"skip\": 1}", ad + "\"skip\": 1, \"skipmin\": 5}",
                ad + "\"skip\": 0, \"skipmin\": 5}", "{\"placementId\": 301, \"skip\": 0}"}) {
            ReflectionHelpers.callInstanceMethod(api, "jsonToModel",
                    ClassParameter.from(JSONObject.class, new JSONObject(reply)), ClassParameter.from(String.class, "v"));
        }
        assertEquals(Arrays.asList("error No fill", "error No value for skipmin", "true 5 <VAST/>", "false 0 <VAST/>",
                "error No value for adm"), got);
    }

    @Test
    public void nativeReportsAnUnservedPlacement() throws Exception {
        new Native.Builder(activity).setPlacementId("999").build().getObject(null);
        // The prefix "DeemaMessage.OnError" also matches OnErrorNative, which is the message
        // expected for a placement the server does not serve.
        assertEquals("DeemaMessage.OnErrorNative(No ad of type n for placement 999)", unity("DeemaMessage.OnError", 1));
    }
}
