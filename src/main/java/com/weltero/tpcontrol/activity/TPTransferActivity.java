/*
 * Shows the progress-bar layout when created and, when a started activity returns, logs the
 * request and result codes before handing them on to the default Activity handling.
 */
package com.weltero.tpcontrol.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weltero.tpcontrol.R;

public class TPTransferActivity extends Activity {
	private static final String TAG = TPTransferActivity.class.getSimpleName();
	public static final int ACTIVITY_REQUEST = 1;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.progress_bar );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Only the two codes are logged; the returned Intent is not read here.
		Log.i( TAG, "void onActivityResult(" + requestCode + ", " + resultCode + ", Intent)" );
		super.onActivityResult( requestCode, resultCode, data );
	}
}
