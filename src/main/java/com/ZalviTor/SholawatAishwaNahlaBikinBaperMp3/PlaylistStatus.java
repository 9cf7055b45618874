/*
 * Fourteen constants naming the in-progress, done, error and cancelled outcomes of loading,
 * expanding and saving a manager's playlist.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * What a playlist manager last did with its playlist. The names are stored in preferences and sent
 * in broadcasts, and read back with valueOf, so they must never change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	SAVED,
	EXPANDED,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
