package com.elvabex.diamond;

final class Audioplayer1581292023Bfb7602cdfClosure16 implements StreamInfoTask.LoadCallback {
    final Audioplayer_1581292023_bfb7602cdf player;
    final AudioItem item;

    Audioplayer1581292023Bfb7602cdfClosure16(Audioplayer_1581292023_bfb7602cdf audioplayer_1581292023_bfb7602cdf, AudioItem audioitem) {
        player = audioplayer_1581292023_bfb7602cdf;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ItemResult streammetadata) {
        Audioplayer_1581292023_bfb7602cdf.access$3300(player, item, streammetadata);
    }

    @Override
    public final void onResponse(String s, int i) {
        if (i == -3 || i == -1)
            player.lastBadHtml = s;
    }
}
