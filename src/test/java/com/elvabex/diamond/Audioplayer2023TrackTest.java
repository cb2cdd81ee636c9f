package com.elvabex.diamond;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 2023
// (its activity and its track-info callbacks).
public class Audioplayer2023TrackTest extends TrackScreenTest.WithCallbacks<Audioplayer_1581292023_bfb7602cdf> {
    public Audioplayer2023TrackTest() {
        // Index 1 as in Audioplayer2023Test; here the names are pendingItem and infoTask.
        super(Audioplayer_1581292023_bfb7602cdf.class, "2023", 1, "pendingItem", "infoTask", "lastBadHtml");
    }
}
