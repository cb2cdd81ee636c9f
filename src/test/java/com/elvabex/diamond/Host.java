package com.elvabex.diamond;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// Plays the system's and the device's part under Robolectric: runs the services the app starts and binds,
// and answers for the audio decoder (every track lasts TRACK_MILLIS).
final class Host {
    /**
     * Every track the decoder is asked about lasts 2000 ms. That is why the screen shows "0:02" as
     * total time, and why play(1000) reaches "0:01".
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    Host() {
        // The playlist map is static and outlives a test in the same class loader. It is cleared
        // before the service is built at the end of this constructor.
        freshProcess();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks run at once on the calling thread, so a settle already sees their results. A
        // test that swaps this executor must put Runnable::run back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset file descriptors become data sources keyed "asset@" plus their start offset.
        // Metadata a test registers for an asset it opens itself then matches what the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Binding hands the app the binder of the same instance service() returns, so tests
        // inspect the service the app talks to.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
    }

    // Each test runs as a new process would: the playlists an earlier test loaded are gone.
    private static void freshProcess() {
        try {
            Field loaded = AudioService.class.getDeclaredField("loadedPlaylists");
            loaded.setAccessible(true);
            ((Map<?, ?>) loaded.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One instance per service class per Host, created on first use. Later starts and binds reach
     * that same instance.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    // Runs the main thread and every service the app has started, until nothing is left to do.
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (startNext()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs the next service the app has started, leaving what it posts to the main thread; false when none is left.
    @SuppressWarnings("unchecked")
    boolean startNext() {
        // Started services are taken in the order the app started them.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // An IntentService is built fresh for each intent and destroyed after it. It never shares
        // the instance service() keeps.
        if (IntentService.class.isAssignableFrom(type)) {
            // Called as the service's own thread calls them: what they post to the main thread runs later.
            IntentService service = Robolectric.buildIntentService((Class<IntentService>) type, intent).create().get();
            try {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            service.onDestroy();
        } else {
            // Start ids count from 1 and only grow within one Host.
            service((Class<Service>) type).onStartCommand(intent, 0, ++startId);
        }
        return true;
    }

    // Settles until the condition holds, while the app's own threads (downloads) work; fails after 10 s.
    void settleUntil(BooleanSupplier condition) {
        // The condition is checked before each settle, so one that already holds returns without
        // settling. Polls every 10 ms of real time, up to 10000 ms.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /**
     * Moves the main looper's clock forward by millis, running what falls due. It then runs the
     * services started meanwhile.
     */
    void play(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    // Gives a screen its saved playlist file, holding the given tracks (JSON objects).
    void givePlaylist(Class<?> screen, String key, String... tracks) throws IOException {
        // Values go in unescaped, so keys, titles and URIs must hold no quote or backslash. The
        // file name is the same "<SimpleName>_playlist.json" that ScreenTest.saved reads.
        String json = "{\"id\":\"" + screen.getName() + "\",\"name\":\"" + key + "\",\"folder\":\"\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,"
                + "\"playbackState\":\"Stopped\",\"tracks\":[" + String.join(",", tracks) + "]}";
        try (OutputStream out = app.openFileOutput(screen.getSimpleName() + "_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The description is always "About " plus the title; the track-info tests expect exactly that
     * text. Nothing is escaped.
     */
    static String track(String uri, String title, String type) {
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\"About " + title
                + "\",\"trackType\":\"" + type + "\"}";
    }

    // An HTTP server on 127.0.0.1 answering each path with its page; any other path gets 404.
    static HttpServer serve(Map<String, byte[]> pages) throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, so a query string makes no difference. Requests are
            // answered on the server's own thread, not the test's.
            byte[] page = pages.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length : -1);
            if (page != null) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Chooses an entry of the list dialog on screen, such as a context menu.
    void choose(String entry) {
        // Only the latest dialog is searched.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The entry's text must match exactly. The first match is clicked and settled, so the
            // work it starts has run on return.
            if (entry.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * Depth-first in child order, so rows come back in list order. Hidden views and views without
     * the id are left out.
     */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view instanceof TextView && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * Returns the first match depth-first, or null. Callers that take its parent then fail on a
     * title that isn't shown.
     */
    static View find(View view, int id, String text) {
        if (view instanceof TextView && view.getId() == id && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
