package com.elvabex.diamond;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 5613
// (its activity and its track-info callbacks).
public class Audioplayer5613TrackTest extends TrackScreenTest.WithCallbacks<Audioplayer_1581295613_126ad810a9> {
    public Audioplayer5613TrackTest() {
        super(Audioplayer_1581295613_126ad810a9.class, "5613", 5, "pendingItem", "infoTask", "lastBadHtml");
        // This screen's write-settings test sets the remote file as the ringtone. That test serves
        // "/song.mp3" before allowing the setting, so the copy can be downloaded.
        settingsTrack = "Remote song";
    }
}
