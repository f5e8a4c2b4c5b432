/*
 * Runs download requests one at a time on the IntentService worker thread. Cancels are recorded at
 * once on the main thread, in onStartCommand, into a map the worker checks between reads; entries
 * are never removed. Each request streams into a sibling ".part" file, which is renamed to the
 * target only when the transfer ends without a cancel, so the target path is written only by that
 * rename. Progress is broadcast at most every half second, and all broadcasts are local to the
 * app.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, sending ACCEPT_HEADER and
 * refusing a reply typed as one of UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, then
 * one of DOWNLOADED, CANCELLED or ERROR; each broadcast carries the request's extras. CANCEL stops
 * the requests for its URL made up to its TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL
            = "com.zalvolor.kalilhusarymp3.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADED
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.DOWNLOADED";

    private static final String BROADCAST_DOWNLOADING
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.DOWNLOADING";

    private static final String BROADCAST_PROGRESS
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.PROGRESS";

    private static final String BROADCAST_CANCELLED
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.CANCELLED";

    private static final String BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI
            = "com.zalvolor.kalilhusarymp3.extra.FROM_URI";

    private static final String EXTRA_TO_PATH
            = "com.zalvolor.kalilhusarymp3.extra.TO_PATH";

    private static final String EXTRA_ACCEPT_HEADER
            = "com.zalvolor.kalilhusarymp3.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.zalvolor.kalilhusarymp3.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_TIMESTAMP
            = "com.zalvolor.kalilhusarymp3.extra.TIMESTAMP";

    private static final String EXTRA_ERROR_MESSAGE
            = "com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE";

    private static final String EXTRA_PROGRESS_BYTES
            = "com.zalvolor.kalilhusarymp3.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES
            = "com.zalvolor.kalilhusarymp3.extra.TOTAL_BYTES";

    /** The time of the last CANCEL of each URL. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL is noted at once, not queued behind the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a TIMESTAMP counts as Long.MAX_VALUE, so it stops every request for
        // that URL, past or future. The intent still goes on to the queue, where onHandleIntent
        // skips it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA_FROM_URI))
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a TIMESTAMP counts as 0, so any recorded cancel of its URL stops it.
        // Example: a cancel stamped 2000 stops requests stamped 1500 or 2000 but not 2500. Because
        // map entries stay, this also applies to requests queued after the cancel.
        return time != null && time >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        File file = new File(request.getStringExtra(EXTRA_TO_PATH));
        File part = new File(file.getPath() + ".part");
        // Sent before connecting, so listeners see DOWNLOADING even for a request that then fails,
        // or that was already cancelled.
        send(new Intent(BROADCAST_DOWNLOADING).putExtras(request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));
            // Any status other than 200 fails the request, with the code and the server's message
            // as the error text.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, lower-cased. Example:
            // "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so the refused list must be
            // written in lower case.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException(getString(R.string.unacceptable_file_type, type));
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            // Starting from 0 makes the first chunk send a progress broadcast at once, because
            // elapsedRealtime counts from boot.
            long shown = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // The cancel is checked before each read, so it is seen after the chunk in hand is
                // written. A read returning 0 or -1 also ends the loop.
                for (int n; !isCancelled(request) && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    if (SystemClock.elapsedRealtime() - shown >= 500) {
                        shown = SystemClock.elapsedRealtime();
                        send(new Intent(BROADCAST_PROGRESS).putExtras(request)
                                .putExtra(EXTRA_PROGRESS_BYTES, received)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop stops both on a cancel and at end of stream, and only
            // this check tells the two apart.
            if (isCancelled(request)) {
                part.delete();
                send(new Intent(BROADCAST_CANCELLED).putExtras(request));
            } else if (part.renameTo(file)) {
                send(new Intent(BROADCAST_DOWNLOADED).putExtras(request));
            } else {
                // A failed rename becomes an error naming the target path, and the catch below
                // deletes the part file.
                throw new IOException(getString(R.string.unable_to_write_file, file));
            }
        } catch (IOException e) {
            // Every IOException, including HTTP and type refusals, removes the part file before
            // ERROR is sent. The message falls back to toString when the exception has none.
            part.delete();
            send(new Intent(BROADCAST_ERROR).putExtras(request)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
