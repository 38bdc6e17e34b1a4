/*
 * A short-lived activity that closes itself about half a second after creation, from a background
 * thread. If it was launched with the extra restartUPActivity set to true, it first starts
 * StartUPActivity. In both cases it sets StartUPActivity.showCLA to false before finishing.
 * onDestroy interrupts the thread in case it is still running.
 */
package com.weltero.tpcontrol.activity.dummy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.utils.Logger;

public class ClearDisableActivity extends Activity {
	private Thread background;
	
	private boolean restartUPActivity = false;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle bun = getIntent().getExtras();
        if(bun!=null){
        	// Stays false when the intent has no extras or no such key.
        	restartUPActivity = bun.getBoolean("restartUPActivity", false);
        }
		
		//wait for showing CLA and than close this Activity
		background = new Thread(new Runnable() { 
			   public void run() { 
			   try { 
				   
				   // An interrupt during this sleep throws InterruptedException, which is caught
				   // below, so neither the restart nor finish() happens.
				   Thread.sleep(500); 
				   
				   if(!StartUPActivity.showCLA){
				   }
				   
				   if (restartUPActivity){
					   startActivity(new Intent(ClearDisableActivity.this, StartUPActivity.class));
					   Logger.d("+++ClearDisableActivity.onCreate().new Thread() start StartUPActivity+++");
				   }

				   
				   StartUPActivity.showCLA = false;
				   // close this activity
				   ClearDisableActivity.this.finish();
				  
			       } catch (Exception e) { 
			    	   Logger.d(e.toString());
			       } 
			   } 
			});
			background.setPriority(3);   
			background.start(); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// See if the background task is still running, if so, kill it.
	    Thread moribund = background;
	    // The field is cleared before the interrupt, so a second onDestroy finds null and skips
	    // it.
	    background = null;
	    if(moribund!=null){
	    	moribund.interrupt();

	    }
	    
	}
	
}
