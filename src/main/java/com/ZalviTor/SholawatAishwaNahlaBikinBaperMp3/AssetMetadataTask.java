/*
 * Reads an asset's track tags on a background thread. It tries an ID3v2 tag at the start of the
 * stream. When that finds nothing and the length is known, it reads the ID3v1 tag from the last
 * 128 bytes.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of an asset off the main thread, run as execute(assetFd). The result goes to
 * the listener on the UI thread; it is null when the asset could not be read. The task closes the
 * descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(InfoCallback callback) {
		super(callback, null);
	}

	public AssetMetadataTask(TagReaderListener listener) {
		super(null, listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor fd = params[0];
		try {
			InputStream in = fd.createInputStream();
			try {
				TrackMetadata metadata = Id3Reader.emptyTags();
				long read = Id3Reader.readId3v2(in, metadata);
				// With UNKNOWN_LENGTH (-1) there is no end to measure from, so ID3v1 is skipped.
				// Example: a 5000-byte asset with 1000 bytes already read gives 5000 - 1000 - 128
				// = 3872.
				if (Id3Reader.hasNoTags(metadata) && fd.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH) {
					Id3Reader.readId3v1(in, fd.getLength() - read - 128, metadata);
				}
				return metadata;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A null result tells the callback that no tags could be read.
			return null;
		}
	}
}
