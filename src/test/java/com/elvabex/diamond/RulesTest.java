/*
 * Checks Playlist and AudioCacheMap directly, with no screen or service involved. Each playlist
 * test builds a small playlist through playlist(), then moves its cursor or saves it and reads it
 * back. The cache test fills a cache holding two entries with three keys and watches what is
 * evicted. The only state tests share is the application's file directory, which the save test
 * writes into.
 */
package com.elvabex.diamond;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on: play order, saving a playlist, and the cache's size bound.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a playlist of the given number of asset tracks. The same name array is passed as each
     * of the first three arguments of expand, so every value derived from them is track<i>.wav.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("screen", "screen/playlist_0").expand(files, files, files, types).build();
    }

    @Test
    public void nextWrapsWhenAskedByHandOrRepeatingAllAndOtherwiseEnds() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks with repeat off, a completed track ends play, so next
        // returns false and the cursor stays.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, completing the last track wraps the cursor to index 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from index 0 wraps back to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // A manual next wraps to 0 even with repeat off; only a completed track can end play.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = playlist(6);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle is taken after the cursor is set to 4, and the test expects shuffled play to
        // begin at that track.
        playlist.shuffle();
        List<Integer> played = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
        // Collects indexes until next reports the end. Six distinct values in six entries means no
        // track was repeated or skipped.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, (int) played.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(played));
        assertEquals(6, played.size());
    }

    @Test
    public void aSavedPlaylistKeepsItsModesAndCursor() throws Exception {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.playbackState = AudioService.PlaybackState.Paused;
        // Saves through one loader and reads through a new one, so the result can only come from
        // the file.
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "rules_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(RuntimeEnvironment.getApplication(), "rules_playlist.json");
        Playlist read = loader.read(RuntimeEnvironment.getApplication());
        assertTrue(read.isEqualTo(playlist));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, read.playbackState);
    }

    @Test
    public void theCacheDropsItsOldestEntryAndFileBeyondItsSize() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The listener records each eviction's key and appends " kept" when done is
        // false, so a plain key in the list means done was true.
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + (done ? "" : " kept")));
        String[] keys = {"http://host/a.mp3", "http://host/b.mp3", "http://host/c.mp3"};
        // The directory is made first because FileOutputStream does not create missing parent
        // folders.
        new File(cache.getDirectory()).mkdirs();
        File first = null;
        for (String key : keys) {
            cache.setFilename(key, cache.createFilename(key));
            File file = new File(cache.getFilePath(key));
            // An empty file stands for each downloaded entry.
            new FileOutputStream(file).close();
            cache.setDownloaded(key, true);
            first = first == null ? file : first;
        }
        // Adding the third key pushes out the first and oldest one: it leaves the map, its file is
        // deleted, and it is the only key reported.
        assertFalse(cache.contains(keys[0]));
        assertTrue(cache.hasFile(keys[2]));
        assertFalse(first.exists());
        assertEquals(Arrays.asList(keys[0]), deleted);
    }
}
