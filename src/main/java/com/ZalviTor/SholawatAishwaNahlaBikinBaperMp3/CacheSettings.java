/*
 * Fixed answers that the cache code checks before acting. Changing a return value here changes the
 * behaviour of every caller at once.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * The cache switches. Caching is on; queued tracks are not downloaded again on their own.
 */
public final class CacheSettings {
	private CacheSettings() {
	}

	public static boolean isCachingEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return false;
	}

	/** Downloads and deletes follow the caching switch. */
	public static boolean canDownload() {
		return isCachingEnabled();
	}
}
