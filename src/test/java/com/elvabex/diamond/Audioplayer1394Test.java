/*
 * Runs the inherited ScreenTest cases for Audioplayer_1581291394_8767e7f350 and adds its own. Each
 * added case works through the inherited screen, host and helpers: opening and destroying the
 * activity, tapping rows, advancing playback with host.play, and reading the AudioService state
 * and the title view.
 */
package com.elvabex.diamond;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Screen 1394's titles carry no tag. Besides the shared jobs: Up, stale and unreadable playlists, track end,
// repeat one and player errors.
public class Audioplayer1394Test extends ScreenTest<Audioplayer_1581291394_8767e7f350> {
    public Audioplayer1394Test() {
        super(Audioplayer_1581291394_8767e7f350.class, "", "Audio 1", 0);
    }

    @Test
    public void upReturnsToTheLauncherAndFinishesTheScreen() {
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    /**
     * Two rounds compare against the rows first shown. One uses a saved playlist dated back, the
     * other a file overwritten with text that is not a playlist. After reopening, either must be
     * expanded again into the same rows.
     */
    @Test
    public void aStaleOrUnreadableSavedPlaylistIsExpandedAgain() throws Exception {
        List<String> expanded = rows();
        for (String content : new String[]{null, "not a playlist"}) {
            // The screen is destroyed and settled before the saved file is changed, so the
            // reopened screen reads the altered file.
            screen.pause().stop().destroy();
            host.settle();
            if (content == null) {
                host.givePlaylist(Audioplayer_1581291394_8767e7f350.class, "key", Host.track("intro_1394.wav", "Old", "ASSET"));
                // 2 * 86400000 ms dates the saved file two days back.
                assertTrue(saved().setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            } else {
                Files.write(saved().toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
            screen = open();
            assertEquals(expanded, rows());
        }
    }

    @Test
    public void aFinishedTrackIsFollowedByTheNextAndTheLastOneEndsPlayback() {
        // Each step plays 100 ms past a track's length, which ends it. 02 evening leads to Outro,
        // and the end of Outro, the last row, stops playback.
        tap("02 evening");
        host.play(Host.TRACK_MILLIS + 100);
        assertEquals("Outro", text(R.id.track_title));
        host.play(Host.TRACK_MILLIS + 100);
        assertTrue(audio().isStopped());
    }

    // A command for a playlist the service holds not, with no way to load it, leaves the playing track alone.
    @Test
    public void aPlayCommandForAnUnloadedPlaylistDoesNotPlayFromTheCurrentOne() {
        tap("Outro");
        Intent play = new Intent("com.elvabex.diamond.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra("com.elvabex.diamond.extra.TRACK_INDEX", 0);
        play.putExtra("com.elvabex.diamond.extra.PLAYLIST_ID", "com.elvabex.diamond.Audioplayer_unloaded");
        host.app.startService(play);
        host.settle();
        assertEquals("Outro", audio().getNowPlayingText());
    }

    @Test
    public void repeatingOneTrackPlaysItAgain() {
        // With repeat single chosen, the end of Outro starts Outro again instead of stopping as in
        // the test above.
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_single);
        tap("Outro");
        host.play(Host.TRACK_MILLIS + 100);
        assertTrue(audio().isPlaying());
        assertEquals("Outro", audio().getNowPlayingText());
    }

    @Test
    public void aPlayerErrorIsRetriedOnceThenShown() {
        int[] prepared = {0};
        // Every prepare is counted and gets media that fails 500 ms in. After the first failure
        // the track is playing again. After the second there are two prepares, playback is
        // stopped, and the title view shows the error text.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            prepared[0]++;
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap("Intro");
        host.play(600);
        assertTrue(audio().isPlaying());
        host.play(600);
        assertEquals(2, prepared[0]);
        assertTrue(audio().isStopped());
        assertEquals("Unable to start the audio service", text(R.id.track_title));
    }
}
