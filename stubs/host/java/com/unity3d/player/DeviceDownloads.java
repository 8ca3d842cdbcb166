// Stand-in for the device's download provider behind DownloadManager: Robolectric's shadow records
// the requests, and this answers queries with the columns a device gives (status, reason, the file,
// bytes so far and total). UnityHost.download(...) moves a download on.
package com.unity3d.player;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class DeviceDownloads extends ShadowDownloadManager {
    /** The failure reason of each finished download, by its id. */
    public static final Map<Long, Integer> reasons = new HashMap<>();
    /** The cursors the provider has handed out, so a run can see those left open. */
    public static final List<Cursor> cursors = new ArrayList<>();

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Cursor recorded = super.query(query);
        MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, "local_filename", DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        while (recorded.moveToNext()) {
            long id = recorded.getLong(recorded.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowRequest request = Shadow.extract(getRequest(id));
            rows.addRow(new Object[] {id, request.getStatus(), reasons.getOrDefault(id, 0),
                    request.getDestination().getPath(), request.getTotalSize(), request.getBytesSoFar()});
        }
        recorded.close();
        cursors.add(rows);
        return rows;
    }

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        reasons.clear();
        cursors.clear();
    }
}
