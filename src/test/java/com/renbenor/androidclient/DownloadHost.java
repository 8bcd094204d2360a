// Test stand-in for Android's download service: only what the system does for a DownloadManager row.
package com.renbenor.androidclient;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric keeps the enqueued requests; this host gives a new row the system's pending state,
 * answers queries with the system's columns, fetches a row's URL into its destination and
 * broadcasts its completion.
 */
@Implements(DownloadManager.class)
public class DownloadHost extends ShadowDownloadManager {
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI};

    /** The answers to queries made off the main thread (the app's download poll), oldest first. */
    private final List<Cursor> polls = new CopyOnWriteArrayList<>();

    public static DownloadHost of(Context context) {
        return Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest row = Shadow.extract(request);
        row.setStatus(DownloadManager.STATUS_PENDING);
        row.setTotalSize(-1);
        return id;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        Cursor rows = super.query(query);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        while (rows.moveToNext()) {
            ShadowRequest row = Shadow.extract(getRequest(rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID))));
            cursor.addRow(new Object[] {row.getId(), row.getStatus(), row.getTotalSize(), row.getBytesSoFar(),
                    row.getDestination().toString(), row.getUri().toString()});
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            polls.add(cursor);
        }
        return cursor;
    }

    public List<Cursor> polls() {
        return polls;
    }

    /** The ids of the rows, in the order they were enqueued. */
    public List<Long> ids() {
        List<Long> ids = new ArrayList<>();
        try (Cursor rows = query(new DownloadManager.Query())) {
            while (rows.moveToNext()) {
                ids.add(rows.getLong(0));
            }
        }
        ids.sort(null);
        return ids;
    }

    public void running(long id, long bytes, long total) {
        ShadowRequest row = Shadow.extract(getRequest(id));
        row.setStatus(DownloadManager.STATUS_RUNNING);
        row.setBytesSoFar(bytes);
        row.setTotalSize(total);
    }

    /** The system gives the row up. */
    public void fail(long id) {
        ShadowRequest row = Shadow.extract(getRequest(id));
        row.setStatus(DownloadManager.STATUS_FAILED);
    }

    /** Fetches the row's URL into its destination file, reports it done and broadcasts it. */
    public void finish(Context context, long id) throws Exception {
        ShadowRequest row = Shadow.extract(getRequest(id));
        File file = new File(row.getDestination().getPath());
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(row.getUri().toString()).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        running(id, file.length(), file.length());
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** SystemClock.sleep as the host does it: the calling thread (the app's download poll) waits. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class Sleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
