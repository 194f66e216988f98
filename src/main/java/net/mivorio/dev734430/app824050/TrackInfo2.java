package net.mivorio.dev734430.app824050;

/** The status of a SHOUTcast live stream, as its 7.html page gives it. */
class TrackInfo2 {
    /**
     * All counts and streamStatus are 0, so the sentinel also reads as offline.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2("", 0, 0, 0, 0, 0, 0);

    /** Non-zero when the stream is online. */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfo2(String songTitle, int streamStatus, int currentListeners, int uniqueListeners,
               int peakListeners, int maxListeners, int bitrate) {
        // A null title is stored as "", which keeps getSongTitle non-null.
        this.songTitle = songTitle != null ? songTitle : "";
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** The one instance that stands for "no stream status"; compared by identity. */
    static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The title of the song now playing; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
