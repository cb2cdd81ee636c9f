package com.elvabex.diamond;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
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
public class Audioplayer5613Test {
    private static final String PLAYLIST_FILE = "Audioplayer_1581295613_126ad810a9_playlist.json";
    private static final List<String> EXPANDED = Arrays.asList("Intro 5613", "01 morning 5613", "02 evening 5613", "Outro 5613");

    private Host host;
    private ActivityController<Audioplayer_1581295613_126ad810a9> screen;

    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    private ActivityController<Audioplayer_1581295613_126ad810a9> open() {
        ActivityController<Audioplayer_1581295613_126ad810a9> controller =
                Robolectric.buildActivity(Audioplayer_1581295613_126ad810a9.class).setup();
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

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.settle();
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String saved() throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(PLAYLIST_FILE).toPath()), StandardCharsets.UTF_8);
    }

    // Replaces the last track's title in the saved playlist, then starts the screen again.
    private void reopenWithEditedFile() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
        File file = host.app.getFileStreamPath(PLAYLIST_FILE);
        Files.write(file.toPath(), saved().replace("\"Outro 5613\"", "\"Outro (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
    }

    @Test
    public void launcherOpensTheScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        ListAdapter titles = list.getAdapter();
        int position = 0;
        while (!"Audio 6".equals(titles.getItem(position).toString())) {
            position++;
        }
        assertTrue(position > 0);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1581295613_126ad810a9.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertTrue(saved().contains("\"01 morning 5613\""));
        reopenWithEditedFile();
        assertEquals(Arrays.asList("Intro 5613", "01 morning 5613", "02 evening 5613", "Outro (saved)"),
                Host.texts(root(), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheBundledEntryAgainAndRewritesTheFile() throws Exception {
        reopenWithEditedFile();
        assertEquals("Outro (saved)", Host.texts(root(), R.id.row_title).get(3));
        menu(R.id.refresh);
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertTrue(saved().contains("\"Outro 5613\""));
        assertFalse(saved().contains("Outro (saved)"));
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap("01 morning 5613");
        assertTrue(audio().isPlaying());
        assertEquals("01 morning 5613", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap("01 morning 5613");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("02 evening 5613", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("01 morning 5613", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, audio().getCurrentPosition());
        menu(R.id.stop);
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
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        screen.pause().stop().destroy();
        screen = open();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        tap("02 evening 5613");
        menu(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to 02 evening 5613", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        tap("Outro 5613");
        screen.recreate();
        host.settle();
        assertEquals("Outro 5613", text(R.id.track_title));
        assertEquals(EXPANDED.size(), Host.texts(root(), R.id.row_title).size());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }
}
