package com.lantavel.rickrossbestsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * one of them is gone.
 */
public class DeleteFilesTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onFinished(boolean success);
	}

	private final Callback callback;

	public DeleteFilesTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			if (!file.delete() && file.exists()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onFinished(success);
		}
	}
}
