/*
 * Finds out what a live stream is playing by reading the server's status page in doInBackground
 * and parsing it with TrackMetadata.parse. The outcome is kept in fields (contentType, html and
 * error), so that onPostExecute, back on the UI thread, can give each kind of caller what it asked
 * for. Exactly one of the three receivers is set, chosen by the public constructor used, and
 * onPostExecute checks them in a fixed order.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page of a live stream off the main thread, run as
 * execute(streamUrl): the page is "/7.html" on the stream's host and port. It answers on the UI
 * thread, through whichever callback it was made with; a cancelled task answers nothing.
 */
public class Downloader extends MetadataTask<String> {
	/** onError code: the server could not be reached or the page not read. */
	public static final int ERROR_CONNECTION = -1;
	/** onError code: the server answered with an HTTP error status. */
	public static final int ERROR_HTTP = -2;
	/** onError code: the page is not a Shoutcast status page. */
	public static final int ERROR_NOT_SHOUTCAST = -3;

	/** Gets the raw page; success is false when it could not be fetched (html is then null). */
	public interface Callback {
		void onComplete(String url, boolean success, String contentType, String html);
	}

	/**
	 * Gets the parsed page. On failure onError comes first, with the stream URL that was looked
	 * up and one of the ERROR_ codes, then onResult(TrackMetadata.none()).
	 */
	public interface ResultCallback {
		void onResult(TrackMetadata result);

		void onError(String url, int code);
	}

	private final StreamInfoListener listener;
	private final Callback callback;
	private final ResultCallback resultCallback;
	private String contentType;
	private String html;
	private int error;

	public Downloader(StreamInfoListener listener) {
		this(listener, null, null);
	}

	public Downloader(Callback callback) {
		this(null, callback, null);
	}

	public Downloader(ResultCallback callback) {
		this(null, null, callback);
	}

	private Downloader(StreamInfoListener listener, Callback callback, ResultCallback resultCallback) {
		super(null, null);
		this.listener = listener;
		this.callback = callback;
		this.resultCallback = resultCallback;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		// url is inherited from MetadataTask and is set here so that onPostExecute can report
		// which stream was looked up.
		url = params[0];
		try {
			// Resolving "/7.html" against the stream URL replaces the whole path. For example, a
			// stream on port 8000 with path /stream resolves to the same host and port with path
			// /7.html.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			try {
				// Shoutcast serves the status page only to browsers; other clients get the stream.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				int status = connection.getResponseCode();
				// Any status outside 200 to 299 is treated as an HTTP error, and the body is not
				// read.
				if (status < 200 || status > 299) {
					error = ERROR_HTTP;
					return TrackMetadata.none();
				}
				contentType = connection.getContentType();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				in.close();
				// Decoded with the charset the server names, or ISO-8859-1 when it names none. An
				// unknown charset name throws UnsupportedEncodingException, which is an
				// IOException and is reported as ERROR_CONNECTION.
				html = body.toString(charset(contentType));
			} finally {
				// Disconnecting in finally releases the connection on an error status or a failed
				// read as well.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			error = ERROR_CONNECTION;
			return TrackMetadata.none();
		}
		TrackMetadata result = TrackMetadata.parse(html);
		// Both null and the none() value mean that the page could not be parsed.
		if (result == null || result == TrackMetadata.none()) {
			error = ERROR_NOT_SHOUTCAST;
			return TrackMetadata.none();
		}
		return result;
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		if (listener != null) {
			listener.onStreamInfo(result);
		} else if (callback != null) {
			callback.onComplete(url, html != null, contentType, html);
		} else if (resultCallback != null) {
			// error stays 0 on success, so onError is called only before a failed result.
			if (error != 0) {
				resultCallback.onError(url, error);
			}
			resultCallback.onResult(result);
		}
	}

	/** The charset named in a Content-Type such as "text/html; charset=utf-8"; Shoutcast's own is Latin-1. */
	private static String charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				// The first eight characters are compared ignoring case, so "Charset=UTF-8" is
				// found too. Quotes around the value are then removed.
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					return part.substring(8).replace("\"", "");
				}
			}
		}
		return "ISO-8859-1";
	}
}
