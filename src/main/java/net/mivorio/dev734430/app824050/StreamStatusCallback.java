package net.mivorio.dev734430.app824050;

/**
 * Reports a stream status lookup for the item fixed at construction.
 */
final class StreamStatusCallback implements MetadataTask.Listener {

    final Audio369385 activity;
    final AudioItem item;

    StreamStatusCallback(final Audio369385 initialActivity, final AudioItem initialItem) {
        activity = initialActivity;
        item = initialItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        activity.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String uri, int errorType) {
        // Only error types ERROR_BAD_PAGE and ERROR_NO_PAGE record the URI; any other type is ignored.
        if (errorType == MetadataTask.ERROR_BAD_PAGE || errorType == MetadataTask.ERROR_NO_PAGE) {
        	activity.lastBadHtml = uri;
        }
    }
}
