/*
 * Runs as an IntentService, so each request is handled on a worker thread, one after another.
 * onHandleIntent calls setSound, which checks the item and the sound type, builds the MediaStore
 * values, copies the asset or downloaded file into the public folder of that type (through the
 * content resolver from Android Q on, as a direct file before), then makes the new entry the
 * default sound. The outcome goes back as a local broadcast whose action is RINGTONE_SET or ERROR.
 */
package com.elvabex.diamond;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

// Copies a track (bundled asset or remote file) to the public ringtone/notification/alarm folder,
// enters it in the MediaStore and makes it the default sound of that type. Replies with a local broadcast.
public class SetRingtoneService extends IntentService {

    /**
     * Extras: AUDIO_ITEM holds the parcelable AudioItem, AUDIO_FOLDER the asset folder prefix, and
     * RINGTONE_TYPE a RingtoneManager TYPE_ constant; RINGTONE_SET and ERROR are the reply
     * actions.
     */
    public static final String AUDIO_ITEM = "com.elvabex.diamond.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.elvabex.diamond.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.elvabex.diamond.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.elvabex.diamond.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.elvabex.diamond.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An exception and a false result from setSound both lead to the ERROR reply.
        boolean done;
        try {
            done = setSound(intent);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not set the sound", e);
            done = false;
        }
        Intent reply = new Intent(done ? RINGTONE_SET : ERROR);
        // A receiver's filter must list CATEGORY_DEFAULT, because every category of the intent has
        // to be present in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setSound(Intent intent) throws IOException {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type reads as 0, which matches no case below and gives false.
        int type = intent.getIntExtra(RINGTONE_TYPE, 0);
        if (item == null || !(item.isAsset() || item.isRemote())) {
            return false; // live streams (and folders) cannot be a ringtone
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        // Example: a remote segment "Bell%2FA.mp3" decodes to "Bell/A.mp3" and is cut to "A.mp3";
        // an empty name or ".." falls back to "sound".
        name = name != null ? new File(name).getName() : null; // a decoded segment may hold '/'
        if (name == null || name.isEmpty() || name.equals("..")) {
            name = "sound";
        }
        // Guessed from the file extension; when nothing is guessed, audio/mpeg is used.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Copy the track out of the assets or down from its server into the public folder of its type.
        HttpURLConnection connection = null;
        InputStream in = null;
        Uri uri;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                int code = connection.getResponseCode();
                // Any status other than 200 throws, and the reply is ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP status " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // From Q on, the MediaStore row is inserted first and the data is written through its
            // uri into RELATIVE_PATH; before Q the file is written directly and then registered
            // with its DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            // Also closes the input when copy never ran, as when insert returned null.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (uri == null) {
            return false;
        }
        // Runs only once a MediaStore row exists, and changes only the default for the requested
        // type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    // Copies the stream to out and closes both.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
