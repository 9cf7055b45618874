/*
 * Turns milliseconds into a minutes-and-seconds label; minutes never roll into hours, so 3600000
 * gives "60:00".
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as "m:ss", for example 0 as "0:00" and 75000 as
 * "1:15". Negative values count as zero.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	public static String format(int ms) {
		// Integer division truncates, so 1999 ms counts as 1 s.
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
