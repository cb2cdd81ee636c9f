package com.elvabex.diamond;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Fetches the SHOUTcast v1 status page (7.html) of a live stream's server: execute(streamUrl).
public class StreamInfoTask extends TrackInfoTask<String> {

    // Stream callback of the player screens' StreamInfoCallback classes: onMetadata on success, otherwise onResponse(url, negative code), then onMetadata(empty()).
    public interface LoadCallback {
        void onMetadata(ItemResult result);

        void onResponse(String url, int code);
    }

    // Failure codes passed to onResponse; on NO_ANSWER and BAD_PAGE the players do not ask that URL again.
    public static final int NO_ANSWER = -1;  // bad URL, no connection, timeout or other IO error
    public static final int HTTP_ERROR = -2; // the server answered with a status other than 200
    public static final int BAD_PAGE = -3;   // the page is not a SHOUTcast v1 status line

    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_PAGE = 16 * 1024;
    // SHOUTcast v1 sends the audio stream instead of 7.html unless the client looks like a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final LoadCallback loadCallback;
    private final InfoCallback infoCallback;
    private String url;

    /**
     * Exactly one of the two callbacks is set; onPostExecute relies on that.
     */
    public StreamInfoTask(LoadCallback callback) {
        loadCallback = callback;
        infoCallback = null;
    }

    public StreamInfoTask(InfoCallback callback) {
        loadCallback = null;
        infoCallback = callback;
    }

    // Returns an ItemResult, or an Integer failure code.
    @Override
    protected Object doInBackground(String... uris) {
        // Kept so a failure can be reported with the URL the caller passed.
        url = uris[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status but 200 gives HTTP_ERROR and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return HTTP_ERROR;
            }
            ItemResult result = ItemResult.parse(readPage(connection.getInputStream()));
            if (result == null) {
                return BAD_PAGE;
            }
            return result;
        } catch (IOException | RuntimeException e) {
            return NO_ANSWER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Reads at most MAX_PAGE bytes, so a server that streams audio instead cannot keep us reading.
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The size is checked before each read, so up to one buffer more may arrive: at most
            // 16383 + 4096 = 20479 bytes.
            while (out.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ItemResult) {
            if (loadCallback != null) {
                loadCallback.onMetadata((ItemResult) result);
            } else {
                infoCallback.gotInfo((ItemResult) result);
            }
        } else if (loadCallback != null) {
            // Here result is always one of the Integer codes from doInBackground.
            loadCallback.onResponse(url, (Integer) result);
            loadCallback.onMetadata(ItemResult.empty()); // ends the wait: the player shows the track without status
        } else {
            // The InfoCallback gets null for every failure code alike.
            infoCallback.gotInfo(null);
        }
    }
}
