package com.elvabex.diamond;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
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

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 5613
// (its lookups answer through Audioplayer1581295613126ad810a9Closure16..19).
@RunWith(RobolectricTestRunner.class)
public class Audioplayer5613TrackTest {
    private static final String STATUS = "<html><body>12,1,20,100,9,128,Band - Song, live</body></html>";
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final Map<String, byte[]> pages = new HashMap<String, byte[]>() {
        @Override
        public byte[] get(Object path) {
            if ("/7.html".equals(path)) {
                statusRequests.incrementAndGet();
            }
            return super.get(path);
        }
    };
    private Host host;
    private HttpServer server;
    private Audioplayer_1581295613_126ad810a9 screen;

    @Before
    public void start() throws Exception {
        host = new Host();
        server = Host.serve(pages);
        host.givePlaylist(Audioplayer_1581295613_126ad810a9.class, "Audioplayer_1581295613_126ad810a9/playlist_5",
                Host.track("intro_5613.wav", "Intro", "ASSET"),
                Host.track(Host.url(server, "/song.mp3"), "Remote song", "REMOTE"),
                Host.track(Host.url(server, "/live"), "Live radio", "STREAM"),
                Host.track("missing_5613.wav", "Lost", "ASSET"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = Robolectric.buildActivity(Audioplayer_1581295613_126ad810a9.class).setup().get();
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

    private void trackInfo(String title) {
        longPress(title);
        host.choose("Track info");
    }

    private String shown(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd("intro_5613.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Bells");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        trackInfo("Intro");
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
        trackInfo("Remote song");
        assertEquals("Remote song", shown(R.id.title_text));
        assertEquals("Remote Artist", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
    }

    @Test
    public void aBundledTrackThatCannotBeOpenedShowsTitleAndDescription() {
        trackInfo("Lost");
        assertEquals("Lost", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("About Lost", shown(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() {
        pages.put("/7.html", STATUS.getBytes(StandardCharsets.UTF_8));
        trackInfo("Live radio");
        String separator = System.getProperty("line.separator");
        assertEquals("Live radio" + separator + separator + "Band - Song, live", shown(R.id.title_text));
        assertEquals(String.join(separator, "Stream is online", "Current listeners: 12 (9 unique)", "Peak listeners: 20",
                "Max listeners: 100", "Bitrate: 128 kbps"), shown(R.id.shoutcast_text));
        assertEquals("About Live radio", shown(R.id.description_text));
    }

    // Robolectric prepares a managed dialog only when it creates it, so a second lookup is judged by the server's
    // requests and by the fields the screen's onPrepareDialog shows.
    @Test
    public void aBadStatusPageShowsTitleAndDescriptionAndIsNotAskedAgain() {
        pages.put("/7.html", "<html><body>no stats here</body></html>".getBytes(StandardCharsets.UTF_8));
        trackInfo("Live radio");
        assertEquals("Live radio", shown(R.id.title_text));
        assertEquals("About Live radio", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        closeInfo();
        pages.put("/7.html", STATUS.getBytes(StandardCharsets.UTF_8));
        trackInfo("Live radio");
        assertEquals(1, statusRequests.get());
        assertEquals("", screen.trackInfoShoutcast);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aMissingStatusPageShowsTitleAndDescriptionAndIsAskedAgain() {
        trackInfo("Live radio");
        assertEquals("Live radio", shown(R.id.title_text));
        assertEquals("About Live radio", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
        closeInfo();
        pages.put("/7.html", STATUS.getBytes(StandardCharsets.UTF_8));
        trackInfo("Live radio");
        assertEquals(2, statusRequests.get());
        assertTrue(screen.trackInfoShoutcast.startsWith("Stream is online"));
    }

    @Test
    public void setAsNotificationSoundCopiesTheTrackAndMakesItTheDefault() {
        longPress("Intro");
        host.choose("Set as notification sound");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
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

    @Test
    public void withoutWriteSettingsTheSystemSettingIsOpenedFirst() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress("Remote song");
        host.choose("Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        pages.put("/song.mp3", new byte[]{1, 2, 3});
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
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
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress("Intro");
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            assertNotEquals("Set as ringtone", menu.getItem(i).toString());
        }
        host.choose("Set as notification sound");
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals("Ringtones can't be set on a Wi-Fi-only device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheChosenTrack() {
        longPress("Remote song");
        host.choose("Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote song " + Host.url(server, "/song.mp3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
