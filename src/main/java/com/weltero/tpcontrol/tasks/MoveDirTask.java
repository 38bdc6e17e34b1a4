package com.weltero.tpcontrol.tasks;

import com.weltero.tpcontrol.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files directly inside sourceDir into targetDir and skips "*.ser". The source files
 * are left in place.
 */
public final class MoveDirTask extends ProgressiveTask<Void> {

	private final File sourceDir;
	private final File targetDir;

	public MoveDirTask(File sourceDir, File targetDir) {
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
	}

	@Override
	protected Void doInBackground(Void... params) {
		move();
		return null;
	}

	public void move() {
		// A missing or non-directory source ends silently, with no failure and no progress.
		if (sourceDir == null || !sourceDir.isDirectory()) {
			return;
		}

		Logger.i("sourceDir=%s", sourceDir);

		// mkdirs() also returns false when targetDir already exists, so an existing target counts
		// as a failure.
		if (!targetDir.mkdirs()) {
			Logger.i("sourceDir=%s can't create", sourceDir);
			fireOnFailed(new Exception("Can't create new tp4 dir"), "Can't create new tp4 dir");
			return;
		}

		File[] files = sourceDir.listFiles();
		// listFiles() returns null on an I/O error. The move then stops without reporting.
		if (files == null) {
			return;
		}

		int fileNumber = 0;
		final int countFiles = files.length;
		// One 1 KB buffer is reused for every file.
		byte[] buf = new byte[1024];
		for (File file : files) {
			fileNumber++;

			String fileName = file.getName();
			Logger.i("file_moveRecursive fileName=%s %s/%s", fileName, fileNumber, countFiles);

			// Skip *.ser
			if (fileName.endsWith(".ser")) {
				// Skipped files still advance the progress so it reaches 100. For example, file 3
				// of 8 reports round(37.5) = 38.
				publishProgress(new ProgressChunk(Math.round(fileNumber * 100f / countFiles),
												  fileName));
				continue;
			}

			File newName = new File(targetDir, fileName);

			Logger.i("file name=%s", newName);

			InputStream in;
			try {
				in = new FileInputStream(file.getPath());
			} catch (FileNotFoundException e) {
				Logger.i(e.toString());
				fireOnFailed(e, "Can't create input stream for " + fileName);
				return;
			}

			OutputStream out;
			try {
				out = new BufferedOutputStream(new FileOutputStream(newName));
			} catch (FileNotFoundException e) {
				Logger.i(e.toString());
				fireOnFailed(e, "Can't create output stream for " + fileName);
				return;
			}

			boolean result = true;
			try {
				// Transfer bytes from in to out
				int len;
				// read() returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				Logger.i(e.toString());
				fireOnFailed(e, "Can't copy file " + fileName);
				return;
			}
			try {
				in.close();
			} catch (IOException e) {
				Logger.i(e.toString());
			}
			// flush
			try {
				out.flush();
			} catch (IOException e) {
				Logger.i(e.toString());
				fireOnFailed(e, "Can't flush output stream for " + fileName);
				// A failed flush still goes on to close the stream, then stops before the next
				// file.
				result = false;
			}
			// close streams
			try {
				out.close();
			} catch (IOException e) {
				Logger.i(e.toString());
				fireOnFailed(e, "Can't close output stream for " + fileName);
				result = false;
			}
			// Progress is published only for a file that was flushed and closed without error.
			if (result) {
				publishProgress(new ProgressChunk(Math.round(fileNumber * 100f / countFiles),
												  fileName));
			} else {
				return;
			}
		}
	}

}
