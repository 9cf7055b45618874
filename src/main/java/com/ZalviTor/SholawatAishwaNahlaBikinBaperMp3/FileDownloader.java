/*
 * Downloads one URL per queued intent to a file path on the IntentService worker thread and
 * reports each stage through local broadcasts: downloading, progress, downloaded, error and
 * cancelled. onStartCommand runs on the main thread before an intent is queued, and handles cancel
 * intents by setting the volatile cancelled flags on the service and on the current
 * ProgressListener. onProgress then returns that flag to HttpDownloader. onHandleIntent reads the
 * extras, and downloadFile resolves the destination and holds a Wi-Fi lock around
 * HttpDownloader.download. The outcome is broadcast once the call returns.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Set per request on the worker thread and read on the main thread by onStartCommand to decide
	 * whether a cancel targets the running download, hence volatile.
	 */
	private volatile String fromUri;
	/**
	 * Timestamp of the current request, 0 when the intent carries none; a zero on either side
	 * makes any cancel match.
	 */
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel or onDestroy and checked after downloadFile returns to choose between the
	 * cancelled and downloaded broadcasts.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the latest download, kept so a cancel can flip its flag and make the next
	 * onProgress return true.
	 */
	ProgressListener progressListener;

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Both flags are set before super.onDestroy so a running download sees them at its next
		// progress callback.
		cancelled = true;

		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand and downloads nothing.
		if ("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH");
		String acceptType = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so without this extra an existing file is fetched again.
		boolean overwrite = intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.OVERWRITE", true);

		// A missing URL or path ends the request with an error broadcast whose FROM_URI may itself
		// be null.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		// Null means an IOException that downloadFile has already broadcast as an error, so
		// nothing more is sent.
		File destinationFile = downloadFile(fromUri, toPath, acceptType, unacceptableMimeTypes, overwrite, intent);

		// Cancelled takes precedence, even when the file was fully written before the flag was
		// set.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
		} else if (destinationFile != null) {
			broadcastDownloaded(fromUri, destinationFile.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI");
					long requestTimestamp = intent.getLongExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TIMESTAMP", 0);
					// a cancel request older than the current download does not apply to it
					boolean timestampMatch = !((requestTimestamp != 0) && (timestamp != 0) && (requestTimestamp < timestamp));

					// A cancel with no URL stops whatever is running; an empty URL fits neither
					// branch and does nothing.
					if (fromUri == null) {
						//cancel whatever download we're doing
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						broadcastCancelled(this.fromUri, intent);
						stopSelf();
					} else if (fromUri.length() > 0) {
						//cancel only downloads matching the given url
						if (fromUri.equals(this.fromUri) && timestampMatch) {
							cancelled = true;
							if (progressListener != null) {
								progressListener.cancelled = true;
							}
							broadcastCancelled(this.fromUri, intent);
							stopSelf();
						}
					}
				}
			}
		}

		// Every intent, including a cancel, is still queued for onHandleIntent, which skips a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(String fromUri, String toPath, String acceptType, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File destinationFile = new File(toPath);
		if (destinationFile.isDirectory()) {
			//if it's a directory, we're going to try and guess an appropriate filename from the given url
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			destinationFile = new File(destinationFile, fileName);
		}

		// With overwrite off, an existing file counts as success without any network access, and
		// onHandleIntent broadcasts it as downloaded.
		if (!overwrite && destinationFile.exists()) {
			//file already exists. skip downloading it.
			return destinationFile;
		}

		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		// A full Wi-Fi lock keeps the radio active while the transfer runs.
		WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					//ignore it and download without the lock
					e.printStackTrace();
				}
			}

			String destinationPath = destinationFile.getAbsolutePath();
			broadcastDownloading(fromUri, destinationPath, requestIntent);
			// A fresh listener per download carries a copy of the request intent so progress
			// broadcasts keep its extras; storing it in the field is what lets onStartCommand
			// cancel it.
			progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
			HttpDownloader.download(fromUri, destinationFile, acceptType, unacceptableMimeTypes, progressListener);
			return destinationFile;
		} catch (IOException e) {
			e.printStackTrace();
			// After the error broadcast, control falls through to return null.
			broadcastError(fromUri, e.getMessage(), requestIntent);
		} finally {
			// isHeld guards the case where acquire threw and the lock was never taken.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent oIntent = new Intent();
		oIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.DOWNLOADING");
		oIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			// Request extras go in first, so FROM_URI and TO_PATH below overwrite any same-named
			// values.
			oIntent.putExtras(requestIntent.getExtras());
		}
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", fromUri);
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(oIntent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
		Intent oIntent = new Intent();
		oIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.DOWNLOADED");
		oIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			oIntent.putExtras(requestIntent.getExtras());
		}
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", fromUri);
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(oIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
		Intent oIntent = new Intent();
		oIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.ERROR");
		oIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			oIntent.putExtras(requestIntent);
		}
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", fromUri);
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(oIntent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent oIntent = new Intent();
		oIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.CANCELLED");
		oIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null) {
			oIntent.putExtras(requestIntent);
		}
		oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(oIntent);
	}

	/**
	 * Turns HttpDownloader's byte counts into progress broadcasts and answers its cancel checks
	 * through the return value of onProgress.
	 */
	private final class ProgressListener implements HttpDownloader.ProgressCallback {
		private String fromUri;
		private Intent requestIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public boolean onProgress(long progress) {
			// After cancellation no further progress broadcasts are sent.
			if (!cancelled) {
				Intent oIntent = new Intent();
				oIntent.setAction("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.FileDownloader.broadcast.PROGRESS");
				oIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					oIntent.putExtras(requestIntent.getExtras());
				}
				oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FROM_URI", fromUri);
				oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.PROGRESS_BYTES", progress);
				oIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(oIntent);
			}

			// Returning true tells the downloader to stop.
			return cancelled;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			// Until this is called, totalBytes is 0, so progress broadcasts report a total of 0
			// and the buffer stays at the 2 MB floor.
			this.totalBytes = totalBytes;
		}

		@Override
		public int getBufferSize() {
			//5% of the total size, but at least 2MB
			return Math.max((int)(totalBytes*0.05), 2097152);
		}
	}
}
