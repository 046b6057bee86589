/*
 * Fills Audio71036's track-info fields from a live stream's status and then opens its track-info
 * dialog. onStreamInfo first clears the loading state, meaning the progress dialog and the task
 * field. It then builds the title and a multi-line status block and blanks the tag fields a stream
 * never has. Only after every field is set does it raise the shown flag and call showDialog, so
 * the dialog reads complete values.
 */
package com.garvario.aghanisyria2016;

/**
 * Shows dialog 2 for a live stream, with the stream status in place of artist, album and year.
 */
final class StreamInfoResultCallback implements StreamInfoCallback2
{
    final Audio71036 activity;
    final AudioItem item;

    StreamInfoResultCallback(Audio71036 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo status)
    {
        // removeDialog drops the cached progress dialog, and nulling infoLoadTask records that no
        // lookup is running any more.
        activity.removeDialog(Audio71036.DIALOG_GETTING_TRACK_INFO);
        activity.infoLoadTask = null;

        // Null and the shared empty instance both mean no stream data: title only, no status text.
        if (status != null && status != StreamInfo.empty())
        {
            // Each status line below ends with this separator, giving five lines: state, current
            // and unique listeners, peak, max and bitrate.
            final String eol = System.getProperty("line.separator");

            // A song title goes below the item title after a blank line.
            if (status.getSongTitle().length() > 0)
                activity.infoTitle = item.getTitle() + eol + eol + status.getSongTitle();
            else
                activity.infoTitle = item.getTitle();

            // Any non-zero status counts as online.
            activity.infoShoutcast = ((status.getStatus() != 0) ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + eol +
                    activity.getString(R.string.metadata_current_listeners, status.getCurrentListeners(), status.getUniqueListeners()) + eol +
                    activity.getString(R.string.metadata_peak_listeners, status.getPeakListeners()) + eol +
                    activity.getString(R.string.metadata_max_listeners, status.getMaxListeners()) + eol +
                    activity.getString(R.string.metadata_bitrate, status.getBitrate());
        }
        else
        {
            activity.infoTitle = item.getTitle();
            activity.infoShoutcast = "";
        }

        // Blanked on both branches, so tags from an earlier non-stream track never show here.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoDescription = item.getDetails();
        activity.scrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(Audio71036.DIALOG_TRACK_INFO);

        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
