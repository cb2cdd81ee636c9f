package com.elvabex.diamond;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer5288Test {
    private static final String PLAYLIST_FILE = "Audioplayer_1581295288_116b2a2994_playlist.json";
    private static final List<String> EXPANDED = Arrays.asList("Intro 5288", "01 morning 5288", "02 evening 5288", "Outro 5288");

    private Host host;
    private ActivityController<Audioplayer_1581295288_116b2a2994> screen;

    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    private ActivityController<Audioplayer_1581295288_116b2a2994> open() {
        ActivityController<Audioplayer_1581295288_116b2a2994> controller =
                Robolectric.buildActivity(Audioplayer_1581295288_116b2a2994.class).setup();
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

    private JSONObject savedJson() throws Exception {
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        return new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void launcherListsTheScreenByTitleAndOpensIt() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Audio 5".equals(list.getAdapter().getItem(i).toString())) {
                position = i;
            }
        }
        assertTrue(position > 0);
        shadowOf(list).performItemClick(position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1581295288_116b2a2994.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        File saved = host.app.getFileStreamPath(PLAYLIST_FILE);
        assertTrue(saved.isFile());
        screen.pause().stop().destroy();
        host.settle();
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        Files.write(saved.toPath(), json.replace("\"Outro 5288\"", "\"Outro 5288 (saved)\"").getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals(Arrays.asList("Intro 5288", "01 morning 5288", "02 evening 5288", "Outro 5288 (saved)"),
                Host.texts(root(), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheBundledEntryAgainAndRewritesTheFile() throws Exception {
        screen.pause().stop().destroy();
        host.settle();
        JSONObject json = savedJson();
        JSONArray tracks = json.getJSONArray("tracks");
        tracks.remove(2);
        tracks.remove(1);
        Files.write(host.app.getFileStreamPath(PLAYLIST_FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        screen = open();
        assertEquals(Arrays.asList("Intro 5288", "Outro 5288"), Host.texts(root(), R.id.row_title));
        MenuItem refresh = shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(screen.get().onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.settle();
        assertEquals(EXPANDED, Host.texts(root(), R.id.row_title));
        assertNull(refresh.getActionView());
        assertEquals(4, savedJson().getJSONArray("tracks").length());
        assertEquals("album_5288/01_morning_5288.wav", savedJson().getJSONArray("tracks").getJSONObject(1).getString("uri"));
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap("01 morning 5288");
        assertTrue(audio().isPlaying());
        assertEquals("01 morning 5288", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap("01 morning 5288");
        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals("02 evening 5288", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("01 morning 5288", text(R.id.track_title));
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
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        screen.pause().stop().destroy();
        screen = open();
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        tap("02 evening 5288");
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to 02 evening 5288", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        tap("Outro 5288");
        screen.recreate();
        host.settle();
        assertEquals("Outro 5288", text(R.id.track_title));
        assertEquals(4, Host.texts(root(), R.id.row_title).size());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }
}
