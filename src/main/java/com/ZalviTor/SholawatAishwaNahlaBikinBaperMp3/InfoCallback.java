/*
 * A single-method listener that MetadataTask.onPostExecute calls when the task was built with it.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

/**
 * Receives the tags read by an AssetMetadataTask or UrlMetadataTask, on the UI thread. The
 * argument is null when the file could not be read.
 */
public interface InfoCallback {
	void onMetadata(TrackMetadata metadata);
}
