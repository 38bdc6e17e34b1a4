/*
 * Loads, creates and caches bitmaps through one shared instance, which needs init to supply a
 * Context before any resource lookup. Bitmaps sit in three maps: decoded app resources by id,
 * decoded files by absolute path, and project resources by name, the last filled by background
 * downloads. On an out-of-memory error most methods empty all three maps and retry while the clear
 * found something cached, and createBitmap with a size tries up to five times. A named project
 * resource that is not cached is fetched by an AsyncTask over HTTP, falling back to one MJPEG
 * frame. A list of names in progress keeps one resource from being fetched twice at once.
 */
package com.weltero.tpcontrol.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.net.MjpegInputStream;
import com.weltero.tpcontrol.xml.prj.Project;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class manages loading and caching of bitmap resources.
 */
public class ResourceManager {

	/** TAG for the logger. */
	private static final String TAG = ResourceManager.class.getSimpleName();

	/** Singleton instance. */
	private static volatile ResourceManager instance = null;

	/**
	 * Set by init; getBitmap(Integer) reads resources and display density through it, so init must
	 * run before that call.
	 */
	private Context context;

	/** Bitmap by path. <Path name, Bitmap> */
	private final Map<String, Bitmap> bitmapByPath = new HashMap<String, Bitmap>();

	/** Bitmap by resource id. <Res id, Bitmap> */
	private final Map<Integer, Bitmap> bitmapById = new HashMap<Integer, Bitmap>();

	/**
	 * Project resource bitmaps keyed by resource name; the download task writes them on a
	 * background thread and getResourceByName reads them, each locking the map itself.
	 */
	private final Map<Object, Bitmap> bitmapByKey = new HashMap<Object, Bitmap>();

	/**
	 * Names of resources whose download is running; startDownloadResource adds a name and the task
	 * removes it when it ends, whether or not a bitmap was obtained.
	 */
	private List<String> startedDownloadsResource = new ArrayList<String>();

	/**
	 * Config for createBitmap(width, height); it starts at ARGB_4444, and init may raise it to
	 * ARGB_8888.
	 */
	private static Bitmap.Config defaultBitmapConfig = Bitmap.Config.ARGB_4444;

	protected ResourceManager() {
	}

	public void init(final Context context) {
		this.context = context;

		final WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		// The shorter display side is compared, so an 800x480 landscape screen counts as 480 and
		// gets ARGB_8888, while 320x480 keeps ARGB_4444.
		int wPortrait = d.getWidth();
		if (wPortrait > d.getHeight()) {
			wPortrait = d.getHeight();
		}
		if (wPortrait >= 480) {
			defaultBitmapConfig = Bitmap.Config.ARGB_8888;
		}
	}

	/**
	 * Double-checked locking: the volatile field makes an instance built inside the lock visible
	 * to threads that skip the lock.
	 */
	public static ResourceManager getInstance() {
		if (instance == null) {
			synchronized (ResourceManager.class) {
				if (instance == null) {
					instance = new ResourceManager();
				}
			}
		}

		return instance;
	}

	public Bitmap getBitmap(Integer id) {
		Bitmap bitmap = bitmapById.get(id);

		if (bitmap == null) {
			try {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						id);

				// The decoded bitmap is scaled by the inverse of the display density, so at
				// density 2.0 a 200x200 decode becomes 100x100; at density 1 it is kept as
				// decoded.
				final float densityScale = context.getResources()
						.getDisplayMetrics().density;

				if (densityScale != 1) {
					final float scale = 1 / densityScale;
					final int width = bitmap.getWidth();
					final int height = bitmap.getHeight();
					final Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
							matrix, true);
				}

				bitmapById.put(id, bitmap);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, Log.getStackTraceString(e));
				// On OOM every cache is emptied and, if anything was cached, the load is repeated,
				// so the retry decodes again instead of hitting the cache.
				if (clearForRetry()) {
					bitmap = getBitmap(id);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Keyed by absolute path, so two File objects for the same file share one bitmap; an
	 * IOException from opening or closing propagates and nothing is cached.
	 */
	public Bitmap getBitmap(File file) throws IOException {
		final String key = file.getAbsolutePath();
		Bitmap bitmap = bitmapByPath.get(key);

		if (bitmap == null) {
			try {
				final InputStream in = new FileInputStream(file);
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}

				bitmapByPath.put(key, bitmap);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, Log.getStackTraceString(e));
				if (clearForRetry()) {
					bitmap = getBitmap(file);
				}
			}
		}

