/*
 * Parcelable description of a track: identity by uri, a track type, and optional tags. The
 * constructor leaves the tags null. The parcel constructor and writeToParcel use one fixed field
 * order, and uri and trackType decide matching, remoteness and cacheability.
 */
package com.mivorio.dev844351.app976472;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist, or the tags read for one. The uri is a file, an asset path relative to
 * the playlist folder, or a URL; it is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String description;
    public String uri;
    public TrackType trackType;

    /**
     * Null uri, so matches() is false for it against every item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type is derived from the uri through TrackType.fromUri.
        this.trackType = trackType != null ? trackType : TrackType.fromUri(uri);
    }

    /**
     * Must read in exactly the order writeToParcel writes: title, artist, album, year, genre,
     * description, uri, then the type's name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        genre = in.readString();
        description = in.readString();
        uri = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    /** The "no item" sentinel; it matches no item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Same track: both null, or the same uri. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Example: both null gives true, one null gives false.
            return a == b;
        }
        return a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // Two items with null uris never match, even each other.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        if (trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM) {
            return true;
        }
        final String u = uri != null ? uri.toLowerCase(Locale.US) : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isCacheable() {
        // Remote items count unless their type reports isLiveStream, so a live stream is never
        // cached.
        return isRemote() && !trackType.isLiveStream();
    }

    @Override
    public int describeContents() {
        // 0: the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(genre);
        dest.writeString(description);
        dest.writeString(uri);
        // The name is written so the parcel constructor can restore it with valueOf.
        dest.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
