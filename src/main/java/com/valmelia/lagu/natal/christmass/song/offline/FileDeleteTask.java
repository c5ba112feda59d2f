/*
 * Deletes one file on a worker thread and passes the result of File.delete to a callback that runs
 * on the main thread.
 */
package com.valmelia.lagu.natal.christmass.song.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its callback on the main
 * thread whether the file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. File.delete returns false both for a missing file and for a
		// failed delete.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onComplete(deleted);
	}
}
