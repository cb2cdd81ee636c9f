/*
 * Holds the ordered tracks of one screen plus a cursor (currentIndex) and, for SHUFFLE mode, a
 * permutation (order) that maps play positions to track indexes; next and previous move the cursor
 * through playPosition and trackAt. PlaylistExpander builds a Playlist from parallel resource
 * string arrays, replacing FOLDER entries with the sorted asset files they contain, and its
 * volatile state lets another thread cancel the loop. PlaylistLoader stores one playlist as JSON
 * in the app's private files: open must run before read, because read uses the file that open
 * found, while save writes the playlist given to the constructor.
 */
package com.elvabex.diamond;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

// The tracks of one player screen, with the play cursor and the shuffle and repeat modes.
// One object is shared by the screen, the AudioService and the screen's PlaylistManager.
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ExpandMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL, COMPLETED}

    public String id;
    public String name;
    public String folder = "";
    public Object description;
    public Object source;
    public Object items;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Stored as given, not copied; build passes a fresh ArrayList, so later additions to the
     * expander's list do not reach a built playlist.
     */
    private final List<AudioItem> tracks;
    /**
     * Permutation of track indexes: play position i plays track order[i]. It starts as the
     * identity and is consulted only in SHUFFLE mode.
     */
    private int[] order;
    /**
     * Set once a shuffled order has been drawn; playPosition draws one lazily the first time it
     * runs in SHUFFLE mode.
     */
    private boolean shuffled;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    // Whether the bundled track list holds entries that the PlaylistManager must expand.
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        // Only positions present in both arrays are checked, so a type entry beyond the end of the
        // files array is ignored.
        int count = Math.min(types.length, resources.getStringArray(trackFilesRes).length);
        for (int i = 0; i < count; i++) {
            if (parseType(types[i]) == AudioItem.TrackType.FOLDER) {
                return true;
            }
        }
        return false;
    }

    // Called before a playlist is compared with the service's; playlists need no preparation here.
    public static void ensureLoaded() {
    }

    private static AudioItem.TrackType parseType(String type) {
        // Trimming and upper-casing with Locale.US lets " folder " match FOLDER; a name that is
        // not a TrackType makes valueOf throw IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching an index of -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(5) and setCurrentIndex(-7) both leave the cursor at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    // Same playlist: the same screen's list, whatever its state.
    public boolean matches(Playlist other) {
        // A null id never matches, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    // Same playlist holding the same tracks.
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // Only ids and track identity (isSameAs) are compared; cursor, modes and play order are
        // ignored.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the permutations element by element, so arrays of different lengths never
        // match.
        return other != null && Arrays.equals(order, other.order);
    }

    // Draws a new play order; the current track keeps its place at its head.
    public void shuffle() {
        // Example: 4 tracks with current 2 gives [0, 1, 3], shuffled to say [3, 0, 1], then [2, 3,
        // 0, 1] after the current track is put back at the head; with no current track all indexes
        // are shuffled.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices);
        // The current index is put back only when valid, so the list always ends up the same
        // length as order.
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
        shuffled = true;
    }

    private int playPosition() {
        // Nothing in this class resets shuffled, so leaving SHUFFLE mode and returning to it
        // reuses the order drawn earlier.
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            return currentIndex;
        }
        // Finds the current track's position in the shuffled order; with no current track this
        // returns -1, so next starts from position 0.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    // Moves to the next track in play order; past the last one it wraps when asked by hand
    // or when repeating all tracks, else it returns false.
    public boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Example, SEQUENTIAL with 3 tracks and current 2: position 3 is past the end, so
        // COMPLETED with OFF or ONE_TRACK returns false and keeps the cursor, while MANUAL or
        // ALL_TRACKS wraps to track 0.
        int position = playPosition() + 1;
        if (position >= tracks.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int position = playPosition() - 1;
        // Going back always wraps, whatever the repeat mode; from position 0, or with no current
        // track (position -2), it lands on the last position.
        currentIndex = trackAt(position < 0 ? tracks.size() - 1 : position);
    }

    // Builds a playlist from the bundled track arrays; folder entries become the tracks they hold.
    public static class PlaylistExpander {
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public Object description;
        public Object source;
        public Object items;
        public String folder = "";

        private String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop between
         * entries.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            // The application context's AssetManager is what expand lists FOLDER entries from; the
            // id and name constructor leaves source null, and a FOLDER entry then fails through
            // the caught RuntimeException.
            source = context.getApplicationContext().getAssets();
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            // The four arrays are read in parallel by file index; a shorter titles, descriptions
            // or types array throws inside expand and ends in FAILED.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came before the start is not overwritten.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = parseType(trackTypes[i]);
                    if (type == AudioItem.TrackType.FOLDER) {
                        // Example: folder "music" and entry "jazz" list "music/jazz", and file
                        // "a_b.mp3" becomes uri "jazz/a_b.mp3" with title "a b"; the folder prefix
                        // is left out of the uri and added again when the asset is opened.
                        String[] names = ((AssetManager) source).list(folder.isEmpty() ? files[i] : folder + "/" + files[i]);
                        // Sorting makes track order independent of the order in which the listing
                        // is returned.
                        Arrays.sort(names);
                        for (String file : names) {
                            int dot = file.lastIndexOf('.');
                            // dot > 0 keeps a name that only starts with a dot, such as ".wav",
                            // whole.
                            String title = (dot > 0 ? file.substring(0, dot) : file).replace('_', ' ');
                            // Every file in a folder takes that entry's description; titles[i] is
                            // not used for folder entries.
                            tracks.add(new AudioItem(files[i] + "/" + file, title, descriptions[i], AudioItem.TrackType.ASSET));
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Tracks added before the failure stay in the list, but build returns null in the
                // FAILED state.
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        // The playlist, or null once expanding was cancelled or failed.
        public Playlist build() {
            if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            // A playlist expanded through the Context constructor takes ownerClassName as its id,
            // which matches compares.
            Playlist playlist = new Playlist(id != null ? id : ownerClassName, name, new ArrayList<>(tracks));
            playlist.folder = folder;
            playlist.description = description;
            playlist.source = source;
            playlist.items = items;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    // Reads and writes a playlist as JSON in the app's private files.
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Last-modified time of the file found by open.
         */
        public long timestamp;

        private final Playlist playlist;
        private File file;

        /**
         * No playlist is held, so this form can only read; save serializes the playlist given to
         * the other constructor.
         */
        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            File opened = context.getFileStreamPath(filename);
            if (!opened.isFile()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(opened.getPath());
            }
            timestamp = opened.lastModified();
            file = opened;
        }

        public Playlist read(Context context) throws IOException {
            try (InputStream in = new FileInputStream(file)) {
                // The whole file goes into one buffer sized from its length; the loop handles
                // short reads and checks for a cancel between reads.
                byte[] data = new byte[(int) file.length()];
                int count = 0;
                while (count < data.length && !isCancelled()) {
                    int n = in.read(data, count, data.length - count);
                    if (n < 0) {
                        break;
                    }
                    count += n;
                }
                if (isCancelled()) {
                    // A cancelled read returns null and leaves the state CANCELLED.
                    return null;
                }
                Playlist loaded = fromJson(new JSONObject(new String(data, 0, count, StandardCharsets.UTF_8)));
                state = LoaderState.DONE;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json drops a key whose value is null, so missing artist, album or year are
                // left out, and fromJson reads them back as null.
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("trackType", item.trackType.name())
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("playbackState", playlist.playbackState.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject track = array.getJSONObject(i);
                // uri and trackType are required (getString throws JSONException), while a missing
                // title or description becomes "".
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                tracks.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), tracks);
            playlist.folder = json.optString("folder");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Validated against the loaded tracks, so a stored index past their end becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            return playlist;
        }
    }
}
