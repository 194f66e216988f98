/*
 * Keeps each URI's path, order, cached flag and state in an access-ordered LinkedHashMap. Each get
 * or put moves a key to the most-recent end, and a put past capacity evicts the least recent key.
 * Setters create missing entries on demand. Status changes reach statusListener outside the lock.
 * writeTo and readFrom define the binary cache file shared by the loader, saver and updater
 * services. mergeFrom copies another map in.
 */
package net.mivorio.dev734430.app824050;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries by key (the item URI), thread-safe. Holding more than its capacity, it
 * drops the least recently used entry and deletes that entry's file, telling deleteListener.
 */
public class AudioCacheMap {

    /**
     * file is the evicted key. It is called only when the path was non-empty and existed, with
     * File.delete's result, while the map's lock is held.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String file, String path, boolean success);
    }

    /** Capacity 0: it drops each entry as it is made, so it never holds a write. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by others; setStatus and setOrderAndStatus
     * call it.
     */
    volatile StatusListener statusListener;
    volatile DeleteResultListener deleteListener;

    /**
     * Defaults: an empty path means no file yet, and NONE means no state set.
     */
    private static final class Entry {
        String path = "";
        int order;
        boolean cached;
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
    }

    /**
     * The true argument makes iteration run from least to most recently accessed.
     */
    private final LinkedHashMap<String, Entry> entries;

    public AudioCacheMap(final int capacity, DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
        entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                // Checked after each insertion. With capacity 2, a third key makes size 3, so the
                // eldest key is removed.
                if (size() <= capacity) return false;
                String path = eldest.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    DeleteResultListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onDeleteResult(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /**
     * Creates a default entry for an unknown key. That put can evict another entry and delete its
     * file.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    /**
     * The volatile is read once so a concurrent reset to null cannot fall between the check and
     * the call.
     */
    private void notifyStatus(String key, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * The lock is released before notifying, so the listener never runs under this map's lock.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setOrder(String key, int order) {
        entry(key).order = order;
    }

    public void setOrderAndStatus(String key, int order, CacheItem.CacheState state) {
        synchronized (this) {
            Entry entry = entry(key);
            entry.order = order;
            entry.state = state;
        }
        notifyStatus(key, state);
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        Entry entry = entries.get(key);
        if (entry == null) return CacheItem.empty();
        CacheItem item = new CacheItem();
        item.cached = entry.cached;
        item.fileName = new File(entry.path).getName();
        item.state = entry.state;
        return item;
    }

    public synchronized boolean isCached(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getPath(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.path : "";
    }

    /** The key whose entry holds the path, or "" when none does. */
    public synchronized String getKey(String path) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().path.equals(path)) return e.getKey();
        }
        return "";
    }

    /** The download folder, in the app's storage. */
    public String getDirectory() {
        // Needs NetworkUtils.appContext to be set; the folder itself is not created here.
        return new File(NetworkUtils.appContext.getFilesDir(), "downloads").getAbsolutePath();
    }

    /** The same file in the download folder for the same URI: a hash of it and its file name. */
    public String generatePath(String uri) {
        // Example: a URI whose hashCode is 255 gives "ff-" plus the guessed name. A negative hash
        // gives eight hex digits.
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Copies every entry of other into this map; other's entries win. */
    public void mergeFrom(AudioCacheMap other) {
        List<String> keys = new ArrayList<>();
        List<Entry> copies = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                Entry copy = new Entry();
                copy.path = e.getValue().path;
                copy.order = e.getValue().order;
                copy.cached = e.getValue().cached;
                copy.state = e.getValue().state;
                keys.add(e.getKey());
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                entries.put(keys.get(i), copies.get(i));
            }
        }
    }

    /** Writes the entries as the cache file holds them. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(entries.size());
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue().path);
            out.writeInt(e.getValue().order);
            out.writeBoolean(e.getValue().cached);
            out.writeUTF(e.getValue().state.name());
        }
    }

    /** Reads entries written by writeTo into this map. */
    synchronized void readFrom(DataInputStream in) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            Entry entry = entry(in.readUTF());
            entry.path = in.readUTF();
            entry.order = in.readInt();
            entry.cached = in.readBoolean();
            entry.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
    }
}
