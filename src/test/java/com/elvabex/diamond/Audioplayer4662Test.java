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
public class Audioplayer4662Test {
    private static final String PLAYLIST_FILE = "Audioplayer_1581294662_2486ae79d6_playlist.json";
    private static final List<String> EXPANDED = Arrays.asList("Intro 4662", "01 morning 4662", "02 evening 4662", "Outro 4662");

    private Host host;
    private ActivityController<Audioplayer_1581294662_2486ae79d6> screen;

    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    private ActivityController<Audioplayer_1581294662_2486ae79d6> open() {
        ActivityController<Audioplayer_1581294662_2486ae79d6> controller =
                Robolectric.buildActivity(Audioplayer_1581294662_2486ae79d6.class).setup();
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

    private String saved() throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(PLAYLIST_FILE).toPath()), StandardCharsets.UTF_8);
    }

    // Reopens the screen after changing the saved playlist's last title, so that the list shows where it came from.
    private void reopenWithSavedOutro() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
        File file = host.app.getFileStreamPath(PLAYLIST_FILE);
        Files.write(file.toPath(), saved().replace("\"Outro 4662\"", "\"Outro (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
    }

    @Test
    public void launcherOpensTheScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Audio 4".equals(list.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        assertTrue(position > 0);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1581294662_2486ae79d6.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertTrue(host.app.getFileStreamPath(PLAYLIST_FILE).isFile());
        reopenWithSavedOutro();
        assertEquals(Arrays.asList("Intro 4662", "01 morning 4662", "02 evening 4662", "Outro (saved)"),
                Host.texts(root(), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheBundledEntryAgain() throws Exception {
        reopenWithSavedOutro();
        assertEquals("Outro (saved)", Host.texts(root(), R.id.row_title).get(3));
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertTrue(saved().contains("\"Outro 4662\""));
        assertFalse(saved().contains("Outro (saved)"));
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap("01 morning 4662");
        assertTrue(audio().isPlaying());
        assertEquals("01 morning 4662", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap("01 morning 4662");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("02 evening 4662", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("01 morning 4662", text(R.id.track_title));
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
        tap("02 evening 4662");
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to 02 evening 4662", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        tap("Outro 4662");
        screen.recreate();
        host.settle();
        assertEquals("Outro 4662", text(R.id.track_title));
        assertEquals(4, Host.texts(root(), R.id.row_title).size());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }
}
