package com.elvabex.diamond;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 4662
// (its activity and its track-info callbacks).
public class Audioplayer4662TrackTest extends TrackScreenTest.WithCallbacks<Audioplayer_1581294662_2486ae79d6> {
    public Audioplayer4662TrackTest() {
        // Index 3 as in Audioplayer4662Test; here the names are pendingTrackInfo and metadataTask.
        super(Audioplayer_1581294662_2486ae79d6.class, "4662", 3, "pendingTrackInfo", "metadataTask", "lastBadHtml");
    }
}
