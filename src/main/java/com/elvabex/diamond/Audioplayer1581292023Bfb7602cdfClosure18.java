package com.elvabex.diamond;

final class Audioplayer1581292023Bfb7602cdfClosure18 implements Runnable {
    final Audioplayer_1581292023_bfb7602cdf player;
    final AudioItem item;

    Audioplayer1581292023Bfb7602cdfClosure18(Audioplayer_1581292023_bfb7602cdf audioplayer_1581292023_bfb7602cdf, AudioItem audioitem) {
        player = audioplayer_1581292023_bfb7602cdf;
        item = audioitem;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1581292023_bfb7602cdf.access$5300(player);
        Audioplayer_1581292023_bfb7602cdf.access$5500(player);
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        Audioplayer_1581292023_bfb7602cdf.access$5100(player);
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
