package com.elvabex.diamond;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 4662
// (its activity and its Closure16..19 callbacks).
@RunWith(RobolectricTestRunner.class)
public class Audioplayer4662TrackTest {
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> pages = new HashMap<String, byte[]>() {
        @Override
        public byte[] get(Object path) {
            asked.add((String) path);
            return super.get(path);
        }
    };
    private Host host;
    private HttpServer server;
    private Audioplayer_1581294662_2486ae79d6 screen;

    @Before
    public void start() throws Exception {
        host = new Host();
        server = Host.serve(pages);
        host.givePlaylist(Audioplayer_1581294662_2486ae79d6.class, "Audioplayer_1581294662_2486ae79d6/playlist_3",
                Host.track("intro_4662.wav", "Intro", "ASSET"),
                Host.track(Host.url(server, "/song.mp3"), "Remote song", "REMOTE"),
                Host.track(Host.url(server, "/live"), "Live radio", "STREAM"),
                Host.track("missing_4662.wav", "Missing", "ASSET"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(Audioplayer_1581294662_2486ae79d6.class).setup().get();
        host.settle();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void longPress(String title) {
        ((View) Host.find(screen.getWindow().getDecorView(), R.id.row_title, title).getParent()).performLongClick();
        host.settle();
    }

    private List<String> entries() {
        ListAdapter adapter = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            found.add(adapter.getItem(i).toString());
        }
        return found;
    }

    private String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // The lookup is over: no pending track, no running task, the stream's status left empty.
    private void assertShownWithoutStatus() {
        assertEquals("Live radio", shown(R.id.title_text));
        assertEquals("About Live radio", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        assertNull(screen.pendingTrackInfo);
        assertNull(screen.metadataTask);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource source;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("intro_4662.wav")) {
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        longPress("Intro");
        host.choose("Track info");
        assertEquals("Intro", shown(R.id.title_text));
        assertEquals("The Bells", shown(R.id.artist_text));
        assertEquals("Chimes", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertEquals("About Intro", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Host.url(server, "/song.mp3"), new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        longPress("Remote song");
        host.choose("Track info");
        assertEquals("Remote song", shown(R.id.title_text));
        assertEquals("Remote Artist", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        pages.put("/7.html", "<html><body>12,1,20,100,9,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8));
        longPress("Live radio");
        host.choose("Track info");
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Band - Song, live", shown(R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Current listeners: 12 (9 unique)", "Peak listeners: 20",
                "Max listeners: 100", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
    }

    // HTTP 404 is not held against the stream (Closure16 keeps only -1 and -3), so its server is asked again.
    // Robolectric shows a managed dialog again without preparing it, so the second look is judged by the requests.
    @Test
    public void aStreamWithoutStatusPageShowsTitleAndDescriptionAndIsAskedAgain() {
        longPress("Live radio");
        host.choose("Track info");
        assertShownWithoutStatus();
        assertNull(screen.lastBadHtml);
        longPress("Live radio");
        host.choose("Track info");
        assertEquals(2, Collections.frequency(asked, "/7.html"));
    }

    // A page that is not a status line is remembered as bad: the next look shows the track without asking.
    @Test
    public void aStreamWithABadStatusPageIsShownWithoutStatusAndNotAskedAgain() {
        pages.put("/7.html", "<html><body>not a status line</body></html>".getBytes(StandardCharsets.UTF_8));
        longPress("Live radio");
        host.choose("Track info");
        assertShownWithoutStatus();
        assertEquals(Host.url(server, "/live"), screen.lastBadHtml);
        screen.trackInfoTitle = null;
        longPress("Live radio");
        host.choose("Track info");
        assertEquals(1, Collections.frequency(asked, "/7.html"));
        assertEquals("Live radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void trackInfoOfAMissingBundledFileShowsTitleAndDescription() {
        longPress("Missing");
        host.choose("Track info");
        assertEquals("Missing", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("About Missing", shown(R.id.description_text));
        assertNull(screen.pendingTrackInfo);
    }

    // The progress dialog without a chosen track (Closure19).
    @Test
    public void trackInfoWithoutAChosenTrackIsRefused() {
        screen.showDialog(3);
        host.settle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // The service's own content resolver numbers its first entry 1.
        Uri copied = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(host.app.getContentResolver()).registerOutputStream(copied, copy);
        longPress("Intro");
        host.choose("Set as notification sound");
        assertArrayEquals(host.app.getAssets().open("intro_4662.wav").readAllBytes(), copy.toByteArray());
        assertEquals(copied, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void withoutStoragePermissionItIsExplainedAndAskedForFirst() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        longPress("Intro");
        host.choose("Set as alarm sound");
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To save the sound file, the app needs permission to write to storage.", shadowOf(explanation).getMessage());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    // Settings refused first (nothing is set, the request is dropped), then allowed: the ringtone is set.
    @Test
    public void withoutWriteSettingsTheSystemSettingIsOpenedFirst() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Intent settings = askForWriteSettings();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        settings = askForWriteSettings();
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    private Intent askForWriteSettings() {
        longPress("Intro");
        host.choose("Set as ringtone");
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To set sounds, the app needs permission to modify system settings. Open settings?", shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        return settings;
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        longPress("Live radio");
        host.choose("Set as ringtone");
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutExternalStorageNoSoundIsSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress("Intro");
        host.choose("Set as alarm sound");
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
    }

    // The menu leaves the entry out; the screen's own check is reached through a ringtone permission result.
    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress("Intro");
        assertFalse(entries().contains("Set as ringtone"));
        host.choose("Set as notification sound");
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("Ringtones can't be set on a Wi-Fi-only device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChosenTrack() {
        longPress("Remote song");
        host.choose("Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote song " + Host.url(server, "/song.mp3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
