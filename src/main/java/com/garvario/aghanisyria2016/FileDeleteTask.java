/*
 * The constructor takes the callback; doInBackground does the file work off the UI thread, and
 * onPostExecute passes the outcome on.
 */
package com.garvario.aghanisyria2016;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file named by its first argument off the UI thread and reports to its
 * FileDeleteCallback on the UI thread. A file already gone counts as deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, String> {
	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Returns null when the file is gone, otherwise the error message.
	 */
	@Override
	protected String doInBackground(String... paths) {
		// A missing, null or empty path fails with a message and never touches the filesystem.
		if(paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
			return "No file to delete";
		}
		File file = new File(paths[0]);
		try {
			// A path that no longer exists short-circuits, so it is reported as deleted without
			// calling delete().
			if(!file.exists() || file.delete()) {
				return null;
			}
		}
		catch(SecurityException e) {
			// A SecurityException keeps its own text in the message; a plain false from delete()
			// gets the generic message below.
			return "Unable to delete " + paths[0] + ": " + e.getMessage();
		}
		return "Unable to delete " + paths[0];
	}

	@Override
	protected void onPostExecute(String errorMessage) {
		// A null result means success.
		if(errorMessage == null) {
			this.callback.onDeleted();
		}
		else {
			this.callback.onDeleteFailed(errorMessage);
		}
	}
}
