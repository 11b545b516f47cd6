/*
 * Keeps CacheItem records in an access-ordered LinkedHashMap behind one lock. Every public read
 * and write is synchronized on the map, because even get reorders an access-ordered LinkedHashMap.
 * Setters create a missing record through obtain and report only real changes to statusListener.
 * An insert past capacity runs removeEldestEntry, which hands the oldest record to evict before
 * dropping it. writeTo and readFrom turn the map into a data stream and back, keeping the
 * least-recently-used order.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records, keyed by track URL, least recently used first. Beyond its capacity the
 * least recently used record is dropped and its downloaded copy deleted. Copies are kept in the
 * app's external music directory; a record holds the copy's file name there.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder that stands for "no map yet".
     */
    static final AudioCacheMap NULL_MAP = new AudioCacheMap(0, null);

    /**
     * Told of every change of a record, with the record's state.
     */
    AudioCacheApi.Listener statusListener;
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75 are the usual initial size and load factor; true orders entries by access,
        // so the eldest entry is the one least recently read or written.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert. With capacity 2, putting a third key gives size 3 > 2,
                // so the first entry is evicted and removed, leaving 2.
                if (size() <= capacity) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // Only a record flagged as downloaded and holding a file name has its file deleted; other
        // evicted records just leave the map. A file that is already gone counts as success.
        if (item.flagged && item.fileName != null && item.fileName.length() > 0) {
            File file = new File(pathOf(item.fileName));
            boolean success = !file.exists() || file.delete();
            // The file is deleted with or without a listener; maps built by readFrom have none, so
            // evictions there are not reported.
            if (deleteListener != null) {
                deleteListener.onDeleted(key, file.getPath(), success);
            }
        }
    }

    /**
     * "" while external storage is not available.
     */
    public String getDirectory() {
        File dir = AndromoApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return dir != null ? dir.getAbsolutePath() : "";
    }

    private String pathOf(String fileName) {
        // Reverses setPath: absolute names stay as they are, and bare names are joined to the
        // current cache directory.
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * Takes a key, or a record's file name (the screens pass that): the path of the copy in the
     * cache directory. "" for an unknown key or a record without a copy.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // An unknown key is used as a file name only when it has no ':'. So an unregistered URL
        // key gives "", while an unknown key such as song.mp3 maps to song.mp3 in the cache
        // directory.
        if (name == null || name.length() == 0 || (item == null && name.indexOf(':') >= 0)) {
            return "";
        }
        return pathOf(name);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() rather than null, and nothing is added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A path inside the cache directory for the key's copy: the name the URL gives, made unique
     * per URL.
     */
    public String createPath(String key) {
        // Example: for a URL ending in song.mp3, the name is the hex of the URL's hashCode, an
        // underscore, then song.mp3 as guessFileName finds it. The hash keeps URLs that end in the
        // same file name apart. The records are not touched, so no lock is taken.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        File file = new File(path);
        // Inside the cache directory only the bare name is stored, and elsewhere the absolute
        // path: with directory D, D/a.mp3 is kept as a.mp3, while /other/a.mp3 stays whole.
        String name = getDirectory().equals(file.getParent()) ? file.getName() : file.getAbsolutePath();
        CacheItem item = obtain(key);
        if (!name.equals(item.fileName)) {
            item.fileName = name;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.flagged != downloaded) {
            item.flagged = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Both fields change together, so one change is reported rather than one per field, as
        // setProgress followed by setState would give.
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    /**
     * Takes in every record of other; other's records win.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies other's entries under other's lock, then adds them under this lock, so the two
        // locks are not held at once. putAll inserts in other's order, and each insert may evict
        // this map's eldest records through removeEldestEntry.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Not synchronized itself; every caller is a synchronized setter. A new record goes in at the
     * newest end and may evict the eldest one.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called with the map's lock held, so the listener runs inside that lock.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    /**
     * The form of the cache-map files: the record count, then per record key, flag, file name,
     * state and position, least recently used first.
     */
    synchronized void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        // writeUTF takes at most 65535 encoded bytes, so a longer key or file name fails here with
        // an IOException. Iterating entrySet does not reorder the entries.
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeBoolean(item.flagged);
            // A null file name is written as "" and comes back as "" from readFrom.
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
        }
        // Flushes the buffer but leaves out open, so the caller must close it.
        data.flush();
    }

    static AudioCacheMap readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // Uses the service's default capacity. A file with more records than that loses its oldest
        // ones as they are read, and their flagged files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int count = data.readInt(); count > 0; --count) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.flagged = data.readBoolean();
            item.fileName = data.readUTF();
            try {
                // An unknown state name is turned into an IOException, so callers see a single
                // failure type.
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = data.readInt();
            // Putting the records in file order rebuilds the least-recently-used order that
            // writeTo saved.
            map.items.put(key, item);
        }
        return map;
    }
}
