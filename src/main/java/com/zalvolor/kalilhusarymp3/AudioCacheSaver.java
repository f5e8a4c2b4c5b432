/*
 * Writes a registered cache map to its private file on the IntentService worker thread, staying in
 * the foreground with a sync notification while it works. A request whose name has no registered
 * map writes nothing and answers ERROR, and so does a write that throws. The notification helper
 * is shared with AudioCacheUpdater.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under a file name to that file in
 * the app's private files, and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED
            = "com.zalvolor.kalilhusarymp3.AudioCacheSaver.broadcast.SAVED";

    private static final String BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = "com.zalvolor.kalilhusarymp3.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the queued work, so the service turns foreground promptly,
        // as startForegroundService requires.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = BROADCAST_ERROR;
        try {
            if (cache != null) {
                write(this, filename, cache);
                result = BROADCAST_SAVED;
            }
        } catch (IOException ignored) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .putExtra(EXTRA_FILENAME, filename));
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // write flushes its own DataOutputStream; closing in finally releases the file even
            // when writing throws.
            cache.write(out);
        } finally {
            out.close();
        }
    }

    /** The foreground notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        // Both services use this same look; each passes its own notification id to
        // startForeground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }
}
