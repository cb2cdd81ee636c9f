/*
 * Keeps the download cache as an insertion-ordered map from track uri to CacheItem, capped at
 * maxEntries, and stores it in a small binary file. Every setter ignores an empty key and
 * otherwise creates the entry if needed under the object lock. Outside the lock it trims the
 * oldest entries, deleting their files and telling deleteListener, then tells statusListener the
 * key's state. getItem and merge hand out or take copies rather than the live records. read and
 * write do the serialising, and load and save wrap them around an app-private file.
 */
package com.elvabex.diamond;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The download cache: one CacheItem per track uri, oldest first, with the files in getDirectory().
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * EMPTY has a cap of 0, so a setter or merge on it creates an entry and trim removes it again
     * at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // File format: int MAGIC, int maxEntries, int count, then per entry, oldest first:
    // UTF key, UTF name, UTF filename, UTF state name, int progress, boolean downloaded.
    private static final int MAGIC = 0x41434d31;
    /**
     * Relative to the external storage root; directory() resolves it anew on each call.
     */
    private static final String DIRECTORY = "com.elvabex.diamond/audio_cache";

    /**
     * Both listeners are volatile and are read once into a local before use. They are called after
     * the object lock is released, on whatever thread made the change.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * read takes this from the file header, so a loaded map keeps the cap it was saved with.
     */
    private final int maxEntries;
    /**
     * Insertion order is the age order trim depends on: putting an existing key again does not
     * move it, so an entry stays as old as its first creation.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    // A copy of the entry, or CacheItem.empty() when there is none.
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A copy, so callers can read its fields without the lock and changing it leaves the map
        // unchanged.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    // Absolute path of the key's cached file, "" when it has none. The activities pass
    // CacheItem.filename here instead of the key: a bare file name resolves in the directory too.
    public String getFilePath(String key) {
        if (key == null || key.length() == 0)
            return "";
        String filename;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A key with no entry is used as the file name only if it has no '/': "b.mp3" resolves
            // to the directory's "b.mp3", while "dir/b.mp3" gives "".
            filename = item != null ? item.filename : key.indexOf('/') < 0 ? key : "";
        }
        return filename.length() > 0 ? new File(directory(), filename).getAbsolutePath() : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.name : "";
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    // The key has a downloaded file (whether it is still on disk is not checked).
    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filename.length() > 0;
    }

    public String getDirectory() {
        File dir = directory();
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static File directory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY);
    }

    // A file name for the key that no entry uses and no file in the directory has,
    // made from the uri's last segment and keeping its extension.
    public synchronized String createFilename(String key) {
        StringBuilder base = new StringBuilder();
        for (char c : lastSegment(key).toCharArray())
            base.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_' ? c : '_');
        // dot > 0 keeps a leading dot in the stem: ".mp3" has no extension, its stem ".mp3" starts
        // with a dot and so becomes "audio.mp3".
        int dot = base.lastIndexOf(".");
        String extension = dot > 0 ? base.substring(dot) : "";
        String stem = dot > 0 ? base.substring(0, dot) : base.toString();
        if (stem.length() == 0 || stem.startsWith("."))
            stem = "audio" + stem;
        // Keeps the stem to at most 100 characters and drops an extension longer than 10
        // characters including the dot, before any numeric suffix is added.
        if (stem.length() > 100)
            stem = stem.substring(0, 100);
        if (extension.length() > 10)
            extension = "";
        File dir = directory();
        String filename = stem + extension;
        // Tries stem-1, stem-2 and so on until neither a file in the directory nor any entry uses
        // the name; if "a.mp3" is taken, the next tries are "a-1.mp3" and then "a-2.mp3".
        for (int i = 1; isTaken(dir, filename); i++)
            filename = stem + "-" + i + extension;
        return filename;
    }

    private boolean isTaken(File dir, String filename) {
        if (new File(dir, filename).exists())
            return true;
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename))
                return true;
        }
        return false;
    }

    /**
     * Strips the fragment, then the query, then trailing slashes, keeps the text after the last
     * '/' and URL-decodes it: "x/dir/My%20Song.mp3?t=1#a" gives "My Song.mp3". If decoding throws,
     * the undecoded text is kept.
     */
    private static String lastSegment(String uri) {
        if (uri == null)
            return "";
        String path = uri;
        int end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        // With no '/' left, lastIndexOf returns -1 and the whole path is kept.
        path = path.substring(path.lastIndexOf('/') + 1);
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            return path;
        }
    }

    public void setState(String key, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            // A null state is stored as NONE, so write, which calls state.name(), always has a
            // value.
            item.state = state != null ? state : CacheItem.State.NONE;
        }
        // updated runs after the lock is released, so the trim's file deletions and the listener
        // calls do not block other callers.
        updated(key);
    }

    public void setProgress(String key, int percent) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            item.progress = percent;
        }
        updated(key);
    }

    public void setProgressAndState(String key, int percent, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            item.progress = percent;
            item.state = state != null ? state : CacheItem.State.NONE;
        }
        updated(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            item.downloaded = downloaded;
        }
        updated(key);
    }

    public void setFilename(String key, String filename) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null)
                return;
            // A null name is stored as "", because getFilePath, hasFile and write call methods on
            // filename.
            item.filename = filename != null ? filename : "";
        }
        updated(key);
    }

    // Adds the other map's entries that this one lacks.
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and the copies are inserted under this lock
        // in a separate block, so the two locks are never held at once.
        if (other == null || other == this)
            return;
        List<CacheItem> copies = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                keys.add(entry.getKey());
                copies.add(new CacheItem(entry.getValue()));
            }
        }
        List<String> added = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                // Existing entries win when a key is in both maps. The added entries go to the end
                // as the newest, so any trim removes this map's older entries first.
                if (!items.containsKey(keys.get(i))) {
                    items.put(keys.get(i), copies.get(i));
                    added.add(keys.get(i));
                }
            }
        }
        trim();
        // Only keys that were actually added are announced, and only after trim, so a key trimmed
        // at once is reported with state NONE.
        for (String key : added)
            notifyStatus(key);
    }

    // The key's entry, created when missing; null for no key. Call with the lock held.
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0)
            return null;
        CacheItem item = items.get(key);
        if (item == null) {
            // A new entry is named after the decoded last segment of the uri.
            item = new CacheItem(lastSegment(key));
            items.put(key, item);
        }
        return item;
    }

    private void updated(String key) {
        trim();
        notifyStatus(key);
    }

    private void notifyStatus(String key) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, getState(key));
    }

    // Drops the oldest entries beyond maxEntries and deletes their files.
    private void trim() {
        // Removes one entry per pass under the lock and deletes its file outside the lock, so the
        // file work does not hold up other threads.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (items.size() <= maxEntries)
                    return;
                Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
                // The first entry in iteration order is the oldest by insertion.
                Map.Entry<String, CacheItem> oldest = iterator.next();
                iterator.remove();
                key = oldest.getKey();
                item = oldest.getValue();
            }
            if (item.filename.length() > 0) {
                File file = new File(directory(), item.filename);
                if (file.exists()) {
                    // deleteListener hears about each file that existed, along with delete's
                    // result; an entry whose file is missing, or that has no file name, is dropped
                    // without a call.
                    boolean deleted = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * out is wrapped but not closed, so the caller still owns the stream. writeUTF throws
     * UTFDataFormatException for a string whose encoded form is longer than 65535 bytes.
     */
    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeInt(maxEntries);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.name != null ? item.name : "");
            data.writeUTF(item.filename);
            // The state is stored by its enum name, so a renamed constant reads back as NONE.
            data.writeUTF(item.state.name());
            data.writeInt(item.progress);
            data.writeBoolean(item.downloaded);
        }
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        // A wrong header stops with IOException; a file cut short throws EOFException from one of
        // the reads that follow.
        if (data.readInt() != MAGIC)
            throw new IOException("Not an audio cache file");
        // The map comes back with the saved cap and no listeners set.
        AudioCacheMap map = new AudioCacheMap(data.readInt(), null);
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem(data.readUTF());
            item.filename = data.readUTF();
            try {
                item.state = CacheItem.State.valueOf(data.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.State.NONE;
            }
            item.progress = data.readInt();
            item.downloaded = data.readBoolean();
            // Entries are put in directly in file order, with no trim and no notifications, so the
            // saved age order is restored as it was.
            map.items.put(key, item);
        }
        return map;
    }

    // Reads the app-private file, or returns null when it does not exist.
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name in the app's private files directory, the same place
        // openFileOutput writes to.
        File file = context.getFileStreamPath(filename);
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    // Writes the map to the app-private file; it is serialised first so a failure leaves the file alone.
    void save(Context context, String filename) throws IOException {
        // openFileOutput truncates the file when it opens it, so the bytes are built in memory
        // first and a failure in write leaves the file untouched.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(out);
        }
    }
}
