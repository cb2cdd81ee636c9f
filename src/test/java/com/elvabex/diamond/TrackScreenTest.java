/*
 * Each test gets a new Host, a local HTTP server answering from the pages map, and a saved
 * playlist that is written before the activity is built, so the screen loads those four tracks.
 * The tracks are a bundled asset, a remote file and a live stream both served by the test server,
 * and an asset name with no file behind it. Tests act through the long-press menu and its dialogs.
 * They read answers from the latest dialog, from toasts, from started intents and from the default
 * sound URIs, and they look into the screen's own fields by the names the subclass gives.
 */
package com.elvabex.diamond;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of a player
// screen: the jobs every screen does alike. Each Audioplayer<TAG>TrackTest names its screen and what differs there;
// the screens with track-info callbacks extend WithCallbacks.
@RunWith(RobolectricTestRunner.class)
public abstract class TrackScreenTest<A extends Activity> {
    /**
     * A status page body. The live-stream test expects it shown as 12 current listeners (9
     * unique), peak 20, max 100 and 128 kbps, with "Band - Song, live" as the song, keeping its
     * own comma.
     */
    static final String STATUS = "<html><body>12,1,20,100,9,128,Band - Song, live</body></html>";
    /**
     * The one permission the sound tests grant or deny.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Class<A> type;
    private final String tag;
    /**
     * Number in the playlist key, for example 5 gives "<simple name>/playlist_5".
     */
    private final int playlist;
    // The screen's own names for the lookup's pending track, its running task and the stream whose status was bad.
    final String pendingField;
    final String taskField;
    final String lastBadField;
    // The tracks the storage-permission and write-settings tests set as a sound (a screen may pick "Remote song").
    String storageTrack = "Intro";
    String settingsTrack = "Intro";

    // Every path the test server is asked for.
    final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * The server calls get for every request, so asked records each path, including the ones
     * answered with 404.
     */
    final Map<String, byte[]> pages = new HashMap<String, byte[]>() {
        @Override
        public byte[] get(Object path) {
            asked.add((String) path);
            return super.get(path);
        }
    };
    Host host;
    HttpServer server;
    ActivityController<A> controller;
    A screen;

    /**
     * The three names must be fields declared on the activity class itself, because field() looks
     * them up with getDeclaredField.
     */
    TrackScreenTest(Class<A> type, String tag, int playlist, String pendingField, String taskField, String lastBadField) {
        this.type = type;
        this.tag = tag;
        this.playlist = playlist;
        this.pendingField = pendingField;
        this.taskField = taskField;
        this.lastBadField = lastBadField;
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        server = Host.serve(pages);
        // The saved playlist replaces the bundled one. Asset names carry the tag, so the first
        // track is this screen's own bundled file.
        host.givePlaylist(type, type.getSimpleName() + "/playlist_" + playlist,
                Host.track("intro_" + tag + ".wav", "Intro", "ASSET"),
                Host.track(Host.url(server, "/song.mp3"), "Remote song", "REMOTE"),
                Host.track(Host.url(server, "/live"), "Live radio", "STREAM"),
                Host.track("missing_" + tag + ".wav", "Missing", "ASSET"));
        // Storage is mounted and write permission is granted by default; single tests take them
        // away.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE);
        // The activity is built only after the file exists, so its first load finds the file.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.settle();
    }

    @After
    public void stop() {
        // Stops the server with no delay, so its port is freed for the next test.
        server.stop(0);
    }

    /**
     * Long-clicks the row that holds the title, which opens the track's list of choices.
     */
    void longPress(String title) {
        ((View) Host.find(screen.getWindow().getDecorView(), R.id.row_title, title).getParent()).performLongClick();
        host.settle();
    }

    void trackInfo(String title) {
        longPress(title);
        host.choose("Track info");
    }

