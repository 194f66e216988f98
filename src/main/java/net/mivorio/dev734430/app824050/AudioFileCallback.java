package net.mivorio.dev734430.app824050;

final class AudioFileCallback implements MetadataTask.Listener {

    final Audio369385 activity;
    final AudioItem item;

    AudioFileCallback(final Audio369385 initialActivity, final AudioItem initialItem) {
        activity = initialActivity;
        item = initialItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        activity.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String badPath, int errorType) {
        // Only error types -3 and -1 record the path; any other type is ignored.
        if (errorType == -3 || errorType == -1) {
        	activity.lastBadHtml = badPath;
        }
    }
};
