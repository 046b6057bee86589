/*
 * Immutable holder of the seven values of a stream status line. parse builds one from page text
 * and returns the single EMPTY instance on every failure, so callers detect no info by identity
 * rather than by field values.
 */
package com.garvario.aghanisyria2016;

/**
 * Status of a live stream as its server's 7.html page gives it: listener counts, status
 * (0 = offline), bitrate and the current song title.
 */
final class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is stored as "", so getSongTitle never returns null and callers can test
		// its length directly.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared instance meaning "no stream info"; callers compare against it by identity.
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	/**
	 * Parses the text of a 7.html page with its tags already stripped:
	 * CurrentListeners,StreamStatus,PeakListeners,MaxListeners,UniqueListeners,Bitrate,SongTitle.
	 * The song title may itself hold commas and may be missing. Returns {@link #empty()} when
	 * the text does not have that form.
	 */
	static StreamInfo parse(String text) {
		if (text == null) {
			return EMPTY;
		}
		// The limit of 7 keeps commas inside the title, so "5,1,9,50,4,128,A, B" gives six numbers
		// and the title "A, B".
		String[] fields = text.trim().split(",", 7);
		if (fields.length < 6) {
			return EMPTY;
		}
		int[] values = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Each number is trimmed first, so " 5" parses, and one non-integer field rejects
				// the whole line.
				values[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		String title = fields.length > 6 ? fields[6].trim() : "";
		// A line of six zeros still makes a new instance, not EMPTY, so identity checks treat it
		// as real info.
		return new StreamInfo(values[0], values[1], values[2], values[3], values[4], values[5],
				title);
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	String getSongTitle() {
		return songTitle;
	}
}