    /**
     * Labels of the latest list dialog, in order, so a test can check which choices are offered.
     */
    List<String> entries() {
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            found.add(adapter.getItem(i).toString());
        }
        return found;
    }

    /**
     * Returns null for a view that is hidden or gone, so assertNull means the dialog left that
     * line out.
     */
    String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // Reads one of the screen's own fields by name.
    Object field(String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void setField(String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The default sound of the given RingtoneManager type as stored in settings; null while none
     * has been set.
     */
    Uri sound(int kind) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, kind);
    }

    // The lookup is over: no pending track, no running task, the stream's status left empty.
    void assertShownWithoutStatus() {
        // The lookup is over only once the progress dialog has given way to the info dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Live radio", shown(R.id.title_text));
        assertEquals("About Live radio", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(field(pendingField));
        assertNull(field(taskField));
        assertEquals(true, field("showingTrackInfo"));
    }

    // Closes the info dialog with OK and asks for the stream's info again. Robolectric, unlike Android, prepares a
    // managed dialog only when it creates it, so the closed one is removed first.
    void askAgain() {
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(info.isShowing());
        // 2 is the id the info dialog is managed under; 3, shown elsewhere in this class, is the
        // lookup's progress dialog.
        screen.removeDialog(2);
        trackInfo("Live radio");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // With the Host's descriptor transform, this source becomes "asset@" plus the asset's
        // start offset, the same key the screen gets when it opens the asset. That is how the
        // stubbed tags reach it.
        DataSource source;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("intro_" + tag + ".wav")) {
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        trackInfo("Intro");
        assertEquals("Intro", shown(R.id.title_text));
        assertEquals("The Bells", shown(R.id.artist_text));
        assertEquals("Chimes", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertEquals("About Intro", shown(R.id.description_text));
        // A bundled file has no stream status, so that line stays hidden.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(true, field("showingTrackInfo"));
    }

    // The screen turns while the lookup runs: Android brings the progress dialog back, which asks again before the
    // playlist is loaded anew. Robolectric restores no managed dialog, so the test shows it as Android would.
    @Test
    public void trackInfoAskedJustBeforeTheScreenTurnsIsShownAfterIt() {
        // An executor that drops the task keeps the lookup from running, so the progress dialog
        // stays up through the turn.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> {
        });
        trackInfo("Intro");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // recreate hands back a new activity. screen must be taken again, or later calls would
        // reach the destroyed one.
        controller.recreate();
        screen = controller.get();
        // Tasks run inline again before the progress dialog asks anew.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Id 3 is the progress dialog; showing it on the new activity asks for the track again.
        screen.showDialog(3);
        host.settle();
        assertEquals("Intro", shown(R.id.title_text));
        assertEquals("About Intro", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // Keyed by the remote URL with empty headers, the same source the screen opens for that
        // track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Host.url(server, "/song.mp3"), new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        trackInfo("Remote song");
        assertEquals("Remote song", shown(R.id.title_text));
        assertEquals("Remote Artist", shown(R.id.artist_text));
        // Only the artist was stubbed, so the album line stays hidden.
        assertNull(shown(R.id.album_text));
        assertEquals("About Remote song", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfABundledFileThatCannotBeOpenedShowsTitleAndDescription() {
        // The asset does not exist, so opening it fails. The dialog still shows the playlist's
        // title and description.
        trackInfo("Missing");
        assertEquals("Missing", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("About Missing", shown(R.id.description_text));
        // The pending track is cleared on failure too.
        assertNull(field(pendingField));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        // The screen asks the stream's host for /7.html.
        pages.put("/7.html", STATUS.getBytes(StandardCharsets.UTF_8));
        trackInfo("Live radio");
        // Lines are joined with the platform separator: the title, a blank line, then the song
        // taken from the status.
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Band - Song, live", shown(R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Current listeners: 12 (9 unique)", "Peak listeners: 20",
                "Max listeners: 100", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
        assertEquals("About Live radio", shown(R.id.description_text));
    }

    // HTTP 404 is not held against the stream, so its server is asked again, and its status shown once it has one.
    @Test
    public void trackInfoOfAStreamWithoutStatusPageShowsTitleAndDescriptionAndIsAskedAgain() {
        trackInfo("Live radio");
        assertShownWithoutStatus();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The status page was asked for exactly once.
        assertEquals(List.of("/7.html"), asked);
        // A 404 leaves the bad-stream field unset.
        assertNull(field(lastBadField));
        pages.put("/7.html", STATUS.getBytes(StandardCharsets.UTF_8));
        askAgain();
        // The second look asks the server again and gets the good page.
        assertEquals(List.of("/7.html", "/7.html"), asked);
        assertTrue(((String) field("trackInfoShoutcast")).startsWith("Stream is online"));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void setAsNotificationSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // The service's own content resolver numbers its first entry 1.
        Uri copied = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes to the copied entry's URI go into copy, so its bytes can be compared with the
        // asset.
        shadowOf(host.app.getContentResolver()).registerOutputStream(copied, copy);
        longPress("Intro");
        host.choose("Set as notification sound");
        // The copy must match the bundled asset byte for byte.
        assertArrayEquals(host.app.getAssets().open("intro_" + tag + ".wav").readAllBytes(), copy.toByteArray());
        assertEquals(copied, sound(RingtoneManager.TYPE_NOTIFICATION));
        // Only the chosen kind is changed.
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutStoragePermissionItIsExplainedAndAskedForFirst() {
        // With the permission denied and a rationale due, the screen must explain before it asks.
        shadowOf(host.app).denyPermissions(WRITE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        longPress(storageTrack);
        host.choose("Set as alarm sound");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = "To save the sound file, the app needs permission to write to storage.";
        assertEquals(message, shadowOf(explanation).getMessage());
        // The message is checked both on the shadow and on the shown view, so it is known to reach
        // the screen.
        assertEquals(message, ((TextView) explanation.findViewById(android.R.id.message)).getText().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Request code 3 goes with the alarm choice. The notification choice uses 2, and 1 is fed
        // back below as the ringtone's.
        assertEquals(WRITE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Nothing is set while the request is still open.
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        // Served from here on, for a screen whose storageTrack is the remote song, whose file
        // comes from the test server.
        pages.put("/song.mp3", new byte[]{1, 2, 3});
        shadowOf(host.app).grantPermissions(WRITE);
        // Result 0 is PackageManager.PERMISSION_GRANTED, so the alarm choice carries on and sets
        // the sound.
        screen.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{0});
        host.settle();
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
    }

    // Settings refused first (nothing is set, the request is dropped), then allowed: the ringtone is set.
    @Test
    public void withoutWriteSettingsTheSystemSettingIsOpenedFirst() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the write-settings check fail for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent settings = askForWriteSettings();
        // RESULT_CANCELED comes back from settings while the mode is still refused.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        // The second attempt needs a new question and a new settings intent, which shows the first
        // request was not kept.
        settings = askForWriteSettings();
        pages.put("/song.mp3", new byte[]{1, 2, 3});
        // Allowed before the result arrives, as when the user switched it on in settings.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    private Intent askForWriteSettings() {
        longPress(settingsTrack);
        host.choose("Set as ringtone");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, the app needs permission to modify system settings. Open settings?", shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // Settings is started for a result, which the caller later answers with receiveResult.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The data names this app's package, so settings opens on the app's own entry.
        assertEquals("package:com.elvabex.diamond", settings.getDataString());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        return settings;
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // A stream gets a toast instead of a copy or any permission question.
        longPress("Live radio");
        host.choose("Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutExternalStorageNoSoundIsSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress("Intro");
        host.choose("Set as alarm sound");
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    // The menu leaves the entry out; the screen's own check is reached through a ringtone permission result.
    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() {
        // A phone type of none stands for a device without telephony.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Denied, so the notification choice leads to a permission request the test can inspect.
        shadowOf(host.app).denyPermissions(WRITE);
        longPress("Intro");
        assertFalse(entries().contains("Set as ringtone"));
        host.choose("Set as notification sound");
        // The notification choice asks with request code 2.
        assertEquals(WRITE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Feeds a grant for code 1, the ringtone's code, which this menu never offers, to reach
        // the screen's own phone check.
        screen.onRequestPermissionsResult(1, new String[]{WRITE}, new int[]{0});
        assertEquals("Ringtones can't be set on a Wi-Fi-only device", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheChosenTrack() {
        longPress("Remote song");
        host.choose("Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text holds the track's title followed by its URI.
        assertEquals("Listening to Remote song " + Host.url(server, "/song.mp3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The screens whose lookups answer through their track-info callbacks: a bad status page is remembered (StreamInfoCallback keeps
    // only -1 and -3), and the progress dialog without a chosen track says so (TrackInfoError).
    abstract static class WithCallbacks<B extends Activity> extends TrackScreenTest<B> {
        WithCallbacks(Class<B> type, String tag, int playlist, String pendingField, String taskField, String lastBadField) {
            super(type, tag, playlist, pendingField, taskField, lastBadField);
        }

        // A page that is not a status line is remembered as bad: the next look shows the track without asking,
        // even once the page is a good one.
        @Test
        public void trackInfoOfAStreamWithABadStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() {
            // The page answers 200, but its body is not a status line.
            pages.put("/7.html", "<html><body>not a status line</body></html>".getBytes(StandardCharsets.UTF_8));
            trackInfo("Live radio");
            assertShownWithoutStatus();
            assertEquals(List.of("/7.html"), asked);
            // The bad stream is remembered by its URL.
            assertEquals(Host.url(server, "/live"), field(lastBadField));
            // Clearing the title shows that the next look really fills it in again rather than
            // keeping the old value.
            setField("trackInfoTitle", null);
            pages.put("/7.html", STATUS.getBytes(StandardCharsets.UTF_8));
            askAgain();
            // Still one request: the good page is never fetched.
            assertEquals(List.of("/7.html"), asked);
            assertEquals("Live radio", field("trackInfoTitle"));
            // The status text is left empty, not null.
            assertEquals("", field("trackInfoShoutcast"));
            assertEquals(true, field("showingTrackInfo"));
            assertEquals("Live radio", shown(R.id.title_text));
            assertNull(shown(R.id.shoutcast_text));
        }

        @Test
        public void trackInfoWithoutAChosenTrackIsRefusedAndOnlySaysItIsUnable() {
            // Shows the progress dialog with no track picked by a long press.
            screen.showDialog(3);
            host.settle();
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // The refusal leaves the info flag false.
            assertEquals(false, field("showingTrackInfo"));
        }
    }
}
