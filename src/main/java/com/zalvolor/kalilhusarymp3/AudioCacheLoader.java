/*
 * Handles each request on the IntentService worker thread. It reads the named private file into a
 * fresh map sized by AudioCacheService's default, registers that map, then broadcasts the outcome
 * locally. The request's MERGE_AND_DELETE flag is only echoed back, false when absent, for the
 * receiver to act on.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * file name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.LOADED";

    private static final String BROADCAST_FILE_NOT_FOUND
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME
            = "com.zalvolor.kalilhusarymp3.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE
            = "com.zalvolor.kalilhusarymp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = BROADCAST_LOADED;
        try {
            // The map is registered only if read completes; on any failure nothing is registered
            // and only the broadcast reports it.
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a missing file gets its own
            // answer.
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from a status name that CacheStatus.valueOf doesn't
            // know; a truncated file ends in EOFException, which is an IOException.
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // No delete listener: if the file holds more items than the capacity, the evicted kept
        // files are deleted without anyone being told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            cache.read(in);
        } finally {
            in.close();
        }
        return cache;
    }
}
