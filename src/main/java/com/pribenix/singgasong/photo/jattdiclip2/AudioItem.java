/*
 * Describes one playlist track and carries it between components as a Parcelable. The type alone
 * decides the predicates: isLink holds for AUDIO and STREAM, isDownloadable only for AUDIO,
 * isAsset only for ASSET. A playing track is matched against a playlist row by type, uri and title
 * through isSameAs and its null-tolerant form areSame.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path relative to the playlist's asset folder for an
 * asset track, otherwise a URL (or a local file path).
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is. Playlist maps the track-type tokens of the resource arrays onto these.
     */
    public enum Type {
        /** A file bundled in the playlist's asset folder. */
        ASSET,
        /** A remote audio file; it can be downloaded. */
        AUDIO,
        /** A live (SHOUTcast) stream. */
        STREAM,
        /** An RSS 2.0 podcast feed; expanding the playlist turns its items into AUDIO tracks. */
        FEED;

        /**
         * STREAM is the only live type; AudioListAdapter.addCacheEntries uses this to leave out
         * the back-to-the-start entry.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * All fields are public and mutable; album, artist and year are not set by the constructor and
     * stay null until assigned, but they still travel through the parcel.
     */
    public String title;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public boolean isLink() {
        // FEED and ASSET are not links, so addCacheEntries gives them no download or play-link
        // entries.
        return type == Type.AUDIO || type == Type.STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.AUDIO;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Same type, uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        // Album, artist, year and description are ignored, so a track whose description changed
        // still matches the one playing.
        return other != null && type == other.type && equal(uri, other.uri)
                && equal(title, other.title);
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; a non-null a with a null b fails inside
        // isSameAs, and a null a with a non-null b gives false.
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * An item that is the same as no track of any playlist.
     */
    public static AudioItem empty() {
        return new AudioItem(Type.AUDIO, "", "", "");
    }

    static boolean equal(String a, String b) {
        // Null-safe string equality used for uri and title.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel: type, uri, title, description,
        // album, artist, year; moving one field shifts every later one. The type goes by name, so
        // type must not be null, and renaming a constant makes valueOf throw on parcels written
        // before.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
