/*
 * Callback through which a live stream's Shoutcast status reaches the screen that asked for it.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Receives the Shoutcast status of a live stream from a Downloader, on the UI thread. A failed
 * lookup gives TrackMetadata.none().
 */
public interface StreamInfoListener {
	void onStreamInfo(TrackMetadata metadata);
}
