/*
 * Holds text track info tied to one InfoReader. The title, album, artist and year fields start as
 * empty strings and the entries list starts empty, so they are non-null until reassigned.
 */
package com.garvario.aghanisyria2016;

import java.util.ArrayList;
import java.util.List;

final class InfoHolder {
	final InfoReader reader;
	String title;
	String album;
	String artist;
	String year;
	List entries;
	
	private InfoHolder(InfoReader reader) {
		this.reader = reader;
		this.title = "";
		this.album = "";
		this.artist = "";
		this.year = "";
		entries = new ArrayList();
	}

	// Package-visible entry to the private constructor
	InfoHolder(InfoReader reader, byte unused) {
		this(reader);
	}
}
