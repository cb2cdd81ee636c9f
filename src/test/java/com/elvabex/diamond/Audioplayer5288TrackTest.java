package com.elvabex.diamond;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 5288
// (its activity and its track-info callbacks).
public class Audioplayer5288TrackTest extends TrackScreenTest.WithCallbacks<Audioplayer_1581295288_116b2a2994> {
    public Audioplayer5288TrackTest() {
        // Playlist number 4 makes the saved playlist's key
        // "Audioplayer_1581295288_116b2a2994/playlist_4". The three names are this screen's own
        // fields, read by reflection.
        super(Audioplayer_1581295288_116b2a2994.class, "5288", 4, "pendingItem", "infoTask", "lastBadHtml");
    }
}
