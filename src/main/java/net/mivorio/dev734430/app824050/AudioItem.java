/*
 * A playlist track as public fields, with its kind as an enum. Tracks are identified by uri, title
 * and kind. Parcelable support lets a track travel in intents and bundles.
 */
package net.mivorio.dev734430.app824050;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kind of a track, written as a token in the screens' track_types arrays. */
    public enum Type {
        ASSET("asset"),
        REMOTE_FILE("remote"),
        LIVE_STREAM("live"),
        REMOTE_PLAYLIST("m3u");

        final String token;

        Type(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Exact, case-sensitive match. An unknown or null token throws IllegalArgumentException.
         */
        static Type fromToken(String token) {
            for (Type type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    /**
     * Its uri is null, so matches is false even against itself; areSame(EMPTY, EMPTY) is true only
     * through ==.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** The shared "no item"; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two nulls are the same. One null against a track is not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** Same track: same uri, title and kind. */
    public boolean matches(AudioItem other) {
        // title is compared null-safely. description, artist, album and year play no part.
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && type == other.type;
    }

    /** Played through getAssets().openFd. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file that AudioCacheService can download. */
    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /** The uri is a URL. */
    public boolean isRemote() {
        // ASSET and a null type count as local.
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM || type == Type.REMOTE_PLAYLIST;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: title, uri, description, artist, album, year,
        // then type.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Written by enum name, not token. Reading calls valueOf, which throws on a name the enum
        // lacks.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads land in title, uri
            // and description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
