/*
 * Keeps one process-wide cache of PageLayout views keyed by page name, building a layout from
 * TP4DataHelper's page model when a lookup misses. Entries are held through weak references, so a
 * layout that nothing else holds can be collected and is rebuilt on the next lookup. setContext
 * must be called before the first miss, because that context is passed to every new PageLayout.
 * The two lookups share the same logic: one returns the layout, the other hands it to a CallBack.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.util.Log;

import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PageLayoutFactory {

	private static final String TAG = "PageLayoutFactory";

	/**
	 * Maps page name to a weak layout reference; a cleared reference stays in the map until that
	 * name is looked up again or clear() runs.
	 */
	private Map<String, WeakReference<PageLayout>> pages;

	private Context context;

	private static PageLayoutFactory instanse = null;

	/**
	 * Creates the single instance on the first call and returns that same instance afterwards.
	 */
	public static PageLayoutFactory getInstanse() {
		if (instanse == null) {
			instanse = new PageLayoutFactory();
		}
		return instanse;
	}

	protected PageLayoutFactory() {
		Log.i(TAG, "protected PageLayoutFactory()");
		pages = new HashMap<String, WeakReference<PageLayout>>();
	}

	/**
	 * Collects only the layouts still reachable and skips references the collector has cleared;
	 * the returned set is a new object, so changing it does not touch the cache.
	 */
	public Set<PageLayout> getPageLayoutList() {
		Set<PageLayout> pages = new HashSet<PageLayout>();
		for (WeakReference<PageLayout> layoutPtr : this.pages.values()) {
			PageLayout layout = layoutPtr.get();
			if (layout != null) {
				pages.add(layout);
			}
		}
		return pages;
	}

	public void getPageLayoutByName(String pageName, CallBack callBack) {

		// A null name is only logged, with a stack trace; the lookup still goes ahead with the
		// null key.
		if (pageName == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				Log.e(TAG, "pageName is null", e);
			}
		}

		PageLayout pageLayout = null;
		WeakReference<PageLayout> layoutPtr = pages.get(pageName);
		if (layoutPtr != null) {
			pageLayout = layoutPtr.get();
		}

		// Either there was no entry or its referent was collected, so the layout is rebuilt and
		// the entry replaced; if no page has that name, nothing is cached and null is passed on.
		if (pageLayout == null) {
			Page page = TP4DataHelper.getPageByName(pageName);
			if (page != null) {
				pageLayout = new PageLayout(context, page);
				pages.put(pageName, new WeakReference<PageLayout>(pageLayout));
			}
		}
		// The callback runs synchronously on the caller's thread and always gets true as its flag,
		// even when pageLayout is null.
		callBack.onFoundPageLayout(pageLayout, true);
	}

	public PageLayout getPageLayoutByName(String pageName) {

		if (pageName == null) {
			try {
				throw new Exception();
			} catch (Exception e) {
				Log.e(TAG, "pageName is null", e);
			}
		}

		PageLayout pageLayout = null;
		WeakReference<PageLayout> layoutPtr = pages.get(pageName);
		if (layoutPtr != null) {
			pageLayout = layoutPtr.get();
		}

		if (pageLayout == null) {
			Page page = TP4DataHelper.getPageByName(pageName);
			if (page != null) {
				pageLayout = new PageLayout(context, page);
				pages.put(pageName, new WeakReference<PageLayout>(pageLayout));
			}
		}
		return pageLayout;
	}

	public void setContext(Context context) {
		this.context = context;

	}

	/**
	 * Drops every cached reference; layouts already handed out stay with their holders, but later
	 * lookups build new ones.
	 */
	public void clear() {
		pages.clear();
	}

	public interface CallBack {
		void onFoundPageLayout(PageLayout pageLayout, boolean result);

		void setPage(PageLayout pageLayout);

	}
}
