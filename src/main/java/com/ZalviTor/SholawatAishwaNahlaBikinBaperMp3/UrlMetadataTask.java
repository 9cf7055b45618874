/*
 * Fetches a remote track's tags over HTTP in up to two requests. The first reads an ID3v2 tag from
 * the start of the body. A second, ranged request for the tail is made only when
 * Id3Reader.hasNoTags reports nothing found and the task is not cancelled. Each connection is
 * disconnected in finally, whether or not the read succeeds.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote file off the main thread, run as execute(url). An ID3v2 tag is
 * read from the start of the file; without one, the last 128 bytes are asked for (a range request)
 * for an ID3v1 tag. The result goes to the listener on the UI thread; it is null when the file
 * could not be read.
 */
public class UrlMetadataTask extends MetadataTask<String> {

	public UrlMetadataTask(InfoCallback callback) {
		super(callback, null);
	}

	public UrlMetadataTask(TagReaderListener listener) {
		super(null, listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		url = params[0];
		try {
			TrackMetadata metadata = Id3Reader.emptyTags();
			HttpURLConnection connection = open(url, null);
			try {
				Id3Reader.readId3v2(connection.getInputStream(), metadata);
			} finally {
				connection.disconnect();
			}
			if (Id3Reader.hasNoTags(metadata) && !isCancelled()) {
				// A server that ignores the range sends the whole file, which is then read to its end.
				connection = open(url, "bytes=-128");
				try {
					// The offset is the content length minus 128: 0 when the range is honoured,
					// and 4872 for a 5000-byte file sent whole.
					Id3Reader.readId3v1(connection.getInputStream(), connection.getContentLength() - 128, metadata);
				} finally {
					connection.disconnect();
				}
			}
			return metadata;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static HttpURLConnection open(String url, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		int status = connection.getResponseCode();
		// A 206 Partial Content reply falls in this range, so the ranged request passes the check.
		if (status < 200 || status > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + status + ": " + url);
		}
		return connection;
	}
}
