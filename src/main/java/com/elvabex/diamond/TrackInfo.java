package com.elvabex.diamond;

// Embedded tags of a file or asset, as shown in the "Track info" dialog ("" when a tag is missing).
public class TrackInfo {

    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
