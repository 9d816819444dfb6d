/*
 * Per-file cache of download records, kept in insertion order in a LinkedHashMap bounded by
 * capacity. Setters create an entry on first use through entry(); eviction deletes the evicted
 * entry's file and tells the removal callback. Status changes are reported to statusListener after
 * the lock is released. snapshot gives locked copies that writeTo and mergeFrom then use outside
 * the source map's lock. readFrom and writeTo define the binary cache file format shared by the
 * loader, saver and updater services.
 */
package com.mivorio.dev844351.app976472;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by source URL, oldest first. Past its capacity the
 * oldest entry is dropped and its downloaded file deleted. Every method takes the map's lock: the
 * map is shared with the saver and updater services and used off the main thread.
 */
public class AudioCacheMap {

    /**
     * Told after an evicted entry's file was found: the key, the full file path and whether
     * File.delete succeeded.
     */
    public interface RemovalCallback {
        void onRemoved(String path, String flatFilePath, boolean isSuccess);
    }

    /**
     * Shared placeholder that holds nothing: with capacity 0 an entry put into it is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Cache file format: this version, the entry count, then per entry key, file name, downloaded
     * flag, status name and progress (DataOutputStream encoding).
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Static, so init sets the download folder for every map at once; it must run before paths are
     * built.
     */
    private static volatile String directory = "";

    volatile CacheEventSource.StatusListener statusListener;
    volatile RemovalCallback removalCallback;

    private final int capacity;
    /**
     * Called by LinkedHashMap after each put while the lock is held, removing at most one entry
     * per put. Example: capacity 2, puts a, b, c: after c the size is 3, so a is evicted and its
     * file deleted.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity)
                return false;
            // The file goes before the entry, and the removal callback runs on the thread doing
            // the put, still under the map's lock.
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, RemovalCallback callback) {
        this.capacity = capacity;
        this.removalCallback = callback;
    }

    /**
     * Sets the directory downloaded files go into: the app's external music folder, or a folder in
     * its private files when there is no external storage.
     */
    static void init(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null)
            dir = new File(context.getFilesDir(), "audio");
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                // Read once into a local so a concurrent change of the volatile field cannot
                // switch it between the null check and the call.
                RemovalCallback callback = removalCallback;
                if (callback != null)
                    callback.onRemoved(key, file.getPath(), deleted);
            }
        }
    }

    /**
     * Creates the entry on first use, so any setter adds a new key, and that add may evict the
     * oldest entry. Callers hold the lock.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Every key of the map holds a cache record, so this is true for each of them.
     */
    public synchronized boolean isDownloaded(String key) {
        return contains(key);
    }

    /**
     * A copy of the entry, or an empty item for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A copy, so changes by the caller never reach the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.DownloadStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.DownloadStatus.NONE;
    }

    /**
     * The listener is called after the lock is released, so it never runs while this map is
     * locked.
     */
    public void setStatus(String key, CacheItem.DownloadStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressStatus(String key, int progress, CacheItem.DownloadStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.DownloadStatus status) {
        CacheEventSource.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setFlag(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Keeps only the file name: the file lies in getDirectory().
     */
    public synchronized void setPath(String key, String path) {
        // Example: "/x/Music/song_1a2b3c4d.mp3" is stored as "song_1a2b3c4d.mp3"; null gives "".
        entry(key).fileName = path != null ? new File(path).getName() : "";
    }

    /**
     * The entry's file in getDirectory(), "" for an entry without one. A string that is no key is
     * taken for a file name in getDirectory().
     */
    public synchronized String getPath(String key) {
        if (key == null || key.length() == 0)
            return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.fileName : "";
    }

    /**
     * A path in getDirectory() for the download of the URL: the URL's file name with a hash of the
     * whole URL, so distinct URLs get distinct files.
     */
    public synchronized String createPath(String key) {
        // Example: a URL ending in "song.mp3" gives base "song" and extension ".mp3". The stem
        // becomes "song_" plus eight hex digits of the URL's hashCode, and a clash adds "_1", "_2"
        // and so on. The key must be non-null. The name isn't reserved until setPath records it.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".hidden" whole instead of treating it all as an extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String stem = base + "_" + String.format("%08x", key.hashCode());
        String fileName = stem + extension;
        for (int n = 1; isTakenByOther(key, fileName); n++)
            fileName = stem + "_" + n + extension;
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Not synchronized itself: it relies on createPath holding the lock while it scans.
     */
    private boolean isTakenByOther(String key, String fileName) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(key) && e.getValue().fileName.equals(fileName))
                return true;
        }
        return false;
    }

    /**
     * Copies each item under this map's lock, so callers can read the result without holding it.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> list = new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet())
            list.add(new AbstractMap.SimpleEntry<String, CacheItem>(e.getKey(), e.getValue().copy()));
        return list;
    }

    /**
     * Folds the other (newer) map's entries into this one: its status and progress win, while a
     * download this map recorded is kept when the other entry has none.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is taken and released in snapshot before this one is taken, so the
        // two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                CacheItem merged = e.getValue();
                // Removing before the put moves the key to the newest position. The put may then
                // evict this map's oldest entry.
                CacheItem old = items.remove(e.getKey());
                // Example: old entry downloaded to "a.mp3", merged entry not downloaded and with
                // no file name: the result takes the other's status and progress but keeps
                // downloaded=true and "a.mp3".
                if (old != null && old.downloaded && !merged.downloaded && merged.fileName.length() == 0) {
                    merged.downloaded = true;
                    merged.fileName = old.fileName;
                }
                items.put(e.getKey(), merged);
            }
        }
    }

    void writeTo(OutputStream stream) throws IOException {
        // The file reflects the map as of this snapshot; changes made during the write are not in
        // it.
        List<Map.Entry<String, CacheItem>> entries = snapshot();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FORMAT_VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries) {
            CacheItem item = e.getValue();
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
            // which fails the whole write.
            out.writeUTF(e.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * Adds the entries of a cache file; a truncated or foreign file gives an IOException.
     */
    void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Any other version is rejected before entries are read; a short file ends in
        // EOFException, an IOException.
        if (in.readInt() != FORMAT_VERSION)
            throw new IOException("Unknown cache file format");
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            String status = in.readUTF();
            item.progress = in.readInt();
            // A status name matching no enum constant leaves the item's default status.
            for (CacheItem.DownloadStatus s : CacheItem.DownloadStatus.values()) {
                if (s.name().equals(status))
                    item.status = s;
            }
            // Each entry is added under the lock as it is read, so a failure partway keeps the
            // entries read so far, and entries past capacity evict older ones.
            synchronized (this) {
                items.put(key, item);
            }
        }
    }
}
