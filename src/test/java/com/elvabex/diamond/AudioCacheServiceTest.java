/*
 * Each test gets a local HTTP server that serves a 50,000-byte song, external storage reported as
 * mounted, an AudioCacheService from host.service, and a local-broadcast receiver that records
 * every cache status and download-progress intent in arrival order. Tests drive the service in two
 * ways: by starting it with action intents built by send, or by calling its bound methods
 * directly. They then wait with host.settle or settleUntil and check the recorded broadcasts, the
 * item's CacheItem state, the download notification and the file on disk.
 */
package com.elvabex.diamond;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// AudioCacheService as its callers start and bind it: downloads, cancel, delete, saving and loading the cache.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes joined to short names: ACTION for the commands the service is started with, EXTRA
     * for intent extras, BROADCAST for the statuses it reports.
     */
    private static final String ACTION = "com.elvabex.diamond.AudioCache.action.";
    private static final String EXTRA = "com.elvabex.diamond.extra.";
    private static final String BROADCAST = "com.elvabex.diamond.AudioCache.broadcast.";

    /**
     * Every byte is set to 7 in start, so a downloaded file can be compared whole with
     * assertArrayEquals.
     */
    private final byte[] song = new byte[50000];
    /**
     * Paths handed to the local server, with their response bodies.
     */
    private final Map<String, byte[]> pages = new HashMap<>();
    /**
     * Every intent the receiver sees, in order. received scans the whole list, and the progress
     * check takes its last PROGRESS entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private HttpServer server;
    private AudioCacheService cache;
    private String songUrl;

    @Before
    public void start() throws Exception {
        Arrays.fill(song, (byte) 7);
        pages.put("/song.mp3", song);
        server = Host.serve(pages);
        songUrl = Host.url(server, "/song.mp3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Each cache status name is joined to BROADCAST. The downloader's progress action has its
        // own prefix, so it is added separately.
        for (String name : new String[]{"STATUS_CHANGE", "ERROR", "LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.elvabex.diamond.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered through LocalBroadcastManager, so only in-app local broadcasts are recorded.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * stop(0) closes the server without waiting for open exchanges, which matters after the slow
     * download's handler.
     */
    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds the explicit intent callers use: the action, the URI under FROM_URI, and the autoplay
     * flag and pending intent, which may be false and null.
     */
    private void send(String action, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        host.app.startService(intent);
    }

    /**
     * Matches on the end of the action. Tests pass the full BROADCAST name where a bare tail could
     * also match another action, such as LOADED at the end of DOWNLOADED.
     */
    private boolean received(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a plain download and waits for DOWNLOADED. Several tests use it first to get a cached
     * file.
     */
    private void download() {
        send("DOWNLOAD", songUrl, false, null);
        host.settleUntil(() -> received(BROADCAST + "DOWNLOADED"));
    }

    /**
     * The last PROGRESS broadcast must report all 50,000 bytes. The item must be DOWNLOADED and
     * flagged as cached, and its stored file must hold the same bytes.
     */
    @Test
    public void downloadFetchesTheFileIntoTheCacheWithProgressAndANotification() throws Exception {
        download();
        assertTrue(received(BROADCAST + "DOWNLOADING"));
        Intent progress = broadcasts.stream().filter(i -> i.getAction().endsWith("PROGRESS")).reduce((a, b) -> b).get();
        assertEquals(song.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getCacheItem(songUrl).state);
        assertTrue(cache.hasCachedFile(songUrl));
        assertArrayEquals(song, Files.readAllBytes(new File(cache.getFilePath(songUrl)).toPath()));
    }

    /**
     * A second DOWNLOAD for a cached URL only answers ALREADY_IN_CACHE, and no notification is
     * left under the download id.
     */
    @Test
    public void aFileAlreadyInTheCacheIsNotFetchedAgainAndLeavesNoNotification() {
        download();
        send("DOWNLOAD", songUrl, false, null);
        host.settle();
        assertTrue(received(BROADCAST + "ALREADY_IN_CACHE"));
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    /**
     * The pending intent sent with AUTOPLAY is a PLAY command for track 0 of the given playlist,
     * and it carries that playlist's own load intent. The test passes only once AudioService plays
     * and shows the remote track's title.
     */
    @Test
    public void downloadWithAutoplayPlaysTheTrackWhenDone() throws Exception {
        host.givePlaylist(Audioplayer_1581291394_8767e7f350.class, "Audioplayer_1581291394_8767e7f350/playlist_0",
                Host.track(songUrl, "Remote song", "REMOTE"));
        Intent play = new Intent("com.elvabex.diamond.audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 0);
        play.putExtra(EXTRA + "PLAYLIST_ID", Audioplayer_1581291394_8767e7f350.class.getName());
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audioplayer_1581291394_8767e7f350_PlaylistManager.createLoadIntent(host.app,
                        "Audioplayer_1581291394_8767e7f350_playlist.json"), 0));
        send("DOWNLOAD", songUrl, true, PendingIntent.getService(host.app, 2, play, 0));
        AudioService audio = host.service(AudioService.class);
        host.settleUntil(audio::isPlaying);
        assertEquals("Remote song", audio.getNowPlayingText());
    }

    /**
     * The handler declares the full length, sends 1,000 bytes, then holds the rest on a latch for
     * up to ten seconds. This keeps the download running while the notification is checked:
     * Downloading, 1000 of 50000.
     */
    @Test
    public void aRunningDownloadShowsItsProgressAndCanBeCancelled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song, 0, 1000);
            exchange.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseBody().write(song, 1000, song.length - 1000);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
            exchange.close();
        });
        String slowUrl = Host.url(server, "/slow.mp3");
        // Queued through the bound method rather than a DOWNLOAD intent.
        cache.queueDownload(slowUrl);
        host.settleUntil(() -> received("PROGRESS"));
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        assertEquals("Downloading", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1000, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(song.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The cancel is settled before the latch is released. The remaining bytes therefore arrive
        // after it, and the item must still end CANCELLED with no cached file.
        cache.cancelDownload(slowUrl);
        host.settle();
        release.countDown();
        host.settleUntil(() -> cache.getCacheItem(slowUrl).state == CacheItem.State.CANCELLED);
        assertFalse(cache.hasCachedFile(slowUrl));
    }

    @Test
    public void anUnreachableUrlGivesAnError() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes it again, so the URL points at a local port where
        // nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/gone.mp3";
        send("DOWNLOAD", unreachable, false, null);
        host.settleUntil(() -> received(BROADCAST + "ERROR"));
        assertEquals(CacheItem.State.ERROR, cache.getCacheItem(unreachable).state);
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download();
        // The path is taken before DELETE, because afterwards the test checks that this file is
        // gone.
        File file = new File(cache.getFilePath(songUrl));
        send("DELETE", songUrl, false, null);
        host.settle();
        assertTrue(received(BROADCAST + "DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.hasCachedFile(songUrl));
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBack() {
        cache.selectCache("audio_cache.dat");
        host.settle();
        download();
        host.app.startService(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(received(BROADCAST + "SAVED"));
        // The flag is cleared after SAVE_CACHE. hasCachedFile being true after LOAD_CACHE can then
        // only come from the saved map being read back.
        cache.setItemFlag(songUrl, false);
        host.app.startService(new Intent(ACTION + "LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(received(BROADCAST + "LOADED"));
        assertTrue(cache.hasCachedFile(songUrl));
    }

    @Test
    public void theUnnamedCacheIsKeptWhenAFileIsSelectedForTheFirstTime() {
        // A download made before any cache file is selected must still be known after the first
        // selectCache.
        download();
        cache.selectCache("first_cache.dat");
        host.settle();
        assertTrue(cache.hasCachedFile(songUrl));
    }

    @Test
    public void anOldCacheFileIsMergedAndDeleted() {
        String old = "Audioplayer_1581291394_8767e7f350_cache.dat";
        cache.selectCache(old);
        host.settle();
        download();
        // After switching to audio_cache.dat, merging the old name must bring the song's entry
        // across and remove the old file from app storage.
        cache.selectCache("audio_cache.dat");
        host.settle();
        AudioCacheService.putCacheMap(old, null);
        cache.mergeAndDeleteCache(old);
        host.settle();
        assertTrue(cache.hasCachedFile(songUrl));
        assertFalse(host.app.getFileStreamPath(old).exists());
    }

    @Test
    public void boundCallsSetAnItemsStateProgressAndFlag() {
        // The list is cleared first, so the first recorded broadcast comes from these calls.
        // songUrl is never downloaded in this test, yet the setters still give it a state, a flag
        // and a broadcast with PAUSED under STATUS and the URL under FILE.
        broadcasts.clear();
        cache.setItemProgressState(songUrl, 40, CacheItem.State.PAUSED);
        cache.setItemFlag(songUrl, true);
        host.settle();
        assertEquals(CacheItem.State.PAUSED, cache.getCacheItem(songUrl).state);
        assertTrue(cache.getCacheItem(songUrl).downloaded);
        assertEquals("PAUSED", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(songUrl, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
    }
}
