package net.mivorio.dev734430.app824050;

/** The tags of a track file. */
class TrackInfo {
    /**
     * A field is null when the file has no such tag.
     */
    String title;
    String artist;
    String album;
    String year;
}
