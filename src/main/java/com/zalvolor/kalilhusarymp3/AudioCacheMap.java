/*
 * Keeps per-track cache records (status, file name, kept flag, play position) in an access-ordered
 * LinkedHashMap bounded by a capacity, and persists them through write and read in a DataOutput
 * format. Setters create a record on first use through put. Synchronized methods guard the map,
 * since the loader, saver and updater services and the player reach the same instances. When an
 * insert pushes the size past capacity, the least recently accessed record is evicted; if it was
 * kept with a file, that file is deleted and deleteListener is told.
 */
package com.zalvolor.kalilhusarymp3;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of a playlist file by key (the track's URL), least recently used first. Past
 * its capacity the oldest item is dropped and its downloaded file deleted, which deleteListener
 * hears of. Each status change goes to statusListener. Downloaded files live in one directory and
 * items keep their names relative to it. The loader, saver and updater threads share the maps.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Set at construction and may be null; only eviction calls it.
     */
    DeleteListener deleteListener;

    /**
     * When null, no one is told; only setStatus calls it, and only on a real change.
     */
    StatusListener statusListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        // The third argument true orders entries by access: get and put move a key to the end, so
        // the eldest entry is the least recently touched one, while containsKey leaves the order
        // alone.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With capacity 0, as in EMPTY, every insert evicts the entry just added, so that
                // map never holds items.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // A record that isn't kept, or is kept without a file name, is dropped without
                // touching any file.
                if (item.pinned && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean success = file.delete();
                    if (deleteListener != null)
                        deleteListener.onFileDeleted(eldest.getKey(), file.getAbsolutePath(), success);
                }
                return true;
            }
        };
    }

    /**
     * The app's own folder on the external storage (where Context.getExternalFilesDir points):
     * maps are built before the service has a Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.zalvolor.kalilhusarymp3/files/audio_cache").getAbsolutePath();
    }

    /** A new file in the directory for the URL: its hash, then its last path segment. */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = Integer.toHexString(key.hashCode()) + (name == null ? "" : "_" + name.replaceAll("[^\\w.-]", "_"));
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The key's item, added if absent. */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = put(key);
        // Setting the same status again is silent, so listeners hear only transitions.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPositionStatus(String key, int position, CacheItem.CacheStatus status) {
        put(key).position = position;
        setStatus(key, status);
    }

    public synchronized void setPosition(String key, int position) {
        put(key).position = position;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        put(key).pinned = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        put(key).fileName = new File(path).getName();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An absent key reads as CacheItem.empty() and is not added, but looking up a present key
        // refreshes its recency.
        return (item != null ? item : CacheItem.empty());
    }

    /** The saved play position, -1 if none. */
    public int getPosition(String key) {
        return getItem(key).position;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public String getRelativeName(String key) {
        return getItem(key).fileName;
    }

    /** The absolute path of the key's file, "" if it has none. */
    public String getFilePath(String key) {
        String name = getRelativeName(key);
        return (name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "");
    }

    /** The key's downloaded copy is kept. */
    public boolean isInCache(String key) {
        return getItem(key).pinned;
    }

    /** Takes in the other map's items; where both hold a key, the other's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        // Locks other first and then this, so neither map changes while copying; putAll goes
        // through the map's insertion, so going past capacity evicts as usual.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /** Writes the items in the form read() takes. */
    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the item count, then for each item its key, status name and file name as UTF,
        // its kept flag and its position.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.pinned);
            out.writeInt(item.position);
        }
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            // put keeps a record that is already present, so reading into a filled map overwrites
            // matching keys and keeps the rest.
            CacheItem item = put(in.readUTF());
            // An unknown name throws IllegalArgumentException, leaving the records read so far in
            // place.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.pinned = in.readBoolean();
            item.position = in.readInt();
        }
    }
}
