/*
 * Keeps the download screens' texts in one array indexed by number and fills in their placeholders
 * on request.
 */
package com.renmelor.download;

/**
 * The download screens' texts, by number; "%s" marks where getString(int, String[]) puts its
 * values, in order.
 */
public class Language {
	/***************************************************************************
	 *** Members
	 **************************************************************************/
	private static final String[] TEXTS = {
		/* 0 */ "Download",
		/* 1 */ "%s needs to download %s of game data before it can start. A Wi-Fi connection is recommended.",
		/* 2 */ "Not enough space",
		/* 3 */ "The game data needs %s of free space. Free some space and start the game again.",
		/* 4 */ "Exit",
		/* 5 */ "Download",
		/* 6 */ "No Wi-Fi",
		/* 7 */ "No Wi-Fi connection was found. Downloading over the mobile network may cost you money.",
		/* 8 */ null,
		/* 9 */ null,
		/* 10 */ null,
		/* 11 */ "Download failed",
		/* 12 */ "The game data could not be downloaded. Check your connection and try again.",
		/* 13 */ null,
		/* 14 */ "Retry",
	};
	/***************************************************************************
	 *** Public Function
	 **************************************************************************/
	public static String getString(int id) {
		// Returns the entry as stored: ids 8, 9, 10 and 13 give null, and an id outside 0 to 14
		// throws ArrayIndexOutOfBoundsException.
		return TEXTS[id];
	}

	public static String getString(int id, String[] values) {
		// The cast passes the array as the varargs array itself, one element per %s: getString(3,
		// {"100 kB"}) gives "The game data needs 100 kB of free space...". Too few values throw
		// MissingFormatArgumentException.
		return String.format(TEXTS[id], (Object[]) values);
	}
}
