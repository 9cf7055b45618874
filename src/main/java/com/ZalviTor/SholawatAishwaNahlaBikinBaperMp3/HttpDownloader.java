/*
 * Copies an HTTP response body into a file in 8192-byte reads, after checking the status and the
 * MIME type. Both checks run before the file is created. The callback is first told the expected
 * length, then progress about every getBufferSize() bytes, and it can stop the transfer. A
 * transfer that is stopped or fails deletes the partial file, so only a complete download is left
 * behind.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with a plain HTTP GET, reporting progress to its callback.
 */
final class HttpDownloader {
	private HttpDownloader() {
	}

	interface ProgressCallback {
		/** Called after each getBufferSize() bytes and at the end; returning true stops the transfer. */
		boolean onProgress(long bytes);
		void setTotalBytes(long total);
		int getBufferSize();
	}

	static void download(String fromUri, File to, String acceptType, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptType != null) {
				connection.setRequestProperty("Accept", acceptType);
			}
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Parameters after the first semicolon are ignored. For example, "text/html;
				// charset=utf-8" is compared as "text/html".
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
					}
				}
			}
			if (callback != null) {
				// getContentLength returns -1 when the server sends no length.
				callback.setTotalBytes(connection.getContentLength());
			}
			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				long reported = 0;
				int read;
				boolean stopped = false;
				while (!stopped && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					total += read;
					// Reports once at least getBufferSize() new bytes have arrived since the last
					// report. For example, with a size of 10000 and full 8192-byte reads, reports
					// come at 16384, 32768 and so on.
					if (callback != null && total - reported >= callback.getBufferSize()) {
						reported = total;
						stopped = callback.onProgress(total);
					}
				}
				// A last report covers any bytes left over since the previous one, unless the
				// transfer has already been stopped.
				if (!stopped && callback != null && total != reported) {
					stopped = callback.onProgress(total);
				}
				complete = !stopped;
			} finally {
				out.close();
				in.close();
				// Also runs when a read or a write throws, because complete is set only after the
				// loop ends normally.
				if (!complete) {
					to.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
