/*
 * Keeps cache entries by uri in a LinkedHashMap in insertion order, so the first entry is always
 * the oldest one added. The private obtain method creates entries on demand and evicts one entry
 * first when the map is full. Every setter goes through obtain, so setting any field on an unknown
 * uri adds an entry for it, while the getters return CacheItem.empty() and add nothing. writeTo
 * and readFrom store the entries as a JSON array of objects, and mergeFrom combines two maps.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri. Shared between AudioCacheService and its loader, saver and
 * updater services, so every method is synchronized. When capacity is reached, the oldest entry
 * whose file is not kept is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set from one thread is seen by setStatus on another; setStatus
     * reads it once into a local variable.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order matters here: evictOne walks from the front to find the oldest entry.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the map's lock. The capacity check runs only when a new uri is added, so
     * updating an existing entry never evicts anything.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            if (items.size() >= capacity) {
                evictOne();
            }
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void evictOne() {
        // The first entry that is not kept is removed. When every entry is kept, nothing is
        // removed and the map grows beyond capacity.
        for (Iterator<CacheItem> it = items.values().iterator(); it.hasNext(); ) {
            CacheItem old = it.next();
            if (!old.keepAlive) {
                it.remove();
                // An empty path or a file that is already gone is skipped, and in that case the
                // delete listener is not told. Otherwise the listener receives the outcome of the
                // delete.
                if (old.filePath.length() > 0 && new File(old.filePath).exists()) {
                    boolean deleted = new File(old.filePath).delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(old.uri, old.filePath, deleted);
                    }
                }
                return;
            }
        }
    }

    public synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // A kept entry counts as downloaded whatever its status is.
        return item != null && (item.keepAlive || item.status == CacheItem.Status.DOWNLOADED);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public String getDirectory() {
        return NetworkChecker.getCacheDirectory().getAbsolutePath();
    }

    /**
     * File name of a uri in the cache directory: the uri's hash and its last path segment.
     */
    public String getFileName(String uri) {
        // Characters outside letters, digits, dot, underscore and hyphen become "_". For example,
        // the segment "my song.mp3" becomes "my_song.mp3", giving the uri's hash in hex, then
        // "_my_song.mp3". A uri ending in "/" gives only the hex hash and "_". The hash prefix
        // keeps equal last segments from different uris apart.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    public String getTempPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getAbsolutePath();
    }

    public synchronized void setPath(String uri, String filePath) {
        obtain(uri).filePath = filePath;
    }

    public synchronized void setKeepAlive(String uri, boolean keepAlive) {
        obtain(uri).keepAlive = keepAlive;
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Only the field update holds the lock. The listener is called after the lock is released, on
     * the caller's thread, so it never runs while the map is locked.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        // Two separate locked steps: another thread can see the new progress before the new
        // status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes in the entries of another map that this one does not hold.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock, and this map is filled under its lock
        // afterwards. One lock is never held while taking the other, so two maps merging into each
        // other at once cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (CacheItem item : copy.values()) {
                if (!items.containsKey(item.uri)) {
                    // The same CacheItem objects are put here, not copies, so later changes
                    // through either map show in both. Merged entries skip the capacity check and
                    // never evict.
                    items.put(item.uri, item);
                }
            }
        }
    }

    /**
     * Writes the entries to a file, through a temporary file so a reader never sees half of it.
     */
    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("uri", item.uri).put("status", item.status.name())
                        .put("progress", item.progress).put("filePath", item.filePath).put("keepAlive", item.keepAlive));
            }
            // The text goes to "<name>.tmp" and is then renamed over the target. A failed rename
            // throws an IOException and leaves the target as it was.
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(array.toString().getBytes("UTF-8"));
            }
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Replaces the entries with those of a saved file.
     *
     * @throws java.io.FileNotFoundException when the file does not exist.
     */
    synchronized void readFrom(File file) throws IOException {
        try {
            // The whole file is read into a buffer of its exact length. A missing file makes
            // FileInputStream throw FileNotFoundException, which the loader reports apart from
            // other errors.
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
            }
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            // Entries are cleared only after the whole text has parsed as a JSON array. A bad
            // entry after that point leaves the file's earlier entries in the map.
            items.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("uri"));
                // An unknown status name makes valueOf throw IllegalArgumentException; it is
                // wrapped as an IOException below, along with JSON errors.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.filePath = o.getString("filePath");
                item.keepAlive = o.getBoolean("keepAlive");
                items.put(item.uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
