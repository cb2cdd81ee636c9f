package com.elvabex.diamond;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 1583
// (its activity and its track-info callbacks).
public class Audioplayer1583TrackTest extends TrackScreenTest.WithCallbacks<Audioplayer_1592215583_4bb2ec1d55> {
    public Audioplayer1583TrackTest() {
        // Index 6 as in Audioplayer1583Test, with this screen's own three names.
        super(Audioplayer_1592215583_4bb2ec1d55.class, "1583", 6, "pendingTrackItem", "trackInfoTask", "lastBadHtml");
        // This screen's storage checks use the remote track.
        storageTrack = "Remote song";
    }
}
