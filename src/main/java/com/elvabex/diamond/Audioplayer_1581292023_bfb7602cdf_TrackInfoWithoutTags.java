/*
 * Fills the player's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast text, then replaces the waiting dialog with the track-info dialog.
 */
package com.elvabex.diamond;

final class Audioplayer_1581292023_bfb7602cdf_TrackInfoWithoutTags implements Runnable {
    final Audioplayer_1581292023_bfb7602cdf player;
    final AudioItem item;

    Audioplayer_1581292023_bfb7602cdf_TrackInfoWithoutTags(Audioplayer_1581292023_bfb7602cdf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1581292023_bfb7602cdf.DIALOG_WAIT_GETTING_TRACK_INFO);
        // Clearing pendingItem and infoTask marks the lookup as finished before the info dialog
        // appears.
        player.pendingItem = null;
        player.infoTask = null;
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.trackInfoScrollY = 0;
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1581292023_bfb7602cdf.DIALOG_HAVE_TRACK_INFO);
    }
}
