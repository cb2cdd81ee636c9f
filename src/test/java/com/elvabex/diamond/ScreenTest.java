/*
 * Drives one player activity the way a user would. Before each test a new Host is made and the
 * screen is opened. Taps, button clicks and menu items each end with host.settle(). Results are
 * read back from the shown row and text views, from the AudioService the Host runs, from the saved
 * playlist file and from shared preferences. A subclass supplies only the activity class, the
 * title tag and the launcher row; the expected rows are the four bundled titles with the tag
 * added.
 */
package com.elvabex.diamond;

import android.app.Activity;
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

// The jobs every player screen does: launcher, playlist expanded/saved/loaded back/refreshed, playing, controls,
// shuffle and repeat, share, rotation. Each Audioplayer<TAG>Test runs them on its own screen.
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<A extends Activity> {
    private final Class<A> activity;
    private final String tag;
    private final String launcherTitle;
    private final int launcherPosition;

    /**
     * Made new before each test, and its constructor clears the playlists an earlier test loaded.
     */
    protected Host host;
    /**
     * Replaced whenever a test closes and reopens the screen, so read the current activity through
     * get().
     */
    protected ActivityController<A> screen;

    // tag: added to the screen's track titles ("" for none); launcherTitle and launcherPosition: its row in the launcher.
    protected ScreenTest(Class<A> activity, String tag, String launcherTitle, int launcherPosition) {
        this.activity = activity;
        this.tag = tag;
        this.launcherTitle = launcherTitle;
        this.launcherPosition = launcherPosition;
    }

    /**
     * Runs before each test, so every test starts with the screen open and everything it started
     * settled.
     */
    @Before
    public void start() {
        host = new Host();
        screen = open();
    }

    /**
     * setup() takes the activity through create, start and resume. settle() then runs the main
     * looper and the services the screen started, so the playlist rows are in place when this
     * returns.
     */
    protected ActivityController<A> open() {
        ActivityController<A> controller = Robolectric.buildActivity(activity).setup();
        host.settle();
        return controller;
    }

    /**
     * Example: with tag "5613", "Intro" becomes "Intro 5613"; with an empty tag the name stays as
     * it is.
     */
    protected String title(String name) {
        return tag.isEmpty() ? name : name + " " + tag;
    }

    /**
     * The four rows the bundled playlist expands into, in their order on screen.
     */
    protected List<String> expanded() {
        return Arrays.asList(title("Intro"), title("01 morning"), title("02 evening"), title("Outro"));
    }

    protected View root() {
        return screen.get().getWindow().getDecorView();
    }

    /**
     * Titles of the visible row_title views, in view-tree order.
     */
    protected List<String> rows() {
        return Host.texts(root(), R.id.row_title);
    }

    protected String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the title's parent view, the row that holds it, not the text view itself.
     */
    protected void tap(String rowTitle) {
        ((View) Host.find(root(), R.id.row_title, rowTitle).getParent()).performClick();
        host.settle();
    }

    protected void click(int id) {
        screen.get().findViewById(id).performClick();
        host.settle();
    }

    /**
     * Picks the options menu item through the shadow, as if the user had chosen it from the menu.
     */
    protected void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.settle();
    }

    protected AudioService audio() {
        return host.service(AudioService.class);
    }

    /**
     * Same name Host.givePlaylist writes to: the activity's simple name plus "_playlist.json" in
     * the app's files.
     */
    protected File saved() {
        return host.app.getFileStreamPath(activity.getSimpleName() + "_playlist.json");
    }

    protected String savedJson() throws Exception {
        return new String(Files.readAllBytes(saved().toPath()), StandardCharsets.UTF_8);
    }

    // Closes the screen, renames the last track in the saved playlist and opens the screen again.
    protected void reopenWithEditedFile() throws Exception {
        // Closing and settling come first, so anything the screen writes on the way out is done
        // before the edit and cannot land over it.
        screen.pause().stop().destroy();
        host.settle();
        // Only the quoted title changes, for example "Outro 5613" becomes "Outro 5613 (saved)";
        // descriptions and other fields stay as they are.
        String json = savedJson().replace("\"" + title("Outro") + "\"", "\"" + title("Outro") + " (saved)\"");
        Files.write(saved().toPath(), json.getBytes(StandardCharsets.UTF_8));
        screen = open();
    }

    @Test
    public void launcherListsTheScreenByTitleAndOpensIt() {
        // The launcher is its own activity. Its row at launcherPosition must read launcherTitle,
        // and clicking it must start this screen's class.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(launcherTitle, list.getAdapter().getItem(launcherPosition).toString());
        shadowOf(list).performItemClick(launcherPosition);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(activity.getName(), started.getComponent().getClassName());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnTheNextStart() throws Exception {
        assertEquals(expanded(), rows());
        // Morning and evening share one description.
        assertEquals(Arrays.asList("Opening chime", "Two short tones", "Two short tones", "Closing chime"),
                Host.texts(root(), R.id.row_description));
        // The expanded list is already on disk after the first start, before any close.
        assertTrue(saved().isFile());
        assertTrue(savedJson().contains("\"" + title("01 morning") + "\""));
        // The renamed last row proves the second start read the file instead of expanding the
        // bundled entry again.
        reopenWithEditedFile();
        assertEquals(Arrays.asList(title("Intro"), title("01 morning"), title("02 evening"), title("Outro") + " (saved)"),
                rows());
    }

    @Test
    public void refreshExpandsTheBundledEntryAgainAndRewritesTheFile() throws Exception {
        // Starts from a screen showing the edited file, so a refresh shows up as the "(saved)" row
        // going away.
        reopenWithEditedFile();
        assertTrue(savedJson().contains(title("Outro") + " (saved)"));
        assertEquals(title("Outro") + " (saved)", rows().get(3));
        assertNotNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
        // A true result means the screen handled the item, not just that the item was present.
        assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.refresh));
        host.settle();
        assertEquals(expanded(), rows());
        // No trace of the edit is left in the file.
        assertFalse(savedJson().contains("(saved)"));
        assertTrue(savedJson().contains("\"" + title("Outro") + "\""));
        assertTrue(savedJson().contains("\"" + title("02 evening") + "\""));
    }

    // A refresh that ends after the screen is left still gives the playing service the expanded list.
    @Test
    public void aRefreshEndingAfterTheScreenIsLeftReachesThePlayingService() throws Exception {
        reopenWithEditedFile();
        // Plays the renamed track, so the service is busy when the refresh lands.
        tap(title("Outro") + " (saved)");
        // The refresh starts, but the main looper is not run, so nothing it posts back has
        // happened yet.
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        // Runs only the started services. What they post to the main thread waits until the screen
        // has been paused and stopped.
        while (host.startNext()) {
        }
        // The screen is left before those posts run; settle then delivers them with no screen in
        // front.
        screen.pause().stop();
        host.settle();
        // Index 3 holds the expanded title again, and playback kept going through the update.
        assertEquals(title("Outro"), audio().getPlaylist().getItem(3).title);
        assertTrue(audio().isPlaying());
    }

    @Test
    public void tappingATrackPlaysItWithTitleAndTimes() {
        tap(title("01 morning"));
        assertTrue(audio().isPlaying());
        assertEquals(title("01 morning"), text(R.id.track_title));
        // Every track lasts Host.TRACK_MILLIS, which is 2000 ms, shown as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        // Moves the main looper clock on by 1000 ms, so the shown position reads 0:01.
        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() {
        tap(title("01 morning"));
        click(R.id.pause);
        assertTrue(audio().isPaused());
        // Pausing brings the play button back into view.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals(title("02 evening"), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title("01 morning"), text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser true), seeking to 1500 ms of the
        // 2000 ms track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, audio().getCurrentPosition());
        // Stop is chosen from the options menu. Afterwards the title view is emptied.
        menu(R.id.stop);
        assertTrue(audio().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndAreKept() {
        // The modes are read from the preferences file named com.elvabex.diamond.AudioActivity,
        // whichever screen runs.
        SharedPreferences modes = host.app.getSharedPreferences("com.elvabex.diamond.AudioActivity", 0);
        // The shuffle indicator flips from off to on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        // The repeat indicator steps from off to repeating the current song.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_on);
        screen.pause().stop().destroy();
        // A new activity on the same Host, so only what was stored outlives the old one.
        screen = open();
        // Both modes come back: repeat all turns off, shuffle on turns off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrack() {
        tap(title("02 evening"));
        menu(R.id.share);
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is built from the track that is playing.
        assertEquals("Listening to " + title("02 evening"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheScreensState() {
        // Plays the last track, so the restored title cannot be the default one.
        tap(title("Outro"));
        // recreate destroys the activity and builds a new one, as a configuration change does.
        screen.recreate();
        host.settle();
        assertEquals(title("Outro"), text(R.id.track_title));
        assertEquals(expanded(), rows());
        // The pause button still showing means the new activity saw that playback was still
        // running.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
    }
}
