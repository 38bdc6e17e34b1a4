/*
 * Static lookups into the page cache of the TP4Data held by AppContext. Both methods lock the
 * pages map. getPageByName returns a cached page or, on a miss, reads the page's serialized file
 * from the project directory and caches it, so later calls hit the map.
 */
package com.weltero.tpcontrol.xml;

import android.os.AsyncTask;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.ExecutionException;

public final class TP4DataHelper {

	private TP4DataHelper() {

	}

	public static boolean isContainsPage(String pageName) {
		synchronized (AppContext.getInstance().getTp4Data().getPages()) {
			return AppContext.getInstance().getTp4Data().getPages()
					.containsKey(pageName);
		}
	}

	/**
	 * Runs the load in an AsyncTask but then waits on get(), so the caller blocks until the result
	 * is ready. Returns null for a null name, a name missing from the project, a failed read or an
	 * interrupted wait.
	 */
	public static Page getPageByName(String pageName) {
		Page page = null;
		if (pageName != null) {
			AsyncTask<String, Object, Page> task = new AsyncTask<String, Object, Page>() {
				@Override
				protected Page doInBackground(String... params) {
					// The lock covers the check, the file read and the put, so two lookups of the
					// same missing page cannot both load it.
					synchronized (AppContext.getInstance().getTp4Data()
							.getPages()) {
						Page page = AppContext.getInstance().getTp4Data()
								.getPages().get(params[0]);

						// The project's page entry names the file; XMLParser wrote it as that file
						// name plus ".ser".
						if (page == null) {
							// load the serialized page from the project directory
							com.weltero.tpcontrol.xml.prj.Page p = AppContext
									.getInstance().getTp4Data().getProject()
									.getPages().get(params[0]);

							if (p != null) {
								try {
									File dir = AppContext.getInstance()
											.getProjectDir();
									try (InputStream in = new FileInputStream(
											new File(dir, p.getFile() + ".ser"));
											ObjectInputStream oin = new ObjectInputStream(
													in)) {
										page = (Page) oin.readObject();
										// Caching here means only the first lookup of a page pays
										// for the file read.
										AppContext.getInstance().getTp4Data()
												.getPages().put(params[0], page);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Log.i("TP4DataHelper", "page not found "
										+ params[0]);
							}
						}
						return page;
					} // synchronized
				}

			};

			task.execute(pageName);
			try {
				// Blocks until doInBackground returns its page or null.
				page = task.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		return page;
	}

}
