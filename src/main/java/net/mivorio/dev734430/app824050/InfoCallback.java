package net.mivorio.dev734430.app824050;

/** Receives the tags of a track on the UI thread; null when they could not be read. */
interface InfoCallback {
    /**
     * Implementations may touch views directly, because the call arrives on the UI thread.
     */
    void onTrackInfo(TrackInfo info);
}
