/*
 * Downloads a TP4 file sized for the device screen and turns it into the app's project data in the
 * background. The display is reduced to one of three fixed resolutions that are written into the
 * request URL. On HTTP 200 the body is streamed to TP4Parser, then XMLParser prepares the parsed
 * files. The callback is told start, status and finish, or rollback with the factory's load state
 * on a non-200 reply or any exception.
 */
package com.weltero.tpcontrol.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.parser.StreamFactory;
import com.weltero.tpcontrol.parser.TP4Parser;
import com.weltero.tpcontrol.xml.XMLParser;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * DownloadDemoTP4Task
 * 
 * 
 * 
 */
public class DownloadDemoTP4Task extends AsyncTask<Object, Object, Object> {

	/**
	 * TAG
	 */
	private static final String TAG = DownloadDemoTP4Task.class.getSimpleName();

	
	@Override
	protected Object doInBackground(Object... params) {
		// params must hold the context, the callback and the stream factory, in that order; a
		// wrong type fails the cast before the try block, so no rollback is sent.
		Context context = (Context)params[0];
		StartUPActivity.DefaultTP4CallBackImpl callback = (StartUPActivity.DefaultTP4CallBackImpl)params[1];
		StreamFactory factory = (StreamFactory)params[2];
		Long size = Long.valueOf(-1);
		DefaultHttpClient client = null;
		
		try{			
			callback.start();			
			callback.status("Receiving File");	
			
			
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);		
			Display d = windowManager.getDefaultDisplay();
			int dh = d.getHeight();
			int dw = d.getWidth();			
			
			// Swaps the values so dw is always the short side and dh the long side, whatever the
			// orientation.
			if(dw > dh){
				int temp = dh;
				dh = dw;
				dw = temp;
			}
				
	        Log.i(TAG, "Resolution: " + dw + "x"+ dh);
	        
	        // Maps the screen to a supported size: a short side under 480 gives 320x480, 600x1024
	        // stays as it is, and any other gives 480x800; for example 720x1280 becomes 480x800.
	        if(dw < 480){
	        	dw = 320;
	        	dh = 480;
	        }else if((dw == 600 && dh == 1024) || (dw == 1024 && dh == 600)){
	        	dw = 600;
	        	dh = 1024;
	        }else if(dw >= 480){
	        	dw = 480;
	        	dh = 800;
	        }
	        
			String uri = context.getResources().getString(R.string.default_tp4_url);
			uri = uri.replace("res=WxH", "res="+dw+"x"+dh);
			
	        Log.i(TAG, "URI: " + uri);
			
			
			HttpGet request = new HttpGet(uri);	
			client = new DefaultHttpClient();
			HttpResponse response = client.execute(request);
			
			if(response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK){
				// The content length is -1 when the server sends none; it is handed to the parser
				// as an int.
				size = response.getEntity().getContentLength();			
				InputStream in = response.getEntity().getContent();
				
				//Parse TP4 file
				try{
					TP4Parser.parse(in, factory, callback, size.intValue());
				}finally{
					in.close();
				}
				callback.status("Preparing file for first time use");
				XMLParser.parse(factory, callback);
				
				
				//Finish
				callback.finish();				
			}else {
				Log.e(TAG, "HttpResponse: " + response.getStatusLine().getStatusCode());
				callback.rollback(factory.getLoadState());
			}
					
		}catch(Exception ex){
			Log.i(TAG, Log.getStackTraceString(ex));	
					
			callback.rollback(factory.getLoadState());
		}finally{
			// The client's connection manager is shut down on every path, after success or
			// failure.
			if(client != null){
				client.getConnectionManager().shutdown();
			}
		}		
	
		return null;
	}
}
