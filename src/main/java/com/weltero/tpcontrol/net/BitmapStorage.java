/*
 * Caches bitmaps in a map kept in insertion order and tracks an estimated byte total of width
 * times height times four per bitmap. Each put first compares the total with a limit fixed at
 * construction and, when it is over, evicts the oldest entries through clearBitmaps before the new
 * bitmap is counted and stored. The total changes only inside put and clearBitmaps, so removing
 * entries through other map methods leaves it unchanged.
 */
package com.weltero.tpcontrol.net;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import java.util.LinkedHashMap;

public class BitmapStorage extends LinkedHashMap<Object,Bitmap> {

	private static final long serialVersionUID = 1L;

	/**
	 * Estimated bytes held at four bytes per pixel; a 100 by 50 bitmap adds 20000.
	 */
	private long bitmapByKeySize = 0;
	private long bitmapByKeySizeLimit = 0;
	private long clearSize = 3 * 1024 * 1024;
	private long clearThreshold = 0;

	public BitmapStorage() {
		super();
		// Below API level 11 the limit is 10 MiB and eviction stops under 7 MiB; otherwise it is
		// 15 MiB and eviction stops under 12 MiB.
		if (Build.VERSION.SDK_INT < 11) {
			bitmapByKeySizeLimit = 10 * 1024 * 1024;
		} else {
			bitmapByKeySizeLimit = 15 * 1024 * 1024;
		}
		if (bitmapByKeySizeLimit > clearSize)
			clearThreshold = bitmapByKeySizeLimit - clearSize;
	}

	@Override
	public Bitmap put(Object key, Bitmap bitmap) {
		Log.d("### BitmapStorage", "put");
		Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
		Log.d("### size: ", String.valueOf(this.keySet().size()));
		// The check runs before the new bitmap is counted, so the total can exceed the limit by up
		// to one bitmap until the next put.
		checkBitmapSize();
		increaseBitmapSize(bitmap);
		// The new bitmap is counted before the map changes, and any bitmap it replaces is
		// subtracted after, so overwriting a key nets out to the size difference.
		Bitmap previous = super.put(key, bitmap);
		decreaseBitmapSize(previous);
		return previous;
	}

	@Override
	public Bitmap get(Object key) {
		Log.d("### BitmapStorage", "get");
		Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
		return super.get(key);
	}

	private void increaseBitmapSize(Bitmap b) {
		if (b != null)
			bitmapByKeySize += (long) (b.getHeight() * b.getWidth() * 4);
	}

	private void decreaseBitmapSize(Bitmap b) {
		Log.d("###", "decreaseBitmapSize");
		if (b != null) {
			Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
			bitmapByKeySize -= (long) (b.getHeight() * b.getWidth() * 4);
			Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
		} else {
			Log.d("###", "b IS NULL");
		}
	}

	private void checkBitmapSize() {
		if (bitmapByKeySize > bitmapByKeySizeLimit) {
			Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
			clearBitmaps();
		}
	}

	// Removes entries in insertion order until the total size drops below clearThreshold.
	public void clearBitmaps() {
		Log.d("### BitmapStorage", "clearBitmaps");
		Log.d("### size: ", String.valueOf(this.keySet().size()));
		this.keySet().iterator();
		// Keys are copied to an array so entries can be removed inside the loop without
		// invalidating an iterator over the live key set.
		Object[] elem = this.keySet().toArray();
		for (int i = 0; i < elem.length; i++) {
			Object k = elem[i];
			synchronized (this) {
				Log.d("###", k.toString());
				// super.get skips the logging override, and the size is subtracted before the
				// entry leaves the map.
				decreaseBitmapSize(super.get(k));
				this.remove(k);
			}
			Log.d("###", "###");
			// The test follows the removal, so even when the total is already under clearThreshold
			// the oldest entry is still removed.
			if (bitmapByKeySize < clearThreshold) {
				Log.d("###", "break");
				Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
				Log.d("### clearThreshold", String.valueOf(clearThreshold));
				break;
			}
		}
		Log.d("### bitmapByKeySize", String.valueOf(bitmapByKeySize));
	}

}
