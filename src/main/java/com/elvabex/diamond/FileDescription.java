package com.elvabex.diamond;

import android.media.MediaMetadataRetriever;

// Embedded tags of a file or asset ("" when a tag is missing).
public class FileDescription extends ItemInfo {

    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    FileDescription(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    // Reads the tags from a retriever whose data source is set.
    static FileDescription read(MediaMetadataRetriever retriever) {
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.isEmpty()) {
            // DATE looks like "20080101T000000.000Z"; its first four digits are the year.
            String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date.length() >= 4 && date.substring(0, 4).matches("\\d{4}") ? date.substring(0, 4) : "";
        }
        return new FileDescription(tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }

    public boolean hasAny() {
        return !title.isEmpty() || !artist.isEmpty() || !album.isEmpty() || !year.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    // The TrackInfoCallback form of these tags: null when there are none.
    TrackInfo toTrackInfo() {
        return hasAny() ? new TrackInfo(artist, album, year) : null;
    }
}
