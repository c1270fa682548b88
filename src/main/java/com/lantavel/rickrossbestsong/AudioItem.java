package com.lantavel.rickrossbestsong;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is a web address for remote files and live streams, and a
 * file name inside the playlist's asset folder for bundled tracks.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, written in lower case in the screens' track type arrays. */
    public enum TrackType {
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String url;
    public TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with no url, so it matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** Either may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && trackType == other.trackType
                && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Remote files and streams come from a url; a bundled track does not. */
    public boolean isDownloadable() {
        return trackType != TrackType.ASSET;
    }

    /** The url means something to others only when it is a web address. */
    public boolean hasShareableUrl() {
        return !isAsset() && !TextUtils.isEmpty(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
