/*
 * Holds the two optional listeners and delivers a finished lookup's TrackMetadata in
 * onPostExecute, while subclasses supply doInBackground.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups, so a screen can hold any of them and cancel it. A
 * cancelled task calls none of its listeners. The tag tasks deliver their result here, on the UI
 * thread, to whichever of the two listener shapes they were made with.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {
	private final InfoCallback infoCallback;
	private final TagReaderListener tagListener;
	/** The URL looked up (null for an asset). */
	String url;

	MetadataTask(InfoCallback infoCallback, TagReaderListener tagListener) {
		this.infoCallback = infoCallback;
		this.tagListener = tagListener;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		// InfoCallback wins when both are given; the TagReaderListener path turns a null result
		// into four empty strings, so that listener never sees null.
		if (infoCallback != null) {
			infoCallback.onMetadata(result);
		} else if (tagListener != null) {
			if (result == null) {
				tagListener.onTagsRead("", "", "", "");
			} else {
				tagListener.onTagsRead(result.title, result.artist, result.album, result.year);
			}
		}
	}
}
