/*
 * A mutable index entry whose fields other classes set directly. progress and partialName are
 * package-private, so only code in this package can reach them.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * One entry of an audio cache index: the state of a track and the name of its file in the cache folder.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status status = Status.NONE;
	/** Kept cached, with its file on disk. */
	public boolean pinned;
	/** The file's name inside the cache folder. */
	public String fileName = "";
	/** The saved playback position. */
	int progress;
	/** The name recorded for the partial download. */
	String partialName;

	public static CacheItem empty() {
		// Returns a new instance on every call, so a caller can change it without affecting any
		// other entry.
		return new CacheItem();
	}
}
