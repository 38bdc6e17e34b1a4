package com.weltero.tpcontrol.intercom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Shows the intercom mode icon at scaled panel coordinates. It stays hidden while no intercom mode
 * is running (-1).
 */
public class IntercomModeView extends ImageView {

	public boolean showView = false;
	private int mode = -1;
	private boolean willShow  = true;
	private int x = -1;
	private int y = -1;

	private ArrayList<WeakReference<Bitmap>> images = new ArrayList<WeakReference<Bitmap>>();
	private int bitmapWidth = 0;

	public IntercomModeView(Context context) {
		super(context);
	}
	
	private void setImage(int resid) {
		if (resid != 0) {
			try {
				// A project image from the TP4 directory wins over the built-in drawable. resid
				// only gates the load and serves as the fallback.
				Bitmap bm = getImageFromTP4(mode);
				
				if (bm == null) {
					
					bm = BitmapFactory.decodeResource(AppContext.getInstance().getContext().getResources(), resid);
				}
				
				if (bm != null) {
					setImageBitmap(bm);
					
					// Updated only when a bitmap was decoded, so a failed load keeps the previous
					// width.
					bitmapWidth = bm.getWidth();
				}
			} catch (Exception e) {
				Logger.d(e.toString());
			}
			
		} 
	}
	
	/**
	 * Get image from TP4 resources.
	 * Result is cached and returned from there on later calls.
	 * 
	 * @param mode intercom mode (0 - RX, 1 - TX, 2 - TX + RX)
	 * 
	 * @return null if image is not found or error occur.
	 */
	private Bitmap getImageFromTP4(int mode) {
		Bitmap bm = null;
		String resName = null;

		switch (mode) {
		case 0: resName = "tpc_intercom_rx"; break;
		case 1: resName = "tpc_intercom_tx"; break;
		case 2: resName = "tpc_intercom_tx_rx"; break;
		}
		if ((mode >= 0) && (mode <= 2)) {
			try {
				// Check if image is in cache
				if (images.size() > mode) {
					WeakReference<Bitmap> ref = images.get(mode);
					if (ref != null) {
						bm = ref.get();
						if (bm != null) {
							return bm;
						}
					}
				}
				
			} catch (Exception ex) {
				Logger.d(ex.toString());
			}
		}

		
		if (resName == null) {
			return null;
		}
		
		try {
			// The .jpg file is tried before the .png file.
			File f = new File(AppContext.getInstance().getProjectDir(), resName.concat(".jpg"));
			if (!f.exists()) {
				f = new File(AppContext.getInstance().getProjectDir(), resName.concat(".png"));
				if (!f.exists()) {
					return null;
				}
			}
			
			bm = ResourceManager.getInstance().getBitmap(f);
			
			// An existing slot is replaced. Otherwise add() inserts at index mode, so the list must
			// already hold mode entries, else the exception is logged and the bitmap is still
			// returned, uncached.
			if (images.size() > mode) {
				images.set(mode, new WeakReference<Bitmap>(bm));
			} else {
				images.add(mode, new WeakReference<Bitmap>(bm));
			}
			return bm;
		} catch (Exception ex) {
			Logger.d(ex.toString());
			return bm;
		}
	}
	
	/**
	 * Returns a drawable id only when the mode changes. It returns 0 when the mode is unchanged or
	 * outside 0..2, so setImage then leaves the current image in place. this.mode is stored even
	 * for unknown values.
	 */
	public int setMode(int mode) {
		int resourceID = 0;
		
		if (this.mode != mode) {
			switch (mode) {
				case 0:	// RX only received
					resourceID = R.drawable.tpc_intercom_rx;
					break;
				case 1: // TX only wanted
					resourceID = R.drawable.tpc_intercom_tx;
					break;
				case 2: // TX + RX
					resourceID = R.drawable.tpc_intercom_tx_rx;
					break;
			}
			this.mode = mode;
		}
		return resourceID;
	}
	
	
	/**
	 * tpc 1 shows, 2 hides and 3 sets coordinates. Any other nonzero code just refreshes, and 0
	 * does nothing. The result is always 0.
	 */
	public int setParams(int tpc, int x, int y) {
		boolean upd = false;
		
		switch (tpc) {
			case 1:	//View: 1 - show, 2 - hide
			case 2:
				willShow = (tpc == 1);
				upd = true;
				break;
			case 3:	// Coordinates
				// Negative coordinates collapse to -1, so -5 and -1 count as the same position.
				if (x < 0) { x = -1; }
				if (y < 0) { y = -1; }
				
				if ((this.x != x) || (this.y != y)) {
					this.x = x;
					this.y = y;
					// A move redraws only a view that is currently on screen.
					upd = isShown();
				}
				break;
			default:
				upd = (tpc != 0);
				break;
		}
		
		if (upd) {
			showOrHide();
		}
		return 0;
	}
	
	public void showOrHide() {
		boolean _hide = false;
		final int m = Intercom.getRunningMode();
		// Called only when the view will be shown, so the tracked mode matches the displayed icon.
		final int img = willShow ? setMode(m) : 0;
		final int xx, yy;
		
		if (willShow) {
			if (m == -1) {
				_hide = true;
			} else {
				// Coordinates are taken now, so the posted runnable uses the values from this
				// call.
				xx = getXX();
				yy = getYY();
				
				Application.getHandler().post(new Runnable() {
	
					public void run() {
						setImage(img);
						
						final AppContext app = AppContext.getInstance();
	
						if (app != null) {
							Logger.v("Showing Intercom");
							app.getControlListener().showSystemView(IntercomModeView.this, xx, yy);
						}
					}
				});
			}

		} else if (getParent() != null) {
			if (isShown()) {
				_hide = true;
			}
		}
		
		if (_hide) {
			Application.getHandler().post(new Runnable() {
	
				public void run() {
					setVisibility(INVISIBLE);
					Logger.v("Hiding Intercom");
				}
			});
		}
	}
	
	/**
	 * The scale factor falls back to 1.0 if it can't be read. For example, x=100 with coefficient
	 * 1.5 gives 150, and x=-1 with 1.5 truncates to -1.
	 */
	private int getXX() {
		float x = 1.0F;
		try {
			x = AppContext.getInstance().getScaleToFitCoefficientX();
		} catch (Exception ex) {}
		return (int) (this.x * x);
	}

	private int getYY() {
		float y = 1.0F;
		try {
			y = AppContext.getInstance().getScaleToFitCoefficientY();
		} catch (Exception ex) {}
		return (int) (this.y * y);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// hide on touch
		setVisibility(INVISIBLE);
		// Consumes every touch so it does not reach views underneath.
		return true;
	}

	public int getBitmapWidth() {
		return bitmapWidth;
	}
	
}
