package com.elvabex.diamond;

// Track info, ringtone / notification / alarm sound and sharing one track, from the long-press menu of screen 1394
// (its activity answers its lookups itself: no track-info callbacks, no TrackInfoError toast).
public class Audioplayer1394TrackTest extends TrackScreenTest<Audioplayer_1581291394_8767e7f350> {
    public Audioplayer1394TrackTest() {
        // Screen index 0 as in Audioplayer1394Test; the three names differ from screen to screen.
        super(Audioplayer_1581291394_8767e7f350.class, "1394", 0, "pendingTrackItem", "pendingInfoTask", "lastHtml");
    }
}
