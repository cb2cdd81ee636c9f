package com.elvabex.diamond;

import android.content.Intent;
import android.content.SharedPreferences;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer1583Test {
    private static final String PLAYLIST_FILE = "Audioplayer_1592215583_4bb2ec1d55_playlist.json";
    private static final List<String> EXPANDED = Arrays.asList("Intro 1583", "01 morning 1583", "02 evening 1583", "Outro 1583");

    private Host host;
    private ActivityController<Audioplayer_1592215583_4bb2ec1d55> screen;

    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    private ActivityController<Audioplayer_1592215583_4bb2ec1d55> open() {
        ActivityController<Audioplayer_1592215583_4bb2ec1d55> controller =
                Robolectric.buildActivity(Audioplayer_1592215583_4bb2ec1d55.class).setup();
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

    private String savedJson() throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(PLAYLIST_FILE).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void launcherOpensTheScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Audio 7".equals(list.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        assertTrue(position > 0);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1592215583_4bb2ec1d55.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        assertTrue(saved.isFile());
        screen.pause().stop().destroy();
        host.settle();
        Files.write(saved.toPath(), savedJson().replace("\"Outro 1583\"", "\"Outro (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals(Arrays.asList("Intro 1583", "01 morning 1583", "02 evening 1583", "Outro (saved)"),
                Host.texts(root(), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheBundledEntryAgainAndRewritesTheFile() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        Files.write(saved.toPath(), savedJson().replace("\"Outro 1583\"", "\"Outro (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals("Outro (saved)", Host.texts(root(), R.id.row_title).get(3));
        assertNotNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        host.settle();
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertTrue(savedJson().contains("\"Outro 1583\""));
        assertFalse(savedJson().contains("Outro (saved)"));
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap("01 morning 1583");
        assertTrue(audio().isPlaying());
        assertEquals("01 morning 1583", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap("01 morning 1583");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("02 evening 1583", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("01 morning 1583", text(R.id.track_title));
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
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        screen.pause().stop().destroy();
        screen = open();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        tap("02 evening 1583");
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to 02 evening 1583", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        tap("Outro 1583");
        screen.recreate();
        host.settle();
        assertEquals("Outro 1583", text(R.id.track_title));
        assertEquals(4, Host.texts(root(), R.id.row_title).size());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }
}
