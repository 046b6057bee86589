/*
 * Handles the stream-info result for one item. It removes the DIALOG_TRACK_INFO_PROGRESS dialog,
 * fills the activity's track-info fields and shows DIALOG_TRACK_INFO. Without info, only the item
 * title is used and the stream text is empty. Otherwise the song title may be appended and a
 * status block is built from localized strings. Artist, album and year are cleared and the scroll
 * offset is reset on every path.
 */
package com.garvario.aghanisyria2016;

final class AltTrackInfoListener implements StreamInfoCallback2 {
	final Audio69719 audio;
	final AudioItem item;
	
	AltTrackInfoListener(Audio69719 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(Audio69719.DIALOG_TRACK_INFO_PROGRESS);
		audio.infoTask = null;
		
		// StreamInfo.empty() is compared by reference, so only that exact object counts as no
		// info. Any other empty-looking object takes the else branch.
		if (info == null || info == StreamInfo.empty()) {
			// Unable to get stream info;
			// default to title only
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		} else {
			// With title "A" and song title "B" on Android this gives "A\n\nB", a blank line
			// between them.
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}
			StringBuilder sb = new StringBuilder();

			// Any non-zero status counts as online. The block has five lines (status, current and
			// unique listeners, peak, max, bitrate) joined by separators, with no trailing one.
			sb.append(info.getStatus() != 0 ?
					  audio.getString(R.string.metadata_status_online) :
					  audio.getString(R.string.metadata_status_offline));
			sb.append(newline);
			sb.append(audio.getString(R.string.metadata_current_listeners, 
					                  info.getCurrentListeners(), info.getUniqueListeners()));
			sb.append(newline);			
			sb.append(audio.getString(R.string.metadata_peak_listeners, 
					                  info.getPeakListeners()));
			sb.append(newline);			
			sb.append(audio.getString(R.string.metadata_max_listeners, 
								      info.getMaxListeners()));
			sb.append(newline);			
			sb.append(audio.getString(R.string.metadata_bitrate, 
									  info.getBitrate()));
			audio.trackInfoShoutcast = sb.toString();
		}
		
		// Artist, album and year are not parsed for 7.html
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDetails();
				
		// Have track info; update dialog
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// All fields and the flag are set before showDialog, so the dialog sees the finished
		// values.
		audio.trackInfoItem = null;
		audio.showDialog(Audio69719.DIALOG_TRACK_INFO);
		
		Analytics.trackEvent("Audio", 
				             "Show Track Info", 
				             "7.html");
	}
	
}
