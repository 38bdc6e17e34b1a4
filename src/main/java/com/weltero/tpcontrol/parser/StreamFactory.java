package com.weltero.tpcontrol.parser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamFactory {
	public OutputStream createOutputStream(String file) throws IOException;
	public InputStream createInputStream(String file) throws FileNotFoundException;
	public InputStream openRawResource(Integer resourcePath);
	public int getLoadState();
	public void setLoadState(int loadState) throws IOException;
	public int getConvertVersion();
	public void setConvertVersion(int convertVersion) throws IOException;
	
	/**
	 * Use only for prepare files to rollback operation
	 */
	public void splitTmpDir();
	/**
	 * Use only for prepare files to rollback operation
	 */
	public void mergeTmpDir();

	
	/**
	 * Use only for prepare files to rollback operation
	 */
	public void rollbackTmpDir();

}
