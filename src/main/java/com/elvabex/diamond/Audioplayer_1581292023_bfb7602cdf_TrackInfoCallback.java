/*
 * Ends a tag lookup for one track. It removes the waiting dialog, clears the pending item and
 * task, fills the screen's track-info fields from the item and the tags, and shows the info
 * dialog.
 */
package com.elvabex.diamond;

final class Audioplayer_1581292023_bfb7602cdf_TrackInfoCallback implements TrackInfoCallback {
    final Audioplayer_1581292023_bfb7602cdf player;
    final AudioItem item;

    Audioplayer_1581292023_bfb7602cdf_TrackInfoCallback(Audioplayer_1581292023_bfb7602cdf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(Audioplayer_1581292023_bfb7602cdf.DIALOG_WAIT_GETTING_TRACK_INFO);
        player.pendingItem = null;
        player.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty rather than null.
        if (info != null) {
            player.trackInfoArtist = info.artist;
            player.trackInfoAlbum = info.album;
            player.trackInfoYear = info.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // The info dialog opens scrolled to the top for the new track.
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.infoTask = null;
        player.showDialog(Audioplayer_1581292023_bfb7602cdf.DIALOG_HAVE_TRACK_INFO);
    }
}