		return bitmap;
	}

	/**
	 * Empties every cache, as clear() does, and tells whether anything was cached: only then can a
	 * retry after an out-of-memory error find more room.
	 */
	private boolean clearForRetry() {
		// Checked before clear() runs, since clear empties the maps this test reads.
		final boolean hadCached = !bitmapById.isEmpty() || !bitmapByPath.isEmpty() || !bitmapByKey.isEmpty();
		clear();
		return hadCached;
	}

	/**
	 * Logs memory figures, empties the three caches, each under its own map's lock, then requests
	 * a garbage collection. Only the cache references are dropped; bitmaps still held by callers
	 * stay alive.
	 */
	public void clear() {
		Log.i(TAG, "public void clear()");

		printMemInfo();

		synchronized (bitmapById) {
			for (Bitmap b : bitmapById.values()) {
			}

			bitmapById.clear();
		}

		synchronized (bitmapByPath) {
			for (Bitmap b : bitmapByPath.values()) {
			}

			bitmapByPath.clear();
		}

		synchronized (bitmapByKey) {
			for (Bitmap b : bitmapByKey.values()) {
			}

			bitmapByKey.clear();
		}

		System.gc();
	}

	private void printMemInfo() {
		Log.i(TAG, "freeMemory: " + (Runtime.getRuntime().freeMemory()));
		Log.i(TAG, "totalMemory: " + (Runtime.getRuntime().totalMemory()));
		Log.i(TAG, "maxMemory: " + (Runtime.getRuntime().maxMemory()));
	}

	public Bitmap createBitmap(final int width, final int height) {
		return createBitmap(width, height, defaultBitmapConfig);
	}

	public Bitmap createBitmap(final int width, final int height,
			Bitmap.Config config) {
		Bitmap bitmap = null;

		// Setting the counter to LOOP_COUNT ends the loop on success; after five out-of-memory
		// errors, each followed by clear(), null is returned.
		int loopCounter = 0;
		final int LOOP_COUNT = 5;
		while (loopCounter < LOOP_COUNT) {
			try {
				bitmap = Bitmap.createBitmap(width, height, config);
				loopCounter = LOOP_COUNT;
			} catch (OutOfMemoryError e) {
				clear();
				++loopCounter;
			}
		}

		return bitmap;
	}

	/**
	 * Wraps Bitmap.createBitmap with a matrix; on out-of-memory it clears the caches and retries
	 * while that clear found something cached, otherwise returns null.
	 */
	public Bitmap createBitmap(Bitmap source, int x, int y, int width,
			int height, Matrix m, boolean filter) {
		Bitmap bitmap = null;

		try {
			bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
		} catch (OutOfMemoryError e) {
			if (clearForRetry()) {
				bitmap = createBitmap(source, x, y, width, height, m, filter);
			}
		}

		return bitmap;
	}

	public Bitmap createBitmap(Bitmap source, int x, int y, int width,
			int height) {
		Bitmap bitmap = null;

		try {
			bitmap = Bitmap.createBitmap(source, x, y, width, height);
		} catch (OutOfMemoryError e) {
			if (clearForRetry()) {
				bitmap = createBitmap(source, x, y, width, height);
			}
		}

		return bitmap;
	}

	/**
	 * The copy is always a mutable ARGB_8888 bitmap, whatever the source's config.
	 */
	public Bitmap copy(Bitmap source) {
		Bitmap bitmap = null;

		try {
			bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
		} catch (OutOfMemoryError e) {
			if (clearForRetry()) {
				bitmap = copy(source);
			}
		}

		return bitmap;
	}

	/**
	 * Returns the live map, not a copy; callers lock on the map while reading or writing it, as
	 * this class does.
	 */
	public Map<Object, Bitmap> getBitmapByKey() {
		synchronized (bitmapByKey) {
			return bitmapByKey;
		}
	}

	/**
	 * Metoda vrátí bitmapu s daným jménem resourcu.
	 */
	public Bitmap getResourceByName(String resName) {
		// On a cache hit the bitmap comes back at once; on a miss it returns null and starts a
		// download if the project has that name, so a later call finds the bitmap.
		Project project = AppContext.getInstance().getTp4Data().getProject();
		final Bitmap bitmap;
		if (project != null && resName != null) {

			synchronized (bitmapByKey) {
				bitmap = getBitmapByKey().get(resName);
			}

			if (bitmap == null) {
				Resource resource = project.getResources().get(
						resName);
				if (resource != null) {
					startDownloadResource(resource);
				}
			}
		} else {
			bitmap = null;
		}
		return bitmap;
	}
	
	public Resource getResource(String resName) {
		Project project = AppContext.getInstance().getTp4Data().getProject();
		final Resource resource;
		if (resName != null) {
			resource = project.getResources().get(resName);
		} else {
			resource = null;
		}
		return resource;
	}	

	// Given a string representation of a URL, sets up a connection and gets
	// an input stream.
	public synchronized InputStream downloadUrl(String urlString) {
		// Both timeouts are 5000 ms; a null or malformed URL or an I/O failure gives null instead
		// of an exception. Being synchronized, only one call per instance connects at a time.
		InputStream is = null;
		URL url;
		try {

			if (urlString != null) {
				url = new URL(urlString);
				URLConnection ucon = url.openConnection();
				ucon.setReadTimeout(5000);
				ucon.setConnectTimeout(5000);

				is = ucon.getInputStream();
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.getMessage();
		}

		return is;
	}

	public void startDownloadResource(final Resource resource) {
		synchronized (startedDownloadsResource) {
		// The name is tested and added under the same lock, and only when DynamicImagesManager
		// returns a task with a positive count is the download started.
		if (resource != null
				&& !startedDownloadsResource.contains(resource.getName())) {
			Log.i(TAG, "START DOWNLOAD resource " + resource.getName() + " "
					+ startedDownloadsResource.contains(resource.getName()));
			DynamicImagesManager.GetResourceTask task = DynamicImagesManager.getInstance()
					.getTaskResource(resource);
			if (task != null && task.getCount() > 0) {
				// mark the resource as being downloaded so it is not started twice
				synchronized (startedDownloadsResource) {
					startedDownloadsResource.add(resource.getName());
				}

				new downloadResource().execute(resource);
			}
		}
		}
	}

	/**
	 * Takes one Resource as its first parameter and returns null; the result reaches callers
	 * through the cache and refreshResourceElement.
	 */
	public class downloadResource extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... params) {
			Resource resource = (Resource) params[0];
			Bitmap bitmap = null;
			if (resource != null) {
				String httpUrl = resource.getHttpUrl();

				InputStream in = downloadUrl(httpUrl);

				// An out-of-memory error while decoding clears every cache and leaves bitmap null,
				// so the MJPEG path below is tried next.
				if (in != null) {
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} catch (Exception e) {
						e.getMessage();
					} catch (OutOfMemoryError e) {
						instance.clear();
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							e.getMessage();
						}
					}
				}

				// fall back to reading a single frame from an MJPEG stream
				if (bitmap == null && httpUrl != null) {
					MjpegInputStream mIn = null;
					try {
						mIn = MjpegInputStream.read(httpUrl);
						bitmap = mIn.readMjpegFrame();
					} catch (Exception e) {
						e.getMessage();
					} catch (Error e) {
						// Any Error, not only out-of-memory, clears the caches here.
						instance.clear();
					} finally {
						if (mIn != null) {
							try {
								mIn.close();
							} catch (Exception e) {
								e.getMessage();
							}
						}
					}
				}

				if (bitmap != null) {
					synchronized (bitmapByKey) {
						getBitmapByKey().put(resource.getName(), bitmap);
					}
					// The bitmap is cached before refreshResourceElement runs, so a
					// getResourceByName call it triggers finds it.
					resource.refreshResourceElement();
				}

				// The name is removed even when no bitmap was obtained, so a later
				// getResourceByName can start a new attempt.
				synchronized (startedDownloadsResource) {
					startedDownloadsResource.remove(resource.getName());
				}

			}

			return null;
		}
	}

}
