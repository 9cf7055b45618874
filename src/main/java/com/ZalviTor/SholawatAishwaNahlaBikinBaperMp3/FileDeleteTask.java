/*
 * Runs File.delete on each path in doInBackground and combines the results with AND, so a single
 * failure makes the whole report false. With no paths at all, the report is true.
 */
package com.ZalviTor.SholawatAishwaNahlaBikinBaperMp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the calling thread and reports on the main thread whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void deleteCompleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// The callback is called without a null check, so it must be supplied.
		callback.deleteCompleted(success);
	}
}
