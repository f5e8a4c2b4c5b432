/*
 * Keeps a map of cached audio files for each playlist file and runs the background services that
 * load, save, download and update those maps. Public methods and start commands change the active
 * AudioCacheMap. They pass downloads to FileDownloader, loads to AudioCacheLoader, saves to
 * AudioCacheSaver, and finished downloads that belong to another playlist file to
 * AudioCacheUpdater. Those services answer through local broadcasts. Four inner receivers catch
 * them, update item status, the pending set and the active download counter, and then send this
 * service's own events to clients. A static map shares AudioCacheMap instances by playlist file
 * name, and SharedPreferences records files found missing during merge loads. Comparing
 * lastChangeTime with lastSaveTime decides whether a save is needed.
 */
package com.zalvolor.kalilhusarymp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistSession {

    /**
     * Intent actions accepted by onStartCommand; each one is matched with equals against the
     * incoming action.
     */
    private static final String ACTION_START
            = "com.zalvolor.kalilhusarymp3.AudioCache.action.START";

    private static final String ACTION_LOAD_CACHE
            = "com.zalvolor.kalilhusarymp3.AudioCache.action.LOAD_CACHE";

    private static final String ACTION_SAVE_CACHE
            = "com.zalvolor.kalilhusarymp3.AudioCache.action.SAVE_CACHE";

    private static final String ACTION_SET_ITEM
            = "com.zalvolor.kalilhusarymp3.AudioCache.action.SET_ITEM";

    private static final String ACTION_DOWNLOAD
            = "com.zalvolor.kalilhusarymp3.AudioCache.action.DOWNLOAD";

    private static final String ACTION_DELETE
            = "com.zalvolor.kalilhusarymp3.AudioCache.action.DELETE";

    /**
     * Events this service sends through LocalBroadcastManager to its clients; every one carries
     * CATEGORY_DEFAULT so filters that add that category still match.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String BROADCAST_DOWNLOADED
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADED";

    private static final String BROADCAST_DELETED
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DELETED";

    private static final String BROADCAST_DOWNLOADING
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.DOWNLOADING";

    private static final String BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.ERROR";

    private static final String BROADCAST_SAVED
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.SAVED";

    private static final String BROADCAST_LOADED
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.LOADED";

    private static final String BROADCAST_CANCELLED
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.CANCELLED";

    private static final String BROADCAST_STATUS_CHANGE
            = "com.zalvolor.kalilhusarymp3.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent to FileDownloader by cancelDownload to stop the download for a key.
     */
    private static final String DOWNLOADER_ACTION_CANCEL
            = "com.zalvolor.kalilhusarymp3.FileDownloader.action.CANCEL";

    /**
     * Results from FileDownloader, all caught by FileDownloaderReceiver through the filter built
     * in onCreate.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.DOWNLOADED";

    private static final String DOWNLOADER_BROADCAST_DOWNLOADING
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.DOWNLOADING";

    private static final String DOWNLOADER_BROADCAST_PROGRESS
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.PROGRESS";

    private static final String DOWNLOADER_BROADCAST_CANCELLED
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.CANCELLED";

    private static final String DOWNLOADER_BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.FileDownloader.broadcast.ERROR";

    /**
     * Results from AudioCacheSaver, matched against savingFile by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED
            = "com.zalvolor.kalilhusarymp3.AudioCacheSaver.broadcast.SAVED";

    private static final String SAVER_BROADCAST_CANCELLED
            = "com.zalvolor.kalilhusarymp3.AudioCacheSaver.broadcast.CANCELLED";

    private static final String SAVER_BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results from AudioCacheLoader, matched against loadingFile or handled as a merge by
     * AudioCacheLoaderReceiver.
     */
    private static final String LOADER_BROADCAST_LOADED
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.LOADED";

    private static final String LOADER_BROADCAST_FILE_NOT_FOUND
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String LOADER_BROADCAST_CANCELLED
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.CANCELLED";

    private static final String LOADER_BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCacheLoader.broadcast.ERROR";

    /**
     * Action that starts AudioCacheUpdater for a download finished under a playlist file other
     * than the current one.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Results from AudioCacheUpdater, caught by AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_BROADCAST_SAVED
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.broadcast.SAVED";

    private static final String UPDATER_BROADCAST_CANCELLED
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String UPDATER_BROADCAST_ERROR
            = "com.zalvolor.kalilhusarymp3.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Extra keys shared with the worker services and clients; the same strings must be used on
     * both sides, or the values read back as null, false or 0.
     */
    private static final String EXTRA_FROM_URI
            = "com.zalvolor.kalilhusarymp3.extra.FROM_URI";

    private static final String EXTRA_TO_PATH
            = "com.zalvolor.kalilhusarymp3.extra.TO_PATH";

    private static final String EXTRA_AUTOPLAY
            = "com.zalvolor.kalilhusarymp3.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT
            = "com.zalvolor.kalilhusarymp3.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_FILENAME
            = "com.zalvolor.kalilhusarymp3.extra.FILENAME";

    private static final String EXTRA_FILE
            = "com.zalvolor.kalilhusarymp3.extra.FILE";

    private static final String EXTRA_STATUS
            = "com.zalvolor.kalilhusarymp3.extra.STATUS";

    private static final String EXTRA_ERROR_MESSAGE
            = "com.zalvolor.kalilhusarymp3.extra.ERROR_MESSAGE";

    private static final String EXTRA_ACCEPT_HEADER
            = "com.zalvolor.kalilhusarymp3.extra.ACCEPT_HEADER";

    private static final String EXTRA_MERGE_AND_DELETE
            = "com.zalvolor.kalilhusarymp3.extra.MERGE_AND_DELETE";

    private static final String EXTRA_ONLY_IF_CHANGED
            = "com.zalvolor.kalilhusarymp3.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_OVERWRITE
            = "com.zalvolor.kalilhusarymp3.extra.OVERWRITE";

    private static final String EXTRA_AUDIO_CACHE_FILENAME
            = "com.zalvolor.kalilhusarymp3.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_TIMESTAMP
            = "com.zalvolor.kalilhusarymp3.extra.TIMESTAMP";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.zalvolor.kalilhusarymp3.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_KEY
            = "com.zalvolor.kalilhusarymp3.extra.KEY";

    private static final String EXTRA_PATH
            = "com.zalvolor.kalilhusarymp3.extra.PATH";

    private static final String EXTRA_PROGRESS_BYTES
            = "com.zalvolor.kalilhusarymp3.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES
            = "com.zalvolor.kalilhusarymp3.extra.TOTAL_BYTES";

    /**
     * Prefix for the preference key that marks a missing cache file; for the file "list.json" the
     * key is "notfound_list.json".
     */
    private static final String NOT_FOUND = "notfound";

    /**
     * Tracks each download that FileDownloader reports. It acts only on downloads started for the
     * current playlist file or for keys already in the active map. For each key it keeps the item
     * status, the pending set, activeDownloads and the progress notification in step with the
     * result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The playlist file name that the download was started under; it is compared with the
            // service's currentFile field.
            String currentFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isPlaylistCurrent = (currentFile != null && currentFile.equals(AudioCacheService.this.currentFile));
            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_FROM_URI);
                // Downloads for unknown keys under another playlist are ignored, so the active map
                // never gains items from them.
                if (remoteFile != null && remoteFile.length() > 0 &&
                        (isPlaylistCurrent || AudioCacheService.this.cache.contains(remoteFile))) {
                    String destinationFile = intent.getStringExtra(EXTRA_TO_PATH);
                    // The download is tracked as pending here, even if the request came from
                    // elsewhere. Such a download adds to activeDownloads, so its later completion
                    // takes back only its own count.
                    AudioCacheService.this.cache.setStatus(remoteFile, CacheItem.CacheStatus.DOWNLOADING);
                    if (!isPending(remoteFile))
                        activeDownloads++;
                    markPending(remoteFile);
                    broadcastDownloading(remoteFile, destinationFile);
                }
            }
            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_FROM_URI);
                if (remoteFile != null && remoteFile.length() > 0) {
                    if (isPlaylistCurrent || AudioCacheService.this.cache.contains(remoteFile)) {
                        String destinationFile = intent.getStringExtra(EXTRA_TO_PATH);
                        AudioCacheService.this.cache.setDownloaded(remoteFile, true);
                        AudioCacheService.this.cache.setStatus(remoteFile, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay is only attempted when both the flag and a PendingIntent were
                        // sent; a PendingIntent that has been cancelled is skipped quietly.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads, because isPending
                        // would return false once it is gone.
                        boolean decreaseActiveDownloads = (isPlaylistCurrent || isPending(remoteFile));
                        // pendingDownloads is set back to null when it empties, so a null set
                        // always means no download is pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteFile);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(remoteFile, destinationFile);
                        // activeDownloads counts the downloads under way here, and each
                        // finished or failed download takes one back. It is clamped at zero. The
                        // cache is saved and the notification removed only when the last one ends.
                        if (decreaseActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another playlist file. AudioCacheUpdater is started
                    // so that file's stored cache records the result. A key that is also in the
                    // active map passes through both branches.
                    if (!isPlaylistCurrent) {
                        String destinationFile = intent.getStringExtra(EXTRA_TO_PATH);
                        // currentFile here is the local value read from the intent, not the field;
                        // any missing name skips the update.
                        if (currentFile == null || currentFile.isEmpty()
                                || remoteFile == null || remoteFile.isEmpty()
                                || destinationFile == null || destinationFile.isEmpty())
                            return;
                        Intent setDownloadedIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader's extras are copied first, so the three puts below
                        // replace any extras with the same keys.
                        if (intent != null)
                            setDownloadedIntent.putExtras(intent.getExtras());
                        setDownloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                        setDownloadedIntent.putExtra(EXTRA_KEY, remoteFile);
                        setDownloadedIntent.putExtra(EXTRA_PATH, destinationFile);
                        // ContextCompat.startForegroundService calls startForegroundService on API
                        // 26 and above and startService below that.
                        ContextCompat.startForegroundService(AudioCacheService.this,
                                setDownloadedIntent);
                    }
                }
                return;
            }
            // Shows download progress on the shared notification and does not change the item
            // status or the counters.
            if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_FROM_URI);
                if (remoteFile != null && remoteFile.length() > 0 &&
                        (isPlaylistCurrent || AudioCacheService.this.cache.contains(remoteFile))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename == null) {
                        filename = "";
                    } else {
                        // Only the last path part is shown. "/a/b/song.mp3" gives "song.mp3"; a
                        // backslash is searched only when the path has no '/'.
                        int slash = filename.lastIndexOf('/');
                        if (slash < 0)
                            slash = filename.lastIndexOf('\\');
                        if (slash >= 0)
                            filename = filename.substring(slash + 1);
                    }
                    // The builder is shared, so the content text set here stays on later
                    // notifications until another call replaces it.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // A cancelled download sets CANCELLED, and its count is taken back only when this
            // service counted it, that is, when it was for the current playlist file or is
            // pending.
            if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_FROM_URI);
                if (remoteFile != null && remoteFile.length() > 0 &&
                        (isPlaylistCurrent || AudioCacheService.this.cache.contains(remoteFile))) {
                    AudioCacheService.this.cache.setStatus(remoteFile, CacheItem.CacheStatus.CANCELLED);
                    if (isPlaylistCurrent || isPending(remoteFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteFile);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // The error text is passed on to clients before the count is taken back, so they see
            // the failure even if the service leaves the foreground.
            if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_FROM_URI);
                if (remoteFile != null && remoteFile.length() > 0 &&
                        (isPlaylistCurrent || AudioCacheService.this.cache.contains(remoteFile))) {
                    AudioCacheService.this.cache.setStatus(remoteFile, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    broadcastErrorMessage(remoteFile, errorMessage);
                    if (isPlaylistCurrent || isPending(remoteFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteFile);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads finished under another playlist file. Only
     * keys still pending here change the pending set and activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_KEY);
                if (remoteFile != null && remoteFile.length() > 0) {
                    String destinationFile = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A key that is not pending was never counted here, so clients are only told
                    // that it downloaded and the counter stays as it is.
                    if (!isPending(remoteFile)) {
                        broadcastDownloaded(remoteFile, destinationFile);
                        return;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(remoteFile);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(remoteFile, destinationFile);
                    // Same release as in FileDownloaderReceiver: the last download to end saves
                    // the cache if it changed and removes the notification.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }
            // Cancelled and failed updates send no event to clients; they only give back the
            // pending count.
            if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_KEY);
                if (remoteFile != null && remoteFile.length() > 0) {
                    if (isPending(remoteFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteFile);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String remoteFile = intent.getStringExtra(EXTRA_KEY);
                if (remoteFile != null && remoteFile.length() > 0) {
                    if (isPending(remoteFile)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(remoteFile);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes: a normal load of the current file, or a merge
     * load started by loadAndMerge, which is marked with EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map registered under the loaded name absorbs the active
                    // map's items and then becomes the active map under currentFile. The loaded
                    // file is then deleted and marked not found.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (filename == null || filename.length() == 0 || filename.equals(currentFile))
                            return;
                        AudioCacheMap cache = AudioCacheService.getCache(filename);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // mergeFrom runs on the loaded map with the active map as its
                                // source, so the loaded map is the one kept afterwards.
                                if (cache != AudioCacheService.this.cache) {
                                    if (AudioCacheService.this.cache != null) {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                }
                                AudioCacheService.this.cache = cache;
                                // Registered under currentFile, so the next save of the current
                                // file writes the merged items.
                                registerCache(currentFile, AudioCacheService.this.cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the deletion runs asynchronously and its result is
                            // ignored.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            File cacheFile = new File(path);
                            if (cacheFile.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteResult(boolean success) {
                                        // The merged cache file is no longer needed either way
                                    }
                                });
                                task.execute(path);
                            }
                            // The not-found flag stops loadAndMerge from requesting this file
                            // again, and removing it from caches drops the old map by its name.
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null && filename.length() > 0) {
                                caches.remove(filename);
                            }
                            // Moving lastChangeTime forward makes hasUnsavedChanges true, so the
                            // next saveCurrentCache writes the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    // A normal load is used only while its file is still current. If no map is
                    // registered under the name, selectCache makes an empty one. Its startLoader
                    // call then does nothing, because loadingFile still equals the name until it
                    // is cleared below.
                    if (filename.equals(currentFile)) {
                        selectCache(filename, true);
                        if (filename.equals(queuedFile))
                            queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
                return;
            }
            // Only the load currently in progress is reported; results for older loads are
            // dropped.
            if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }
            // A missing file in a merge load is only flagged; a missing file in a normal load is
            // reported as a general error with no file name.
            if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            // Errors in merge loads are dropped without a broadcast and without setting the
            // not-found flag.
            if (LOADER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }

        }
    }

    /**
     * Handles AudioCacheSaver results. Each result is matched against savingFile, so only the save
     * in progress updates state. Any queued load starts once that save ends, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The save holds the changes made before it started, so hasUnsavedChanges
                    // stays true for a status change made while it ran.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    // startLoader clears queuedFile itself when the names match; it is cleared
                    // again here in any case.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            if (SAVER_BROADCAST_ERROR.equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A failed save leaves lastSaveTime unchanged, so hasUnsavedChanges stays
                        // true and a later save tries again.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Set by every status change and after a merge or load; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Set from saveStartTime only when a save succeeds, so cancelled or failed saves leave the
     * cache counted as unsaved.
     */
    private long lastSaveTime;

    /**
     * Time the current save was started, recorded by startSaving.
     */
    private long saveStartTime;

    /**
     * Name of the file being saved, or "" when no save is running; startSaving will not start a
     * second save of the same name.
     */
    private String savingFile;

    /**
     * Name of the file being loaded, or ""; startLoader skips a request for the name already
     * loading.
     */
    private String loadingFile;

    /**
     * A load to start once the running save ends; "" means none.
     */
    private String queuedFile = "";

    /**
     * Playlist file whose map is active; "" until switchToFile or selectCache names one.
     */
    private String currentFile = "";

    private NotificationManager notificationManager;

    /**
     * Keys handed to FileDownloader or seen downloading for this playlist; null when empty rather
     * than an empty set.
     */
    private Set<String> pendingDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Number of downloads this service counts as under way. It decides when the service leaves the
     * foreground, and the code keeps it from going below zero.
     */
    private int activeDownloads;

    /**
     * Built once and reused for the foreground notification and every progress update, so fields
     * set by one call stay on the next notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The channel id "audio_cache" must match the channel created in onCreate, or the notification
     * does not show on API 26 and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Given to each map this service creates or adopts; it turns per-file delete results into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * When set, it receives every status change after the broadcast is sent.
     */
    private StatusListener clientListener;

    /**
     * Attached to the active map. Each status change moves lastChangeTime forward, so the next
     * conditional save writes the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(item, status);
            if (clientListener != null) {
                clientListener.onStatusChanged(item, status);
            }
        }
    };

    /**
     * Each of these methods is passed to the active map and does nothing when there is none, as
     * after onDestroy.
     */
    public final void setPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setPositionStatus(String key, int position, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setPositionStatus(key, position, status);
        }
    }

    /**
     * Pinning is stored as the item's downloaded flag.
     */
    public final void setPinned(String key, boolean value) {
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }

    /**
     * Without a map, the getters return -1, NONE, "", false or CacheItem.empty() rather than null.
     */
    @Override
    public final int getPosition(String key) {
        return (cache != null ? cache.getPosition(key) : -1);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        return (cache != null ? cache.getStatus(key) : CacheItem.CacheStatus.NONE);
    }

    public final String getRelativeName(String key) {
        return (cache != null ? cache.getRelativeName(key) : "");
    }

    public final String getFilePath(String key) {
        return (cache != null ? cache.getFilePath(key) : "");
    }

    public final String getCacheDirectory() {
        return (cache != null ? cache.getDirectory() : "");
    }

    public final boolean isInCache(String key) {
        return (cache != null && cache.isInCache(key));
    }

    public final CacheItem getCacheItem(String key) {
        return (cache != null ? cache.getItem(key) : CacheItem.empty());
    }

    /**
     * A plain download: no overwrite and no PendingIntent for autoplay.
     */
    public final boolean downloadFile(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true if the key is already pending, already on disk, or has been handed to
     * FileDownloader. It returns false on a null or empty key, a null cache, or unavailable
     * storage. Only a call handed to FileDownloader enters the foreground and increments
     * activeDownloads, which its DOWNLOADED, CANCELLED or ERROR takes back.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        // A key already pending returns at once, so repeat calls never start a second download or
        // count it twice.
        if (isPending(key))
            return true;
        if (cache != null && key != null && key.length() > 0) {
            // Only a file that actually exists on disk counts as cached; an entry whose file has
            // gone is downloaded again.
            if (!overwrite && cache.isInCache(key)) {
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                /* Ensure the cache directory exists */
                new File(cache.getDirectory()).mkdirs();
                /* Predict the path to the cached file */
                String path = cache.createFilePath(key);
                // The planned path is stored before the download starts, so getFilePath gives the
                // destination while the file is still arriving.
                cache.setPath(key, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, key);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(key));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The current playlist name travels with the download, so FileDownloaderReceiver
                // can tell whether the result belongs to the active map.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Enters the foreground and counts the download before FileDownloader is started.
                startForegroundNotification(notification);
                startService(downloadIntent);
                // Marked pending after counting, so the later DOWNLOADING broadcast finds the key
                // pending and does not count it again.
                markPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only queued or downloading items are cancelled; the outcome arrives later as a CANCELLED
     * broadcast from FileDownloader.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, key);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a deletion is started or the entry is reset, before the delete finishes.
     * An empty stored path also returns true with nothing changed.
     */
    public final boolean deleteCachedFile(String key) {
        if (cache != null && key != null && key.length() > 0 &&
                StorageUtils.isStorageAvailable() && cache.isInCache(key)) {
            String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        // Runs when the asynchronous delete ends: on success the item is no longer
                        // downloaded and is READY again; otherwise clients get an error naming the
                        // path.
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    //noinspection unchecked
                    task.execute(path);
                } else {
                    // The file is already gone, so only the entry is reset, and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean isCached(String key) {
        return (cache != null && cache.contains(key));
    }

    /**
     * Maps shared by every instance of this service, keyed by playlist file name; the
     * ConcurrentHashMap is created on first registration.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Saves a lasting flag in this class's private preferences; nothing in this class clears it.
     * apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    String notFound = NOT_FOUND + "_" + key;
                    edit.putBoolean(notFound, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Each call counts one more active download, and every call reuses the same notification id.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses a strict comparison. A change at 1000 followed by a save started at 1200 gives
     * lastSaveTime 1200 and no unsaved changes, while a change at 1300 during that save still
     * counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Creates the set on first use, matching the rule that null means nothing is pending.
     */
    private void markPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }

    /** A simple map to hold the cached items */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * With a running instance, it saves only if something changed. Without one, it starts the
     * service with ONLY_IF_CHANGED, which onStartCommand applies to the current file.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentCache();
            return;
        }
        Intent saveIntent = new Intent(ACTION_SAVE_CACHE, null,
                context.getApplicationContext(), AudioCacheService.class);
        saveIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(saveIntent);
    }

    /**
     * False for empty names and for names never flagged by markNotFound.
     */
    private static boolean isNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                String notFound = NOT_FOUND + "_" + key;
                return prefs.getBoolean(notFound, false);
            }
        }
        return false;
    }

    /**
     * A null map removes the entry, and an empty key is ignored.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key == null || key.length() == 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches != null) {
            if (cache != null)
                caches.put(key, cache);
            else
                caches.remove(key);
        }
    }

    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null)
            return caches.get(key);
        return null;
    }

    /**
     * Makes the map for a file active. An unknown file gets a new empty map, registered at once,
     * and a load from disk. A known file's map is adopted and, when merge is true, absorbs the
     * items of the map that was active. currentFile is set in both cases.
     */
    private void selectCache(String file, boolean merge) {
        AudioCacheMap newCache = getCache(file);
        if (newCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(file, cache);
            startLoader(file);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge) {
                if (cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFile = file;
    }

    /**
     * Saves the cache contents
     */
    private void saveCache(String file) {
        startSaving(file, cache);
    }

    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Registers the active map under its file name before saving it, so it can be found again by
     * that name after a switch.
     */
    private void flushCurrent() {
        registerCache(currentFile, cache);
        saveCache(currentFile);
    }

    /**
     * A new name replaces loadingFile, so only the latest load is matched when results arrive.
     */
    final void startLoader(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;
            startService(loadIntent);
            if (file.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Starts a merge load unless the file is flagged not found or is already current. loadingFile
     * is not set, so the result goes through the merge path of AudioCacheLoaderReceiver.
     */
    public final void loadAndMerge(String file) {
        if (file.length() > 0 &&
                !isNotFound(this, file) &&
                !file.equals(currentFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, file);
            loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loadIntent);
        }
    }

    /**
     * On the first switch, with no current name, the default map merges into the chosen file's
     * map. A later switch saves the old file and selects the new one without merging. Switching to
     * the current file does nothing.
     */
    public final void switchToFile(String file) {
        if (file.length() > 0) {
            if (cache != null && !file.equals(currentFile)) {
                if (currentFile != null && currentFile.length() > 0) {
                    flushCurrent();
                } else {
                    selectCache(file, true);
                    return;
                }
            } else if (cache != null && file.equals(currentFile)) {
                return;
            }
            selectCache(file, false);
        }
    }

    /**
     * Skips a second save of the same name while one is running. The map is registered under the
     * name before AudioCacheSaver starts, and saveStartTime is recorded.
     */
    private void startSaving(String file, AudioCacheMap cache) {
        if (cache == null)
            return;
        if (file != null && file.length() > 0 && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(file, cache);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Creates a low-importance notification channel that is hidden on the lock screen and has no
     * badge, lights or vibration. It also gives the map its listener and registers the four local
     * receivers. Each receiver is registered only if it is not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY map, so status changes never go to that
        // shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load is tracked yet, so both names start as "" rather than null.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Each request is handled once; START_NOT_STICKY asks the system not to restart the service on
     * its own after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Starting only brings the service up; there is nothing else to do
            return START_NOT_STICKY;
        }

        // An empty file name falls back to currentFile, and startLoader ignores a name that is
        // still empty.
        if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            startLoader(file);
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            if (file == null || file.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    file = currentFile;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped unless a change came after the last
            // successful save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasUnsavedChanges())
                saveCache(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // Accepted but not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The key is the remote URI; overwrite, autoplay and the PendingIntent are passed
            // straight to startDownload.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            startDownload(key, overwrite, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // allow rebinding
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The receivers are unregistered first, so results still in flight are no longer handled. The
     * final save's result is not received either. Clearing the listeners and the map then makes
     * the public methods do nothing.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Stay null until onCreate registers them and become null again in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Every event below is sent only through LocalBroadcastManager, so it reaches receivers in
     * this app's process only.
     */
    private void broadcastDownloading(String remoteFile, String destinationFile) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, remoteFile);
        broadcast.putExtra(EXTRA_TO_PATH, destinationFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String remoteFile, String destinationFile) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, remoteFile);
        broadcast.putExtra(EXTRA_TO_PATH, destinationFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastAlreadyInCache(String remoteFile, String destinationFile) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, remoteFile);
        broadcast.putExtra(EXTRA_TO_PATH, destinationFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String remoteFile, String destinationFile) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, remoteFile);
        broadcast.putExtra(EXTRA_TO_PATH, destinationFile);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status is sent by enum name, so a receiver reads it back with valueOf.
     */
    private void broadcastStatus(String item, CacheItem.CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILE, item);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A general error with an empty file name and no message, used when a load or save fails.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Assigned in onCreate; each broadcast and receiver registration needs it set first.
     */
    LocalBroadcastManager broadcastManager;

}
