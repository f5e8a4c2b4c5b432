/*
 * Applies one finished download to a playlist cache on the IntentService worker thread and writes
 * the result straight to the cache's private file. The map comes from AudioCacheService's registry
 * when one is registered, so the live map and the file both change. Otherwise it comes from the
 * saved file or a new empty map, and only the file ever sees the change. The answer carries every
 * extra of the request so the receiver can carry on where the request left off.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks a finished download as kept and DOWNLOADED in the cache of the playlist
 * file that was current when it was requested (the map registered under that name, else the
 * saved file), then saves that file. Answers SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.broadcast.SAVED";

    private static final String BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME
            = "com.zalvolor.kalilhusarymp3.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_KEY
            = "com.zalvolor.kalilhusarymp3.extra.KEY";

    private static final String EXTRA_PATH
            = "com.zalvolor.kalilhusarymp3.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_SAVED;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null)
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // The path and the kept flag are set before the status, so a status listener already
            // sees a complete record.
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        } catch (IOException | IllegalArgumentException e) {
            result = BROADCAST_ERROR;
        }
        // putExtras copies all of the request's extras, not only the key and path.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
