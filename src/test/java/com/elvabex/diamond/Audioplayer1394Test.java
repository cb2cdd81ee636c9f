package com.elvabex.diamond;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer1394Test {
    private static final String PLAYLIST_FILE = "Audioplayer_1581291394_8767e7f350_playlist.json";

    private Host host;
    private ActivityController<Audioplayer_1581291394_8767e7f350> screen;

    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    private ActivityController<Audioplayer_1581291394_8767e7f350> open() {
        ActivityController<Audioplayer_1581291394_8767e7f350> controller =
                Robolectric.buildActivity(Audioplayer_1581291394_8767e7f350.class).setup();
        host.settle();
        return controller;
    }

    private View root() {
        return screen.get().getWindow().getDecorView();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void tap(String rowTitle) {
        ((View) Host.find(root(), R.id.row_title, rowTitle).getParent()).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        host.settle();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals("Audio 1", list.getAdapter().getItem(0).toString());
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1581291394_8767e7f350.class.getName(), started.getComponent().getClassName());
        shadowOf(screen.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        List<String> expanded = Arrays.asList("Intro", "01 morning", "02 evening", "Outro");
        assertEquals(expanded, Host.texts(root(), R.id.row_title));
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        assertTrue(saved.isFile());
        screen.pause().stop().destroy();
        host.settle();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"Outro\"", "\"Outro (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals(Arrays.asList("Intro", "01 morning", "02 evening", "Outro (saved)"), Host.texts(root(), R.id.row_title));
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap("01 morning");
        assertTrue(audio().isPlaying());
        assertEquals("01 morning", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap("01 morning");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("02 evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("01 morning", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, audio().getCurrentPosition());
        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(audio().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
        SharedPreferences modes = host.app.getSharedPreferences("com.elvabex.diamond.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        screen.pause().stop().destroy();
        screen = open();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        tap("02 evening");
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to 02 evening", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        tap("Outro");
        screen.recreate();
        host.settle();
        assertEquals("Outro", text(R.id.track_title));
        assertEquals(4, Host.texts(root(), R.id.row_title).size());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStaleOrUnreadableSavedPlaylistIsExpandedAgain() throws Exception {
        List<String> expanded = Host.texts(root(), R.id.row_title);
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        for (String content : new String[]{null, "not a playlist"}) {
            screen.pause().stop().destroy();
            host.settle();
            if (content == null) {
                host.givePlaylist(Audioplayer_1581291394_8767e7f350.class, "key", Host.track("intro_1394.wav", "Old", "ASSET"));
                assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            } else {
                Files.write(saved.toPath(), content.getBytes(StandardCharsets.UTF_8));
            }
            screen = open();
            assertEquals(expanded, Host.texts(root(), R.id.row_title));
        }
    }

    @Test
    public void aFinishedTrackIsFollowedByTheNextAndTheLastOneEndsPlayback() {
        tap("02 evening");
        host.play(Host.TRACK_MILLIS + 100);
        assertEquals("Outro", text(R.id.track_title));
        host.play(Host.TRACK_MILLIS + 100);
        assertTrue(audio().isStopped());
    }

    @Test
    public void repeatingOneTrackPlaysItAgain() {
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_single);
        tap("Outro");
        host.play(Host.TRACK_MILLIS + 100);
        assertTrue(audio().isPlaying());
        assertEquals("Outro", audio().getNowPlayingText());
    }

    @Test
    public void aPlayerErrorIsRetriedOnceThenShown() {
        int[] prepared = {0};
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
