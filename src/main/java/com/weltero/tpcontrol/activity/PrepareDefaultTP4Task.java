/*
 * Builds the project data from the TP4 file bundled as a raw resource. The file is parsed by
 * TP4Parser into the factory, then XMLParser prepares it. The callback gets finish on success, or
 * rollback with the factory's load state on any exception.
 */
package com.weltero.tpcontrol.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.parser.StreamFactory;
import com.weltero.tpcontrol.parser.TP4Parser;
import com.weltero.tpcontrol.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;

/**
 * PrepareDefaultTP4Task
 * 
 *
 */
public class PrepareDefaultTP4Task extends AsyncTask<Object, Object, Object> {

	/**
	 * TAG
	 */
	private static final String TAG = PrepareDefaultTP4Task.class.getSimpleName();

	
	@Override
	protected Object doInBackground(Object... params) {
		Context context = (Context)params[0];
		StartUPActivity.DefaultTP4CallBackImpl callback = (StartUPActivity.DefaultTP4CallBackImpl)params[1];
		StreamFactory factory = (StreamFactory)params[2];
		// size stays -1 because the resource length is never read; that value is passed to the
		// parser.
		Long size = Long.valueOf(-1);
		InputStream in = null;
		
		try{			
			callback.start();			
			callback.status("Receiving File");
			
			in = context.getResources().openRawResource(R.raw.default_tpc);
		
			//Parse TP4 file
			TP4Parser.parse(in, factory, callback, size.intValue());
			callback.status("Preparing file for first time use");
			XMLParser.parse(factory, callback);
					
			
			callback.finish();	
			in.close();
		}catch(Exception ex){
			Log.i(TAG, Log.getStackTraceString(ex));	
					
			callback.rollback(factory.getLoadState());
		}finally{
			// The stream is closed here as well, so it is released when parsing throws before the
			// close in the try block.
			if(in != null){
				try{
					in.close();
				}catch(IOException e){
					Log.i(TAG, Log.getStackTraceString(e));
				}
			}
		}		
	
		return null;
	}
}
