package com.garvario.aghanisyria2016;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields start as empty strings and an empty list, so readers need no null checks.
 */
final class InfoHolder {
	final InfoReader outer;
	String title;
	String album;
	String artist;
	String year;
	List entries;
	
	private InfoHolder(InfoReader outer) {
		this.outer = outer;
		this.title = "";
		this.album = "";
		this.artist = "";
		this.year = "";
		entries = new ArrayList();
	}

	// Package-visible entry to the private constructor
	InfoHolder(InfoReader outer, byte unused) {
		// The byte argument only selects this constructor and is ignored.
		this(outer);
	}
}
