/*
 * Rebuilds a Tp4Project from the prj.ser file in a given directory by passing a buffered data
 * stream to Tp4ProjectMarshaller, reporting any failure through fireOnFailed and returning null.
 */
package com.weltero.tpcontrol.tasks;

import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.Tp4ProjectMarshaller;
import com.weltero.tpcontrol.utils.Logger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DeserializeTp4task extends ProgressiveTask<Tp4Project> {

	private final Tp4ProjectMarshaller tp4ProjectMarshaller = new Tp4ProjectMarshaller();
	private final File sourceFile;

	public DeserializeTp4task(File sourceDir) {
		// Only the directory is passed in; the file name is fixed, so a missing prj.ser fails when
		// the stream is opened.
		this.sourceFile = new File(sourceDir, "prj.ser");
	}

	@Override
	protected Tp4Project doInBackground(Void... params) {
		DataInputStream is;
		try {
			FileInputStream fileInputStream = new FileInputStream(sourceFile);
			// A 64 KiB buffer cuts the number of small reads the marshaller makes on the file.
			BufferedInputStream bis = new BufferedInputStream(fileInputStream, 65536);
			is = new DataInputStream(bis);
		} catch (IOException e) {
			Logger.w(e);
			fireOnFailed(e, "Failed to locate serialized project file");
			return null;
		}

		Tp4Project tp4Project;
		try {
			tp4Project = tp4ProjectMarshaller.unmarshall(is);
		} catch (Exception e) {
			Logger.w(e);
			fireOnFailed(e, "Failed to locate or deserialize project file");
			return null;
		} finally {
			// Runs after both success and failure, so the file handle is released even when
			// unmarshalling throws.
			try {
				is.close();
			} catch (IOException e) {
				Logger.w(e);
			}
		}

		return tp4Project;
	}
}
