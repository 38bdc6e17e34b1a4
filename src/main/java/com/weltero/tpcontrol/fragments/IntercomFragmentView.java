/*
 * Overlays an intercom indicator image on the player screen. setIntercomMode records the mode, and
 * setWillShow and setParams set the visibility and position. All of them lead to updateVisability,
 * which does nothing until setResourceManager supplies a manager. It hides the view unless showing
 * is wanted and a mode is known, loads the project's image (or the bundled drawable as a fallback)
 * and places it. Placement is recomputed only while xScreen is -1, and several methods reset it to
 * -1 to mark the position stale. Tapping the image hides it.
 */
package com.weltero.tpcontrol.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.intercom.Config;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;

public class IntercomFragmentView extends Fragment
{
	private View rootLayout;
	private ImageView imageView;
	private ResourceManager resourceManager;
	
	/**
	 * -1 means no mode has been received yet, and updateVisability keeps the view hidden while it
	 * stays so.
	 */
	private int mode = -1;
	private boolean willShow = false;
	/**
	 * Requested position; a negative x selects the top-right corner instead.
	 */
	private int x = -1;
	private int y = -1;
	/**
	 * -1 marks the applied position as stale so the next visible update recomputes it; otherwise
	 * the current placement is kept.
	 */
	private int xScreen = -1;
	private int yScreen = -1;
	/**
	 * Width of the last shown bitmap, needed to right-align the default position.
	 */
	private int imageWidth = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Forces placement to be recomputed when the fragment resumes.
		xScreen = -1;
		updateVisability();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootLayout = inflater.inflate(R.layout.intercom_view, container, false);
		imageView = (ImageView)rootLayout.findViewById(R.id.intercom_image);
		View.OnClickListener l = new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				closeView();
			}
		};
		imageView.setOnClickListener(l);
		// Starts hidden; only updateVisability makes it visible.
		rootLayout.setVisibility(View.GONE);
		return rootLayout;
	}

	/**
	 * A new manager starts hidden at the default corner; the current mode is kept.
	 */
	public void setResourceManager(ResourceManager resourceManager)
	{
		xScreen = -1;
		y = -1;
		x = -1;
		willShow = false;
		this.resourceManager = resourceManager;
	}

	private void closeView()
	{
		willShow = false;
		if (rootLayout != null)
			rootLayout.setVisibility(View.GONE);
	}
	
	/**
	 * Looks up a fixed image name per mode in the resource manager; returns null for an unknown
	 * mode or when the manager has no such image.
	 */
	private Bitmap getImageFromTP4(int mode)
	{
		String image = null;
		Bitmap bitmap = null;
		switch (mode)
		{
			case Config.MODE_LISTEN: image = "tpc_intercom_rx";break;
			case Config.MODE_TALK: image = "tpc_intercom_tx";break;
			case Config.MODE_BOTH: image = "tpc_intercom_tx_rx";break;
		}
		if (image != null)
		{
			bitmap = resourceManager.getImage(image);
		}
		return bitmap;
	}
	
	/**
	 * img is only tested for zero and used as the bundled fallback; the project image is chosen
	 * from the current mode. A change in width invalidates the position because the default corner
	 * depends on it.
	 */
	private void setImage(int img)
	{
		Bitmap image = null;
		if (img != 0)
		{
			image = getImageFromTP4(mode);
			if (image == null)
				image = BitmapFactory.decodeResource(Application.getContext().getResources(), img);
			if (image != null)
			{
				if (image.getWidth() != imageWidth)
					xScreen = -1;
				imageWidth = image.getWidth();
				imageView.setImageBitmap(image);
			}
		}
	}
	
	private int getResIDByMode(int newMode)
	{
		int res = 0;
		switch (newMode)
		{
			case Config.MODE_LISTEN: res = R.drawable.tpc_intercom_rx;break;
			case Config.MODE_TALK: res = R.drawable.tpc_intercom_tx;break;
			case Config.MODE_BOTH: res = R.drawable.tpc_intercom_tx_rx;break;
		}
		return res;
	}

	/**
	 * Only records the mode, including unknown ones. It returns the drawable id when the mode
	 * changed to a known value and 0 otherwise, and it does not refresh the view itself.
	 */
	public int setIntercomMode(int newMode)
	{
		int img = 0;
		if (mode != newMode)
		{
			switch (newMode)
			{
				case Config.MODE_LISTEN: img = R.drawable.tpc_intercom_rx;break;
				case Config.MODE_TALK: img = R.drawable.tpc_intercom_tx;break;
				case Config.MODE_BOTH: img = R.drawable.tpc_intercom_tx_rx;break;
			}
			mode = newMode;
		}
		return img;
	}
	
	public void setWillShow(boolean needShow)
	{
		willShow = needShow;
		updateVisability();
	}
	
	/**
	 * Mode 1 shows, 2 hides and 3 moves; other values change nothing. Negative coordinates
	 * become -1, meaning the default corner. An unchanged position or a hidden view skips the
	 * update, but new coordinates are still stored.
	 */
	public void setParams(int mode, int x, int y) 
	{
		// Here mode is the parameter, which shadows the field; it is later reused as a flag where
		// 0 means skip the update.
		switch (mode)
		{
			case 1: willShow = true;break;
			case 2: willShow = false;break;
			case 3:
			{
				if (x < 0)
					x = -1;
				if (y < 0)
					y = -1;
				
				if ((this.x == x) && (this.y == y))
					mode = 0;
				else
				{
					xScreen = -1;
					this.x = x;
					this.y = y;
					// When the view is not shown, the coordinates are still stored, and because
					// xScreen is already -1 they are applied on the next visible update.
					if (!rootLayout.isShown())
						mode = 0;
				}
			}
		}
		// Example: calling setParams(3, 10, 20) twice repositions on the first call; the second
		// finds the same values and does nothing.
		if (mode != 0)
			updateVisability();
	}
	
	public void setLayoutParamsScale(FrameLayout.LayoutParams layoutParams, float scaleFactorX, float scaleFactorY) 
	{
		if (rootLayout != null)
		{
			// New layout parameters or scaling invalidate the position.
			xScreen = -1;
			rootLayout.setLayoutParams(layoutParams);
            rootLayout.setScaleX(scaleFactorX);
            rootLayout.setScaleY(scaleFactorY);
		}
	}
	
	private void updateVisability() 
	{
		if (resourceManager != null)
		{
			// Hidden when showing is not wanted, or when it is wanted but no mode is known yet.
			boolean haveToHide = !willShow;
			int res = getResIDByMode(mode);
			
			if (willShow)
			{
				if (mode == -1)
					haveToHide = true;
				else
					setImage(res);
			}
			// Positions only when the view is shown and the position is stale; if there is no
			// player yet, xScreen stays -1 and the next update retries.
			if (!haveToHide && (xScreen == -1))
			{
				TasksFragment fragment = Application.getTasksFragment();
				Tp4Player player = fragment.getTp4Player();
				if (player != null)
				{
					if (x < 0)
					{
						// With a 1280-pixel-wide project and a 64-pixel image, the indicator sits
						// at x 1216, y 0.
						xScreen = player.tp4Project.screenWidth - imageWidth;
						yScreen = 0;
					}
					else
					{
						xScreen = x;
						yScreen = y;
					}
					imageView.setX(xScreen);
					imageView.setY(yScreen);
				}
			}
			rootLayout.setVisibility(haveToHide ? View.GONE : View.VISIBLE);
		}
	}
}
