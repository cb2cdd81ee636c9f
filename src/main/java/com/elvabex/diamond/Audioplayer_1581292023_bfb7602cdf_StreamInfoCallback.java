/*
 * Receives a stream-info lookup for one item: metadata is handed to the screen's showTrackInfo,
 * and the response text of a BAD_PAGE or NO_ANSWER status is kept in the screen's lastBadHtml.
 */
package com.elvabex.diamond;

final class Audioplayer_1581292023_bfb7602cdf_StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Audioplayer_1581292023_bfb7602cdf player;
    final AudioItem item;

    Audioplayer_1581292023_bfb7602cdf_StreamInfoCallback(Audioplayer_1581292023_bfb7602cdf player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadata(ItemResult metadata) {
        player.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResponse(String html, int status) {
        if (status == StreamInfoTask.BAD_PAGE || status == StreamInfoTask.NO_ANSWER)
            player.lastBadHtml = html;
    }
}
