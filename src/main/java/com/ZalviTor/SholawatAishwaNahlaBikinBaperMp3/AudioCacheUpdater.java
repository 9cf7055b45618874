/*
 * Marks one cached track as downloaded in an index file and saves that file, off the main thread.
 * onHandleIntent first uses the live map registered for that file name, so that the in-memory
 * index and the file stay in step. Failing that, it reads the file from disk, and failing that, it
 * starts an empty index. The map is then written back whole, and the result goes out as a local
 * broadcast.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Action SET_DOWNLOADED: records a finished download (KEY = uri) in the index file AUDIO_CACHE_FILENAME,
 * which is not the service's current one, and broadcasts SAVED or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.status_saving_cache)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			// Any other action ends here with no broadcast at all, so a caller waiting for SAVED
			// or ERROR hears nothing.
			return;
		}
		String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.KEY");
		String result = "ERROR";
		try {
			// The map in memory if that file is registered, else the file on disk, else a new index.
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null && getFileStreamPath(fileName).exists()) {
				try (InputStream in = openFileInput(fileName)) {
					map = AudioCacheMap.read(in);
				}
			} else if (map == null) {
				map = new AudioCacheMap(null);
			}
			// An IllegalArgumentException thrown while updating or writing is caught below and
			// reported as ERROR, like a failed read or write.
			map.setInCache(key, true);
			map.updateStatus(key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.write(out);
			}
			// Reached only after the write has finished; an exception from reading, updating or
			// writing skips it and leaves ERROR.
			result = "SAVED";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		Intent resultIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied back, so the receiver can tell which download this
		// result belongs to.
		resultIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
