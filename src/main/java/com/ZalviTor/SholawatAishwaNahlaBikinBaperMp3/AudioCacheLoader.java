/*
 * Runs on the IntentService worker thread, one intent at a time, and answers each request by local
 * broadcast.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (extra FILENAME) from app-private storage, registers the map with
 * AudioCacheService.registerCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR. FILENAME and
 * MERGE_AND_DELETE are echoed back.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME");
		// ERROR is the default, so a missing or empty FILENAME, an IO failure and a bad entry all
		// report ERROR.
		String result = "ERROR";
		if (fileName != null && fileName.length() > 0) {
			if (!getFileStreamPath(fileName).exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				try (InputStream in = openFileInput(fileName)) {
					// A stored status name that Status.valueOf does not know throws
					// IllegalArgumentException, so a partly read file never reaches
					// registerCacheMap.
					AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(in));
					result = "LOADED";
				} catch (IOException | IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		// The result word is appended to the action; for example, a found and parsed file gives an
		// action ending in .broadcast.LOADED.
		Intent resultIntent = new Intent("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.FILENAME", fileName);
		// MERGE_AND_DELETE defaults to false when the request lacks it.
		resultIntent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
