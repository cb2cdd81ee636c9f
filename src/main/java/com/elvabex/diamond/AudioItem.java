/*
 * Describes one playlist track: its uri, display texts, optional tags and the way it is reached.
 * It is Parcelable so it can travel in intents and bundles. Two items are the same track when uri
 * and track type match; title and tags play no part. writeToParcel and createFromParcel must keep
 * their field order in step.
 */
package com.elvabex.diamond;

import android.os.Parcel;
import android.os.Parcelable;

// One track of a playlist: a bundled asset, a remote file or a live stream.
public class AudioItem implements Parcelable {

    // How a track is reached; FOLDER is a bundled entry that expands into the tracks it holds.
    public enum TrackType {
        ASSET, FOLDER, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance: empty() returns this same object every time, so changing its public
     * fields changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * True for both kinds of network track, a REMOTE file and a live STREAM.
     */
    public boolean isUrl() {
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // This item's uri must be non-null; items with equal uris but different types are
        // different tracks.
        return other != null && trackType == other.trackType && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // trackType is written by name, so it must be non-null here; the reader turns the name
        // back into the enum with valueOf.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill uri, title and description in the order they were
            // written; trackType is set last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
