/*
 * Runs on the IntentService worker thread, one intent at a time. It checks the extras and derives
 * a file name, title and MIME type from the track URL. It then writes a copy into shared storage
 * and points the chosen system default at it. On Android 10 and later, the MediaStore row is
 * inserted first as pending, the bytes are streamed into it, and the flag is cleared. Earlier
 * versions write the file directly, then insert or update its MediaStore row by path. Every
 * outcome ends in one local broadcast.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
		// 0, the default when the extra is missing, matches no folder and leads to the
		// invalid-parameters error.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
		if (item == null || item.url == null || directory == null) {
			broadcastError(getString(R.string.error_invalid_parameters));
			return;
		}
		try {
			// The file name is the url's last path segment; "music/a.mp3" gives "a.mp3".
			String name = Uri.parse(item.url).getLastPathSegment();
			String title = item.title != null && item.title.length() > 0 ? item.title : name;
			// "a.MP3" gives "mp3"; with no dot, lastIndexOf gives -1 and the whole name becomes
			// the extension, and an unknown extension falls back to audio/mpeg below.
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// type was already checked against the three folders, so the last branch is the alarm
			// flag.
			values.put(type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
					: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
					: MediaStore.Audio.AudioColumns.IS_ALARM, true);
			ContentResolver resolver = getContentResolver();
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file (with a unique name) and we write into it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				// IS_PENDING 1 keeps the new item hidden from other apps until the copy ends and
				// the flag is cleared.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore did not take " + name);
				}
				// copy closes both streams, so the output is complete before IS_PENDING is
				// cleared.
				copy(openTrack(item, folder), resolver.openOutputStream(uri));
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// A folder that cannot be made shows up as an IOException from FileOutputStream.
				dir.mkdirs();
				// An existing file with the same name is overwritten.
				File file = new File(dir, name);
				copy(openTrack(item, folder), new FileOutputStream(file));
				// The stored path is also the key that register looks up.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = register(file.getAbsolutePath(), values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			// RingtoneManager ignores a URI it cannot use without saying so.
			if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
				// The URI fills the message's format argument.
				broadcastError(getString(R.string.ringtone_not_set, uri));
				return;
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
		} catch (Exception e) {
			// Any failure, from I/O, MediaStore or the settings call, becomes an ERROR broadcast
			// carrying the exception text.
			e.printStackTrace();
			broadcastError(e.toString());
		}
	}

	/** The track: an asset under the folder (the screens' path rule), or a remote file. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "music" and url "a.mp3" give "music/a.mp3".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
		int status = connection.getResponseCode();
		// Any 2xx status is accepted; on failure the connection is closed here, and on success it
		// stays open while copy reads the stream.
		if (status < 200 || status > 299) {
			connection.disconnect();
			throw new IOException("HTTP " + status + ": " + item.url);
		}
		return connection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until end of stream.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed even when a read or write fails.
			out.close();
			in.close();
		}
	}

	/** Before Android 10: adds the file to MediaStore, or updates the row it already has there. */
	private Uri register(String path, ContentValues values) throws IOException {
		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Looks up an existing row by absolute path, so setting the same file again reuses its id
		// instead of adding a second row.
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
		// The extra key is not built from PREFIX, so receivers must use this exact string.
		intent.putExtra("com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
