/*
 * Deletes the contents of a directory on a background thread; start() executes the task with a
 * single null argument.
 */
package com.weltero.tpcontrol.tasks;

import android.os.AsyncTask;

import com.weltero.tpcontrol.utils.IOUtils;

import java.io.File;

public class DeleteDirTask extends AsyncTask<Void, Void, Void> {

	private final File targetDir;

	public DeleteDirTask(File targetDir) {
		this.targetDir = targetDir;
	}

	@Override
	protected Void doInBackground(Void... params) {
		IOUtils.deleteRecursive(targetDir, false);
		return null;
	}

	public void start() {
		this.execute((Void) null);
	}

}
