/*
 * A Parcelable value describing one track. Its trackType decides whether playback uses an asset
 * under the playlist folder or a network address. matches compares tracks by address, kind and
 * title. The parcel holds seven strings, written and read back in the same order, with the type
 * stored by name and parsed back through TrackType.parse.
 */
package com.fensanex.holmi_tahatama_wa_khtafa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file or a live stream, found at uri.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named in the screens' track_types arrays.
     */
    public enum TrackType {
        /**
         * parse matches these constant names as text, so renaming a constant changes which names
         * in the arrays are recognised.
         */
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a name of the track_types arrays; an unknown or empty name is an asset.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // The match ignores case, so "live_stream" gives LIVE_STREAM. An empty or null
                // name matches nothing, because equalsIgnoreCase(null) is false, and falls through
                // to ASSET.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * The single instance that empty() returns to every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * These three fields are set after construction, as CREATOR does; they default to empty
     * strings rather than null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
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

    /**
     * The asset path of this track under a playlist folder; a null or empty folder leaves it as is.
     */
    public String assetPath(String folder) {
        // For example, folder "music" and uri "a.mp3" give "music/a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /**
     * True when the address is a network URL (a remote file or a live stream).
     */
    public boolean isRemote() {
        // The complement of isAsset, so both REMOTE and LIVE_STREAM count as remote.
        return !isAsset();
    }

    /**
     * True when both items name the same track: same address, kind and title.
     */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year play no part in the comparison. A null uri or title
        // matches only null.
        return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls are equal; a null and a non-null item are not.
        return a == null ? b == null : a.matches(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        // The type is written last and by name, matching the read order in createFromParcel. Any
        // field added here must be read back at the same position.
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The seventh string is the type, read after the six text fields in the order they
            // were written.
            AudioItem item = new AudioItem(uri, title, description, TrackType.parse(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
