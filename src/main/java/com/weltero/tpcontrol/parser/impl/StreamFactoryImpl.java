/*
 * Places extracted project files and two small metadata files in a directory and opens streams
 * relative to it. splitTmpDir redirects everything into an app-private temporary directory and
 * remembers the original one. mergeTmpDir then replaces the original with the temporary directory,
 * while rollbackTmpDir only switches back. previousDir holds only the most recent split, so each
 * split is followed by one merge or one rollback.
 */
package com.weltero.tpcontrol.parser.impl;

import android.content.Context;

import com.weltero.tpcontrol.parser.CallBack;
import com.weltero.tpcontrol.parser.StreamFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamFactoryImpl implements StreamFactory {

	private File currentDir;
	private File previousDir;
	private Context ctx;
	private static final String PROJECT_STATE_FILENAME = "prj.state";
	private static final String PROJECT_CONVERSION_VERSION_FILENAME = "prj.cver";
	
	public StreamFactoryImpl(Context ctx, File currentDir) {
		this.ctx = ctx;
		this.currentDir = currentDir;
	}
	
	@Override
	public OutputStream createOutputStream(final String file) throws IOException {
		if(!currentDir.exists())
			currentDir.mkdir();
		
		File f = new File(currentDir, file);
		// Rejects names that resolve outside the directory, such as "../x", by comparing canonical
		// paths.
		if(!isInsideDir(currentDir, f))
			throw new IOException("Invalid file name: " + file);
		f.createNewFile();
		return  new FileOutputStream(f);
	}

	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator keeps a sibling such as /a/proj2 from passing as inside /a/proj.
		if(!base.endsWith(File.separator))
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	@Override
	public InputStream createInputStream(String file) throws FileNotFoundException {
		return new FileInputStream(new File(currentDir, file));
	}

	@Override
	public InputStream openRawResource(final Integer resourceId){
		return ctx.getResources().openRawResource(resourceId);
	}
	
	/**
	 * Deletes the directory's direct entries; a subdirectory is removed only if it is already
	 * empty.
	 */
	public void clearDir(File dir){
		for (File f : dir.listFiles())
			f.delete();
	}

	@Override
	public int getLoadState() {
		int state = CallBack.LOAD_STATE_NONE;
		// The state is a single byte: a missing file or a read error gives LOAD_STATE_NONE, and an
		// empty file gives -1.
		if(new File(currentDir, PROJECT_STATE_FILENAME).exists()){
			try (InputStream is = createInputStream(PROJECT_STATE_FILENAME)) {
				state = is.read();
			} catch (Exception e) {}
		}
		return state;
	}

	@Override
	public void setLoadState(int loadState) throws IOException {
		OutputStream os = createOutputStream(PROJECT_STATE_FILENAME);
		// Only the low eight bits of loadState are stored.
		os.write(loadState);
		os.close();
	}
	
	

	@Override
	public int getConvertVersion() {
		int version = 0;
		if(new File(currentDir, PROJECT_CONVERSION_VERSION_FILENAME).exists()){
			try (DataInputStream is = new DataInputStream(createInputStream(PROJECT_CONVERSION_VERSION_FILENAME))) {
				// Four bytes, big-endian; a missing or short file gives 0.
				version = is.readInt();
			} catch (Exception e) {}
		}
		return version;
	}

	@Override
	public void setConvertVersion(int convertVersion) throws IOException {
		DataOutputStream os = new DataOutputStream(createOutputStream(PROJECT_CONVERSION_VERSION_FILENAME));
		os.writeInt(convertVersion);
		os.close();
	}
	
	@Override
	public void splitTmpDir(){
		previousDir = currentDir;
		// getDir creates the directory if it is absent, and leftover files from an earlier run are
		// cleared.
		currentDir = ctx.getDir("tmp_proj", Context.MODE_PRIVATE);
		if(currentDir.exists())
			clearDir(currentDir);
	}

	@Override
	public void mergeTmpDir() {
		// Removes the old contents, then moves the temporary directory into the original path so
		// later reads use the original location.
		if(previousDir.exists()){
			clearDir(previousDir);
			previousDir.delete();
		}
		currentDir.renameTo(previousDir);
		currentDir = previousDir;
	}
	
	@Override
	public void rollbackTmpDir() {
		// The temporary directory's files stay until the next splitTmpDir clears them.
		currentDir = previousDir;
	}
	

}
