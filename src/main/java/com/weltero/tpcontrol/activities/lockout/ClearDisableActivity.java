/*
 * Shows no content: a background thread waits half a second, starts MainActivity when the launch
 * extras set restartUPActivity, clears MainActivity.showCLA and finishes the activity.
 */
package com.weltero.tpcontrol.activities.lockout;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltero.tpcontrol.activities.MainActivity;

public class ClearDisableActivity extends Activity
{
	private boolean restartUPActivity = false;
	private Thread background;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        	restartUPActivity = extras.getBoolean("restartUPActivity",false);
		background = new Thread(new Runnable() {
			public void run() {
				try 
				{
					Thread.sleep(500);
					if (restartUPActivity)
					{
						Intent intent = new Intent(ClearDisableActivity.this, MainActivity.class);
						startActivity(intent);
					}
					MainActivity.showCLA = false;
					finish();
				}
				catch (Exception e) {
				}
			}
		});
		background.setPriority(3);
		background.start();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// If the thread is interrupted during its sleep, the exception lands in the empty catch,
		// so it skips the relaunch, the showCLA reset and finish.
		Thread dummy = background; 
		background = null;
		if (dummy != null)
			dummy.interrupt();
	}
}
