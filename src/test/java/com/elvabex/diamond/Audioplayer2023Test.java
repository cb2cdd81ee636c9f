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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer2023Test {
    private static final String PLAYLIST_FILE = "Audioplayer_1581292023_bfb7602cdf_playlist.json";
    private static final List<String> EXPANDED = Arrays.asList("Intro 2023", "01 morning 2023", "02 evening 2023", "Outro 2023");

    private Host host;
    private ActivityController<Audioplayer_1581292023_bfb7602cdf> screen;

    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    private ActivityController<Audioplayer_1581292023_bfb7602cdf> open() {
        ActivityController<Audioplayer_1581292023_bfb7602cdf> controller =
                Robolectric.buildActivity(Audioplayer_1581292023_bfb7602cdf.class).setup();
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

    private File saved() {
        return host.app.getFileStreamPath(PLAYLIST_FILE);
    }

    private String savedJson() throws Exception {
        return new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
    }

    // Closes the screen, renames the last track in the saved playlist and opens the screen again.
    private void reopenWithEditedFile() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
        Files.write(saved().toPath(), savedJson().replace("\"Outro 2023\"", "\"Outro 2023 (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
    }

    @Test
    public void launcherListsTheScreenByTitleAndOpensIt() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Audio 2".equals(list.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        assertTrue(position > 0);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1581292023_bfb7602cdf.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertEquals(Arrays.asList("Opening chime", "Two short tones", "Two short tones", "Closing chime"),
                Host.texts(root(), R.id.row_description));
        assertTrue(saved().isFile());
        reopenWithEditedFile();
        assertEquals(Arrays.asList("Intro 2023", "01 morning 2023", "02 evening 2023", "Outro 2023 (saved)"),
                Host.texts(root(), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheBundledTracksAgain() throws Exception {
        reopenWithEditedFile();
        assertEquals("Outro 2023 (saved)", Host.texts(root(), R.id.row_title).get(3));
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertFalse(savedJson().contains("(saved)"));
        assertTrue(savedJson().contains("\"Outro 2023\""));
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap("01 morning 2023");
        assertTrue(audio().isPlaying());
        assertEquals("01 morning 2023", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap("01 morning 2023");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("02 evening 2023", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("01 morning 2023", text(R.id.track_title));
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
        tap("02 evening 2023");
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to 02 evening 2023", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        tap("Outro 2023");
        screen.recreate();
        host.settle();
        assertEquals("Outro 2023", text(R.id.track_title));
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }
}
