/*
 * Drives the full-screen ad activity against a local HTTP server that each test starts on a free
 * loopback port and records every request in. open puts an ad object of the given type into the
 * activity's bundle, with media and report URLs that point at that server. It also registers media
 * info so that the shadow media player can prepare and play the ad URL. waitFor alternates
 * main-looper idling with real sleeps because the server answers on its own threads, while play
 * only advances the looper clock.
 */
package com.dallero.sdk.ADView;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ADViewTest {
    private HttpServer server;
    /** What the ad server was asked: path and body. It fails the first request, then serves an image. */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which open reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().getPath() + " " + new String(x.getRequestBody().readAllBytes()));
            // The first request gets an empty body and status 500. Every later request gets the
            // app icon PNG with status 200.
            byte[] png = requests.size() > 1 ? Files.readAllBytes(Paths.get("src/main/res/drawable/app_icon.png")) : new byte[0];
            // A length of -1 tells HttpServer there is no body; otherwise the exact byte count is
            // sent.
            x.sendResponseHeaders(png.length > 0 ? 200 : 500, png.length > 0 ? png.length : -1);
            x.getResponseBody().write(png);
            // Closing the exchange ends the response; without it the client would keep waiting.
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ActivityController<ADView> open(int type) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registers a 30000 ms duration and a 100 ms preparation delay for the ad URL. Without it
        // the shadow player has no media for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "ad"), new ShadowMediaPlayer.MediaInfo(30000, 100));
        Bundle bundle = new Bundle();
        // The id "ad7" and the media URL given here reappear in the body of the interrupted
        // report.
        bundle.putParcelable("KEY_AD_OBJECT", new com.dallero.sdk.a.a.a(type, 0, "ad7", url + "ad", url + "report", "main"));
        bundle.putBoolean("closeEnable", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ADView.class).putExtra("bundle", bundle);
        return Robolectric.buildActivity(ADView.class, intent).setup();
    }

    private static View shown(ADView screen) {
        // Walks from the content frame to its first child's first child, which is the ad view the
        // tests cast.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give about 5 s before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void imageAdFillsTheScreenLoadsAgainAfterAPauseUntilLoadedAndCloses() throws Exception {
        ActivityController<ADView> screen = open(2);
        com.dallero.sdk.c.b.a ad = (com.dallero.sdk.c.b.a) shown(screen.get());
        ImageView image = (ImageView) ad.getChildAt(0);
        waitFor(() -> !requests.isEmpty());
        // The first request fails with 500, so pausing and resuming is expected to fetch the ad
        // again until the image has a drawable.
        waitFor(() -> {
            screen.pause().resume();
            return image.getDrawable() != null;
        });
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().height);
        screen.pause().resume();
        Thread.sleep(200);
        // Once the image is loaded, a further pause and resume must not fetch again. The 200 ms
        // sleep lets any stray request arrive, and exactly two empty-body "/ad " requests are
        // expected.
        assertEquals(Arrays.asList("/ad ", "/ad "), requests);
        ad.getChildAt(1).performClick();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void videoAdPlaysPausesOnStopResumesAndClosesAtItsEnd() {
        ActivityController<ADView> screen = open(1);
        com.dallero.sdk.c.d.a video = (com.dallero.sdk.c.d.a) shown(screen.get());
        MediaPlayer player = video.getMediaPlayer();
        // One second covers the 100 ms preparation delay registered in open.
        play(1000);
        assertTrue(player.isPlaying());
        screen.pause().stop();
        assertFalse(player.isPlaying());
        screen.restart().resume();
        assertTrue(player.isPlaying());
        // Advancing past the registered 30000 ms duration ends the video, which is expected to
        // close the activity.
        play(30000);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // After destroy the view drops its player, and the shadow reports that player as released.
        assertNull(video.getMediaPlayer());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void turningTheScreenReportsTheInterruptedAdWarnsAndCloses() throws Exception {
        ActivityController<ADView> screen = open(1);
        // Turning the screen to landscape is expected to POST an interrupted report to /report,
        // show one toast, broadcast the unregister action and finish.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        waitFor(() -> !requests.isEmpty());
        assertTrue(requests.get(0), requests.get(0).startsWith("/report event=interrupted&ad=ad7&media=http"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("com.dallero.sdk.AdView.UNREGISTER",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theAdSurvivesTheSavedState() {
        // recreate saves and restores the state, so the ad object must come back from the bundle
        // for the video to play and close.
        ActivityController<ADView> screen = open(1).recreate();
        com.dallero.sdk.c.d.a video = (com.dallero.sdk.c.d.a) shown(screen.get());
        play(1000);
        assertTrue(video.getMediaPlayer().isPlaying());
        video.getChildAt(1).performClick();
        assertTrue(screen.get().isFinishing());
    }
}
