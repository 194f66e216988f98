package net.mivorio.dev734430.app824050;

final class AudioFileCallback implements PlaylistListener {

    final Audio369385 activity;
    final AudioItem item;

    AudioFileCallback(final Audio369385 initialActivity, final AudioItem initialItem) {
        activity = initialActivity;
        item = initialItem;
    }

    @Override
    public final void onScanResult(TrackInfo2 ti) {
        activity.onTrackInfoLoaded(item, ti);
    }

    @Override
    public final void onPathResult(String badPath, int errorType) {
        // Only error types -3 and -1 record the path; any other type is ignored.
        if (errorType == -3 || errorType == -1) {
        	activity.lastBadPage = badPath;
        }
    }
};
