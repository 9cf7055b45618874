package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm. It copies the track (an asset
 * under AUDIO_FOLDER, or a remote file) into the shared Ringtones, Notifications or Alarms folder,
 * registers the copy with MediaStore and sets it as the default for RINGTONE_TYPE (a
 * RingtoneManager TYPE_ value: 1, 2 or 4). The outcome is a local broadcast: RINGTONE_SET, or ERROR
 * with a message in the extra ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
		if (item == null || item.url == null || directory == null) {
			broadcastError(getString(R.string.error_invalid_parameters));
			return;
		}
		try {
			String name = Uri.parse(item.url).getLastPathSegment();
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			if (item.isAsset()) {
				// The same path rule as the screens: folder "music" and url "a.mp3" give "music/a.mp3".
				String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
				copyAsset(path, file);
			} else {
				HttpDownloader.download(item.url, file, null, null, null);
			}
			Uri uri = register(file, item.title != null && item.title.length() > 0 ? item.title : name, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// RingtoneManager ignores a URI it cannot use without saying so.
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				broadcastError(getString(R.string.ringtone_not_set, uri));
				return;
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
		} catch (Exception e) {
			e.printStackTrace();
			broadcastError(e.toString());
		}
	}

	private void copyAsset(String path, File file) throws IOException {
		InputStream in = getAssets().open(path);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Adds the file to MediaStore, or updates the row it already has there, marked for the sound
	 * type, and returns its content URI.
	 */
	private Uri register(File file, String title, int type) throws IOException {
		String path = file.getAbsolutePath();
		String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: MediaStore.Audio.AudioColumns.IS_ALARM, true);
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					Uri uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
					resolver.update(uri, values, null, null);
					return uri;
				}
			} finally {
				cursor.close();
			}
		}
		Uri uri = resolver.insert(contentUri, values);
		if (uri == null) {
			throw new IOException("MediaStore did not take " + path);
		}
		return uri;
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(PREFIX + "ERROR");
		intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
