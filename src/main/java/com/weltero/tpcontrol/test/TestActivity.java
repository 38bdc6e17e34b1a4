/*
 * Test activity that shows a single "Test page..." text view and logs each lifecycle step,
 * including construction. When it starts, it switches the requested orientation to
 * SCREEN_ORIENTATION_USER, so the screen follows the user's rotation setting.
 */
package com.weltero.tpcontrol.test;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class TestActivity extends Activity {

	
	/**
	 * A fixed tag rather than the class name, so these log lines appear under "MyActivity".
	 */
	private static final String TAG = "MyActivity";

	public TestActivity() {
		Log.w(TAG, "public TestActivity()");
	  }
	
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    Log.w(TAG, "protected void onCreate(...)");
	    super.onCreate(savedInstanceState);
	    TextView textView = new TextView(this);
	    textView.setText("Test page...");
	    setContentView(textView);
	  }

	  @Override
	  protected void onStart() {
	    Log.i(TAG, "protected void onStart()");           
	    super.onStart();
	    
	    // Requests user orientation only when another one is currently requested, which avoids a
	    // redundant request on every start.
	    int old = this.getRequestedOrientation();
	    if(old != ActivityInfo.SCREEN_ORIENTATION_USER)
	    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	    
	  }
	  @Override
	  protected void onResume() {
	    Log.i(TAG, "protected void onResume()");     
	    super.onResume();
	  }
	
	  @Override
	  protected void onPause() {
	    Log.i(TAG, "protected void onPause()");     
	    super.onPause();
	  }
	
	  @Override
	  protected void onStop() {
	    Log.i(TAG, "protected void onStop()");  
	    super.onStop();
	  }
	  
	  @Override
	  protected void onDestroy() {
	    Log.i(TAG, "protected void onDestroy()");     
	    super.onDestroy();
	  }
}
