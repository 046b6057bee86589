/*
 * Turns a stream status result into Audio69923's track info fields and opens its show-track-info
 * dialog. It first removes the getting-track-info dialog and clears trackInfoTask. With no usable
 * info, the title is the item's title and the stream text is empty. Otherwise the song title is
 * appended and a status summary is built. In both cases artist, album and year are blanked,
 * details come from the item, and pendingInfoItem is cleared before the dialog opens.
 */
package com.garvario.aghanisyria2016;

final class StreamInfoUpdater implements StreamInfoCallback2 {
    final Audio69923 activity;
    final AudioItem item;

    StreamInfoUpdater(Audio69923 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(Audio69923.GETTING_TRACK_INFO_DIALOG_ID);
        activity.trackInfoTask = null;
        // Both null and the instance StreamInfo.empty() returns mean no info. Because == compares
        // identity, any other instance is summarised.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = this.item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
            StringBuilder builder = new StringBuilder();
            String newline = System.getProperty("line.separator");
            // For example, item "Radio" with song "Song" gives "Radio", two separators, then
            // "Song". An empty song title leaves "Radio" alone.
            if (info.getSongTitle().length() > 0) {
                activity.trackInfoTitle = this.item.getTitle() + newline + newline + info.getSongTitle();
            } else {
                activity.trackInfoTitle = this.item.getTitle();
            }
            // Any nonzero status reads as online, and zero reads as offline.
            builder.append(info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline));
            builder.append(newline);
            // The summary has five lines: status, current and unique listeners, peak, max and
            // bitrate. They are joined by separators, with none at the end.
            builder.append(activity.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())}));
            builder.append(newline);
            builder.append(activity.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.getPeakListeners())}));
            builder.append(newline);
            builder.append(activity.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.getMaxListeners())}));
            builder.append(newline);
            builder.append(activity.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.getBitrate())}));
            activity.trackInfoShoutcast = builder.toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = this.item.getDetails();
        // Resetting the scroll offset makes the dialog open at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(Audio69923.SHOW_TRACK_INFO_DIALOG_ID);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
