package com.weltero.tpcontrol.activity.dummy;

import android.app.Activity;
import android.os.Bundle;

public class HomeTwo extends Activity {

    

	private Thread background;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//wait briefly and than close this Activity
		background = new Thread(new Runnable() { 
			   public void run() { 
			   try { 
				   
				   Thread.sleep(5); 
               
				   // close this activity
				   HomeTwo.this.finish();
				  
			       } catch (Exception e) { 
			    	   e.printStackTrace();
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
	    background = null;
	    moribund.interrupt();
	  
    }
    
}
