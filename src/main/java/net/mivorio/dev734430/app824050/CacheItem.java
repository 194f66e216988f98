package net.mivorio.dev734430.app824050;

/** A read-only view of one entry of the audio cache, as AudioCacheMap.getItem hands it out. */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One shared instance is returned by every empty() call, so callers must never change its
     * package-visible fields.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded and present. */
    boolean cached;
    /** The base name of the cached file. */
    String fileName = "";
    CacheState state = CacheState.NONE;

    static CacheItem empty() {
        return EMPTY;
    }
}
