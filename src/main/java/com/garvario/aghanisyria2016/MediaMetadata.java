/*
 * An immutable value built either directly or through read, which pulls three tags from a
 * MediaMetadataRetriever. The constructor turns null tags into "", so callers never need a null
 * check on the getters.
 */
package com.garvario.aghanisyria2016;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of one audio file; a missing tag is "".
 */
final class MediaMetadata {
	private final String artist;
	private final String album;
	private final String year;

	MediaMetadata(String artist, String album, String year) {
		this.artist = artist != null ? artist : "";
		this.album = album != null ? album : "";
		this.year = year != null ? year : "";
	}

	/**
	 * Reads the tags from a retriever whose data source is set. The year falls back to the
	 * leading year of the date tag (e.g. "2016" from "20160101T000000.000Z") when the year tag
	 * is empty.
	 */
	static MediaMetadata read(MediaMetadataRetriever retriever) {
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null || year.length() == 0) {
			year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// A date of at most four characters, or whose first four characters are not all
			// digits, is kept whole as the year. For example, "2016" fails the length test and
			// stays "2016".
			if (year != null && year.length() > 4 && isDigits(year.substring(0, 4))) {
				year = year.substring(0, 4);
			}
		}
		return new MediaMetadata(
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				year);
	}

	/**
	 * Returns true for an empty string; read only passes it four characters.
	 */
	private static boolean isDigits(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
