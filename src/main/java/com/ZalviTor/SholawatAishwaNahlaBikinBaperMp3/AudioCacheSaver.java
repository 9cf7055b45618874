/*
 * Saves an in-memory cache index to its file on a worker thread and reports the outcome by local
 * broadcast. onHandleIntent looks the map up by the FILENAME extra and writes it with
 * AudioCacheMap.write into a private file of the same name. It always broadcasts, so a listener
 * hears back even when no map is registered or the write fails.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that index file in
 * app-private storage and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// AudioCacheService creates the "audio_cache" channel before it starts this service.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(getString(R.string.status_saving_cache)).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
		// When getCacheMap returns null, nothing is written and the broadcast below carries ERROR.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.write(out);
				// Set only after write returns, so a write that throws partway still reports
				// ERROR.
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
