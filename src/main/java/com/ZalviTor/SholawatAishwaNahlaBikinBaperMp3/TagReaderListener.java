/*
 * Callback that carries the four text tags of one track, each as a separate string rather than as
 * a TrackMetadata.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Receives the tags read by an AssetMetadataTask or UrlMetadataTask, on the UI thread. A missing
 * tag, or a file that could not be read, gives empty strings.
 */
public interface TagReaderListener {
	void onTagsRead(String title, String artist, String album, String year);
}
