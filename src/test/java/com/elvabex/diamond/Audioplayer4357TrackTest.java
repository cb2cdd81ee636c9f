package com.elvabex.diamond;

import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 4357
// (its activity and its track-info callbacks).
public class Audioplayer4357TrackTest extends TrackScreenTest.WithCallbacks<Audioplayer_1581294357_a7d0996db9> {
    public Audioplayer4357TrackTest() {
        // Index 2 as in Audioplayer4357Test, with this screen's own three names.
        super(Audioplayer_1581294357_a7d0996db9.class, "4357", 2, "trackInfoItem", "trackInfoTask", "lastBadUrl");
    }

    // Here a remote track is then set as alarm sound too, under its own title.
    @Override
    @Test
    public void setAsNotificationSoundCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // The shared test runs first, so its insert comes before the alarm sound's.
        super.setAsNotificationSoundCopiesTheTrackAndMakesItTheDefault();
        // Gives the remote track a body the server can send.
        pages.put("/song.mp3", "remote song".getBytes(StandardCharsets.UTF_8));
        longPress("Remote song");
        host.choose("Set as alarm sound");
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        // get(1) is the second insert, the one for the alarm sound.
        assertEquals("Remote song", shadowOf(host.app.getContentResolver()).getInsertStatements().get(1).getContentValues()
                .getAsString(MediaStore.MediaColumns.TITLE));
    }

    // A remote file is saved under the last part of its decoded name, inside the folder of its kind.
    @Test
    public void aRemoteFileNamedWithAnEncodedSlashIsSavedUnderItsLastName() {
        // The page lies under the decoded path, while the URL below carries %2F.
        pages.put("/bells/bell.mp3", "bell".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(Host.url(server, "/bells%2Fbell.mp3"), "Bell", "", AudioItem.TrackType.REMOTE));
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        host.app.startService(intent);
        host.settle();
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        // Only the part after the decoded slash is kept, bell.mp3, not bells/bell.mp3 or
        // bells%2Fbell.mp3.
        assertEquals("bell.mp3", shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }
}
