package com.elvabex.diamond;

final class Audioplayer1581292023Bfb7602cdfClosure17 implements TrackInfoCallback {
    final Audioplayer_1581292023_bfb7602cdf player;
    final AudioItem item;

    Audioplayer1581292023Bfb7602cdfClosure17(Audioplayer_1581292023_bfb7602cdf audioplayer_1581292023_bfb7602cdf, AudioItem audioitem) {
        player = audioplayer_1581292023_bfb7602cdf;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        player.removeDialog(3);
        Audioplayer_1581292023_bfb7602cdf.access$5300(player);
        player.trackInfoTitle = item.title;
        if (trackinfo != null) {
            player.trackInfoArtist = trackinfo.artist;
            player.trackInfoAlbum = trackinfo.album;
            player.trackInfoYear = trackinfo.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1581292023_bfb7602cdf.access$5100(player);
        player.showingTrackInfo = true;
        Audioplayer_1581292023_bfb7602cdf.access$5500(player);
        player.showDialog(2);
    }
}
