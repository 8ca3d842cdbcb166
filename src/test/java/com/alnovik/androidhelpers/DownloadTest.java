/*
 * Tests Bridge's background downloads. DownloadInBackground starts DownloaderService, which
 * download() runs by hand; the service enqueues a request with DownloadManager and stores the
 * download's id against its queue id in the "DownloaderService" preferences, with a "que:<queue
 * id>" entry too. finish() plays the download manager's end: it sets the request's status, puts
 * the failure reason in DeviceDownloads.reasons and sends ACTION_DOWNLOAD_COMPLETE to the app.
 * Outcomes are read from messages to DownloadAgent, notifications, files and those preferences.
 */
package com.alnovik.androidhelpers;

import static com.alnovik.androidhelpers.BridgeTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.Looper;
import com.unity3d.player.*;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    final Application app = RuntimeEnvironment.getApplication();
    final Activity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
    final ShadowDownloadManager manager = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
    final SharedPreferences maps = app.getSharedPreferences("DownloaderService", 0);
    final File dir = app.getFilesDir();

    /** Bridge.DownloadInBackground, its service run: the download's id. */
    long download(String id, String path, boolean cache) {
        Bridge.DownloadInBackground(app, id, "http://127.0.0.1/" + id, path, cache, false);
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric does not run an IntentService by itself; handleIntent runs its work on this
        // thread. The stored queue id is then read back, or -1 when none was stored.
        Robolectric.buildIntentService(DownloaderService.class, start).create().handleIntent();
        return maps.getLong(id, -1);
    }

    ShadowDownloadManager.ShadowRequest request(long queId) {
        return Shadow.extract(manager.getRequest(queId));
    }

    /** The download manager ends a download and says so. */
    void finish(long queId, int status, int reason) {
        request(queId).setStatus(status);
        DeviceDownloads.reasons.put(queId, reason);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, queId));
        // Idled so the completion receiver has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void finishedDownloadDropsItsTempSuffix() throws Exception {
        // The target already ends in .temp: the download goes to "level.temp.temp" and only the
        // added suffix is dropped.
        File target = new File(dir, "level.temp");
        long queId = download("level2", target.getPath(), false);
        var request = request(queId);
        assertEquals(target.getPath() + ".temp", request.getDestination().getPath());
        assertEquals("Downloading game data", request.getTitle().toString());
        request.setBytesSoFar(250);
        request.setTotalSize(1000);
        // Progress is bytes so far over total size: 250 / 1000 = 0.25.
        assertEquals(0.25f, Bridge.GetDownloadProgress(app, "level2"), 0);
        // Creates the file the download manager would have written, so there is something to
        // rename.
        assertTrue(new File(target.getPath() + ".temp").createNewFile());
        finish(queId, DownloadManager.STATUS_SUCCESSFUL, 0);
        assertTrue(target.exists());
        assertTrue(logged("Unity", "DownloadAgent.DownloadDone({\"id\":\"level2\"})"));
        // The notification's id is the queue id as an int; the "que:" entry is removed and every
        // cursor the code opened is closed.
        assertEquals("Download complete", title(shown((int) queId)));
        assertFalse(maps.contains("que:" + queId));
        assertTrue(DeviceDownloads.cursors.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void failuresReportedOnlyLackOfSpaceShown() {
        long queId = download("a", new File(dir, "a").getPath(), false);
        // 1001 is DownloadManager.ERROR_FILE_ERROR, which is reported to DownloadAgent but not
        // shown; 1006, ERROR_INSUFFICIENT_SPACE, also gets a "Download failed" notification.
        finish(queId, DownloadManager.STATUS_FAILED, 1001);
        assertTrue(logged("Unity", "DownloadAgent.DownloadFailed({\"id\":\"a\",\"reason\":1001})"));
        assertEquals(0, notifications().size());
        queId = download("b", new File(dir, "b").getPath(), false);
        finish(queId, DownloadManager.STATUS_FAILED, 1006);
        assertTrue(logged("Unity", "DownloadAgent.DownloadFailed({\"id\":\"b\",\"reason\":1006})"));
        assertEquals("Download failed", title(shown((int) queId)));
        // An ftp URL, which DownloadManager.Request refuses since it takes only http and https, is
        // reported as failed with reason 0.
        Bridge.DownloadInBackground(app, "e", "ftp://127.0.0.1/e", new File(dir, "e").getPath(), false, false);
        Robolectric.buildIntentService(DownloaderService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        assertTrue(logged("Unity", "DownloadAgent.DownloadFailed({\"id\":\"e\",\"reason\":0})"));
    }

    @Test
    public void cacheCheckSkipsOnlyADownloadWhoseFileIsThere() throws Exception {
        File target = new File(dir, "c");
        // With the cache check on, the same queue id comes back only while the earlier download
        // succeeded and its file exists; a deleted file or a failed status starts a new download.
        long first = download("c", target.getPath(), true);
        request(first).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(target.createNewFile());
        assertEquals(first, download("c", target.getPath(), true));
        assertTrue(target.delete());
        long second = download("c", target.getPath(), true);
        assertNotEquals(first, second);
        request(second).setStatus(DownloadManager.STATUS_FAILED);
        assertTrue(target.createNewFile());
        assertNotEquals(second, download("c", target.getPath(), true));
    }

    @Test
    public void cancelRemovesTheDownloadAndBothMaps() {
        long queId = download("d", new File(dir, "d").getPath(), false);
        // Cancelling removes the request from the download manager and both preference entries.
        Bridge.CancelDownload(app, "d");
        assertNull(manager.getRequest(queId));
        assertFalse(maps.contains("d") || maps.contains("que:" + queId));
    }
}
