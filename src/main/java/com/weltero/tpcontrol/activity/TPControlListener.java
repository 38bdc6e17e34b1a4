/*
 * Keeps track of which touch panel page and popups are on screen. Incoming events are passed to
 * each command's handler, with this listener as the page manager. Page switches pass through a
 * wait/notify gate: lockPage claims it, and callBackShowPage releases it once the new layout is
 * attached. Layouts are fetched through PageLayoutFactory callbacks, and view changes are posted
 * to the application handler. The popup lists kept in each Page's data are changed here and read
 * back when a page is shown again. When TPAGEON is set, each change is reported over the NetLinx
 * connection.
 */
package com.weltero.tpcontrol.activity;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.command.CommandHandler;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.view.GeneralButton;
import com.weltero.tpcontrol.view.KeyboardDialog;
import com.weltero.tpcontrol.view.PageLayout;
import com.weltero.tpcontrol.view.PageLayoutFactory;
import com.weltero.tpcontrol.view.WaitAlert;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class TPControlListener implements EventListener, PageManager
{
	private static final String	TAG						= TPControlListener.class
																.getSimpleName();

	/**
	 * History of shown pages, with the newest last. callBackShowPage appends to it unless a flip
	 * is being forgotten, and showPreviousPage pops from it. Every access synchronizes on the list
	 * itself.
	 */
	private final LinkedList<PageLayout>	pageStack				= new LinkedList<PageLayout>();
	/**
	 * Layout that is attached and visible now. Only callBackShowPage replaces it, and only
	 * clearPages sets it to null.
	 */
	private PageLayout						currentPage				= null;
	/**
	 * While true, sendPackage and setTpageON report page and popup changes to the network.
	 */
	private boolean							isTPAGEON				= false;

	/**
	 * Root view that every page is attached to. Because it is static, each new instance replaces
	 * it for all callers of getContentView.
	 */
	private static FrameLayout				contentView;

	/**
	 * Popup that currently blocks input to the page under it. It is static and public, so it is
	 * shared by every instance.
	 */
	public static PageLayout				currentModalPopup		= null;

	/**
	 * Gate flag. It is false from lockPage until unlockPage, which is while a page switch is in
	 * flight.
	 */
	private boolean							pageIsShown				= true;
	/**
	 * One-shot flag set by forgetFageFlip. It stops the next shown page from being pushed onto
	 * pageStack.
	 */
	private boolean							isForgetPageFlip		= false;

	public TPControlListener(FrameLayout view)
	{
		contentView = view;
	}

	/**
	 * Waits until no switch is in flight, then claims the gate. Every call must be matched by
	 * unlockPage, which callBackShowPage or the rejected branch of showNextPage makes. If the wait
	 * is interrupted, the trace is printed and the gate is claimed anyway.
	 */
	public synchronized void lockPage()
	{
		try
		{
			while (!pageIsShown)
			{
				// wait releases this monitor, so unlockPage can get in, set the flag and notify.
				wait();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		pageIsShown = false;

	}

	public synchronized void unlockPage()
	{
		pageIsShown = true;
		notifyAll();
	}

	/**
	 * Waits like lockPage but does not claim the gate. Popup commands call it so that they act on
	 * the page a pending switch is about to show.
	 */
	public synchronized void pageLocked()
	{
		try
		{
			while (!pageIsShown)
			{
				wait();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Events without an event object or a command are logged to stderr and dropped. Otherwise the
	 * command's own handler does the work.
	 */
	@Override
	public void onEvent(Event e, int id)
	{
		if (e == null)
		{
			System.err.println("Event is null");
			return;
		}
		if (e.getCommand() == null)
		{
			System.err.println("Command is null");
			return;
		}

		CommandHandler handler = e.getCommand().getHandler();
		handler.handleEvent(e, this);
	}

	/**
	 * One shared callback serves every popup show. setPage must come right before each lookup, and
	 * the synchronized showPopup(PageLayout, String) keeps that pair together. The popup is always
	 * recorded in the page data, but it is attached to the view only if its page is still current.
	 */
	final PageLayoutFactory.CallBack callBackShowPopup = new PageLayoutFactory.CallBack() {
		PageLayout	page;

		@Override
		public synchronized void onFoundPageLayout(PageLayout popup,
				boolean isWaitAlertHide)
		{
			if (popup != null)
			{
				if (popup.getFakeView() != null)
				{
					popup.removeFakeView();
				}
				// The data is updated even after a page change, so addPageToLayout shows the popup
				// again when that page returns.
				addPopupToPage(popup.getPage(), page.getPage());
				// Проверка - не поменялась ли текущая страница
				if (page == getCurrentPage())
				{
					// A view can have only one parent, so the popup is detached first. If it was
					// already a child of this page, it is re-added without animation and without
					// another announcement.
					ViewParent parentPage = popup.getParent();
					boolean needAnimation = true;
					if (parentPage != null)
					{
						if (page == parentPage)
						{
							needAnimation = false;
						}
						if (parentPage instanceof ViewGroup)
						{
							((ViewGroup) parentPage).removeView(popup);
						}
					}

					// addPopupToPage has just made sure this list exists, holding x, y, width and
					// height in that order.
					List<Integer> coordinate = page.getPage()
							.getPopup(popup.getPage().getName());
					int x = coordinate.get(0);
					int y = coordinate.get(1);
					int w = coordinate.get(2);
					int h = coordinate.get(3);

					{
						// If the page is already blocked, even a non-modal popup becomes the
						// blocking one. The old block is lifted and set again so that this popup
						// sits on top.
						if (popup.getPage().isModal()
								|| getCurrentPage().isBlockingPage())
						{
							if (page.isBlockingPage())
							{
								page.unblockingPage();
							}
							page.addView(popup, x, y, w, h);
							currentModalPopup = popup;
							getCurrentPage().blockingPage();
							getCurrentPage().bringChildToFront(
									currentModalPopup);
						}
						else
						{
							page.addView(popup, x, y, w, h);
						}

					}

					// Если это не модальный попап
					if (!popup.getPage().isModal())
					{
						// Найти на этой странице кнопки, которые видны поверх
						// попапов, и поднять их наверх.
						for (int i = 0; i < page.getChildCount(); i++)
						{
							View child = page.getChildAt(i);
							if (child instanceof GeneralButton)
							{
								GeneralButton btn = (GeneralButton) child;
								if (btn.getButton().isAbovePopup())
								{
									page.bringChildToFront(btn);
								}
							}
						}
					}
					popup.setVisibility(View.VISIBLE);

					if (needAnimation)
					{
						popup.activate();

						// With a timeout, a hide task is created that knows this listener and both
						// names, so it can hide the popup by itself later.
						if (popup.getPage().getTimeout() > 0)
						{
							popup.createHideTask(TPControlListener.this,
									page.getPageName(), popup.getPage()
											.getName());
							popup.startHideTask();
						}

						// Announced only on the first show on the current page. For popup "Menu"
						// on page "Main", the message is the PPN command followed by "Menu;Main".
						if (!popup.getPage().isShow()
								&& page.getPage()
										.getName()
										.equals(TPControlListener.this
												.getCurrentPageName()))
						{
							sendPackage(Command.PPN.getCmd(), popup.getPage()
									.getName(), page.getPage().getName(), ";");
							String sound = popup.getPage().getState().getSound();
							if (sound != null)
							{
								AppContext.getInstance().getPlayer().beepUser(sound, true);
							}
						}

						// The show animation runs only on the first show and only if a show time
						// is set.
						if (popup.getPage().getShowTime() > 0
								&& !popup.getPage().isShow())
						{
							popup.runAnimation(true);
						}
					}
					// The shown flag is set last, so the checks above still see the state from
					// before this show.
					popup.getPage().setShow(true);
					page.resetNonConnectionView();
				}
			}
			if (isWaitAlertHide)
			{
				WaitAlert.getInstance().hideAlert();
			}
		}

		@Override
		public void setPage(PageLayout page)
		{
			this.page = page;
		}
	};

	/**
	 * Records the group on the popup data. If the popup is already visible in that group on the
	 * current page, every other popup in the group is hidden. It does not show the popup itself.
	 */
	@Override
	public void showPopupIfGroupVisible(String popupName, String groupName)
	{
		Page popupPage = TP4DataHelper.getPageByName(popupName);
		if (popupPage != null)
		{
			popupPage.setGroup(groupName);

			PageLayout page = getCurrentPage();
			LinkedList<String> groupPopup = page.getPage()
					.getVisiblePopups(groupName);
			if (groupPopup.contains(popupName))
			{
				for (String popup : groupPopup)
				{
					if (!popup.equals(popupName))
					{
						hidePopup(page, popup, false);
					}
				}
			}
		}
	}

	/**
	 * Waits for a pending page switch to finish. Only popups marked as sub-pages are handled. For
	 * the current page (or a null page name), the layout is looked up and attached. For any other
	 * page, only its data is changed, so the popup appears when that page is shown.
	 */
	@Override
	public void showPopup(final String pageName, final String popupName)
	{
		Log.i(TAG, "void showPopup(" + pageName + ", " + popupName + ")");

		pageLocked();

		// Если попап предназначен для текущей страницы
		if (pageName == null || pageName.equals(getCurrentPageName()))
		{
			// The wait alert is shown only for the current page, but both later paths hide it.
			WaitAlert.getInstance().showAlert();
		}
		// Both lookups happen here on the caller's thread. The runnable below reuses them for the
		// non-current case.
		final Page page = TP4DataHelper.getPageByName(pageName);
		final Page popup = TP4DataHelper.getPageByName(popupName);

		// Если popup существует и является "встроенным"
		if (popup != null && popup.isSubPage())
		{

			AppContext.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run()
				{
					if (pageName == null
							|| pageName.equals(getCurrentPageName()))
					{
						PageLayout page = getCurrentPage();
						showPopup(page, popupName);
					}
					else
					{
						if (page != null && popup != null)
						{
							addPopupToPage(popup, page);
						}
					}
				}
			});
		}
		else
		{
			WaitAlert.getInstance().hideAlert();
		}
	}

	/**
	 * Synchronized so that another call cannot replace the callback's page between setPage and the
	 * lookup.
	 */
	private synchronized void showPopup(PageLayout pageLayout, String popupName)
	{
		if (pageLayout != null)
		{
			callBackShowPopup.setPage(pageLayout);
			PageLayoutFactory.getInstanse().getPageLayoutByName(popupName,
					callBackShowPopup);
		}
	}

	/**
	 * Closes keyboards, then clears the popups of every page that is not itself a sub-page.
	 */
	@Override
	public void hideAllPopup()
	{
		KeyboardDialog.getInstance().close(); // Закрыть все окна клавиатуры

		Set<String> pages = Collections.synchronizedSet(AppContext
				.getInstance().getTp4Data().getPages().keySet());
		for (String pageName : pages)
		{
			if (!AppContext.getInstance().getTp4Data().getPages().get(pageName)
					.isSubPage())
			{
				hideAllPopupOnPage(pageName);
			}
		}
	}

	/**
	 * A null name means the current page. On the current page, each hide is posted as a layout
	 * hide. On other pages, only the data lists are changed.
	 */
	@Override
	public void hideAllPopupOnPage(String _pageName)
	{
		Log.i(TAG, "void hideAllPopup(" + _pageName + ")");
		final String pageName;
		if (_pageName == null)
		{
			pageName = getCurrentPageName();
		}
		else
		{
			pageName = _pageName;
		}

		if (pageName != null && pageName.equals(getCurrentPageName()))
		{
			KeyboardDialog.getInstance().close(); // Закрыть все окна клавиатуры
			final PageLayout page = getCurrentPage();
			// The clone fixes which names get hidden, because the posted hides remove entries from
			// the live list.
			LinkedList<String> popups = (LinkedList<String>) page.getPage()
					.getVisiblePopups().clone();
			if (popups != null && !popups.isEmpty())
			{
				for (String popup : popups)
				{
					final String hiddenPopupName = popup;
					AppContext.getInstance().getHandler().post(new Runnable() {
						@Override
						public void run()
						{
							hidePopup(page, hiddenPopupName, true);
						}
					});
				}
			}
		}
		else
		{
			Page page = TP4DataHelper.getPageByName(pageName);
			// An unknown page, or none at all, has no popups to hide.
			LinkedList<String> popups = page == null ? null : (LinkedList<String>) page
					.getVisiblePopups().clone();
			if (popups != null && !popups.isEmpty())
			{
				for (String popupName : popups)
				{
					Page popup = TP4DataHelper.getPageByName(popupName);
					if (popup != null)
					{
						removePopupFromPage(popup, page);
					}
				}
			}
		}
	}

	/**
	 * All work is posted to the handler. The current page (or a null name) gets a layout hide; any
	 * other page only has its data changed.
	 */
	@Override
	public void hidePopup(final String pageName, final String popupName,
			final boolean isHide)
	{
		Log.i(TAG, "void hidePopup(" + pageName + ", " + popupName + ")");

		AppContext.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run()
			{
				if (pageName == null
						|| pageName.equals(getCurrentPageName()))
				{
					final PageLayout page = getCurrentPage();
					hidePopup(page, popupName, isHide);
				}
				else
				{
					Page page = TP4DataHelper.getPageByName(pageName);
					Page popup = TP4DataHelper.getPageByName(popupName);
					if (page != null && popup != null)
					{
						removePopupFromPage(popup, page);
					}
				}
			}
		});
	}

	/**
	 * Same setPage-then-lookup pairing as the private showPopup, here on callBackHidePopup.
	 */
	private synchronized void hidePopup(final PageLayout pageLayout,
			final String popupName, boolean isWaitAlertHide)
	{
		Log.i(TAG, "void hidePopup(" + popupName + ")");
		if (pageLayout != null)
		{
			callBackHidePopup.setPage(pageLayout);
			PageLayoutFactory.getInstanse().getPageLayoutByName(popupName,
					callBackHidePopup);
		}
	}

	/**
	 * Shared hide callback. setPage must precede each lookup. After the popup is hidden, the modal
	 * state is recomputed from the page's visible child layouts.
	 */
	final PageLayoutFactory.CallBack callBackHidePopup = new PageLayoutFactory.CallBack() {
		PageLayout	page;

		@Override
		public synchronized void onFoundPageLayout(final PageLayout popup,
				boolean isWaitAlertHide)
		{
			if (popup != null)
			{
				if (popup.getPage().isModal())
				{
					page.unblockingPage();
				}

				// The hide task is stopped first, so a timeout cannot fire on a popup that is
				// already hidden.
				popup.stopHideTask();
				// With no hide time, the popup disappears at once. Otherwise the hide animation
				// handles it.
				if (popup.getPage().getHideTime() <= 0)
				{
					popup.setVisibility(View.INVISIBLE);

					// The popup was made invisible just above, so this scan finds only the other
					// visible modal popups. The last one found becomes currentModalPopup.
					for (int i = 0; i < page.getChildCount(); i++)
					{
						View child = page.getChildAt(i);
						if (child instanceof PageLayout)
						{
							PageLayout pageLayout = (PageLayout) child;
							if (pageLayout.getVisibility() == View.VISIBLE)
							{
								if (pageLayout.getPage().isModal())
								{
									currentModalPopup = pageLayout;
								}
							}
						}
					}

					if (currentModalPopup != null)
					{
						if (page.isBlockingPage())
						{
							page.unblockingPage();
						}

						page.blockingPage();
						page.bringChildToFront(currentModalPopup);
					}
					// Hiding the only modal popup: the scan finds nothing, so currentModalPopup
					// still points at it and the page is blocked again above. This branch then
					// unblocks the page and clears the reference.
					if (popup.getPage().isModal() && currentModalPopup != null
							&& popup == currentModalPopup)
					{
						if (page.isBlockingPage())
						{
							page.unblockingPage();
							currentModalPopup = null;
						}
					}

				}
				else
				{
					Log.i(TAG, ">>>>>>>: " + popup.getPage().getHideTime());
					popup.runAnimation(false);
				}
				// A popup with a hide effect stays attached here. Only popups without an effect
				// are removed from the page view.
				if (popup.getPage().getHideEffect() == Page.ShowEffect.NONE)
				{
					page.removeView(popup);
				}
				popup.deactivate();

				// Updates the page's lists, and also sends PPF if the page is current.
				removePopupFromPage(popup.getPage(), page.getPage());

				popup.getPage().setShow(false);

			}
			else if (isWaitAlertHide)
			{
				if (popup != null && popup.getPage().getGroup() != null)
				{
					hidePopupOnGroup(page, popup);
				}
			}

			if (isWaitAlertHide)
			{
				WaitAlert.getInstance().hideAlert();
			}
		}

		@Override
		public void setPage(PageLayout page)
		{
			this.page = page;
		}
	};

	/**
	 * Hides every popup on the page that is visible in the same group as popup, through the layout
	 * path.
	 */
	private void hidePopupOnGroup(PageLayout page, PageLayout popup)
	{
		if (popup != null)
		{
			if (popup.getPage().getGroup() != null)
			{
				List<String> popupGroup = page.getPage().getVisiblePopups(
						popup.getPage().getGroup());
				for (String pName : popupGroup)
				{
					hidePopup(page, pName, true);
				}
			}
		}
	}

	/**
	 * Walks the whole history. The same page may appear in it more than once, so it can get
	 * repeated hides. Hides for pages that are not current change only their data.
	 */
	@Override
	public void hideGroupPopups(String groupName)
	{
		if (groupName == null)
		{
			return;
		}

		synchronized (pageStack)
		{
			for (PageLayout pl : pageStack)
			{
				LinkedList<String> popups = pl.getPage().getVisiblePopups(
						groupName);
				for (String pp : popups)
				{
					hidePopup(pl.getPage().getName(), pp, true);
				}
			}
		}
	}

	/**
	 * KeyboardDialog returns the names of the keyboard popups it closed. Each one is hidden on the
	 * current page without touching the wait alert.
	 */
	private void hideAllKeyboards()
	{
		String keyboards[] = KeyboardDialog.hideAllKeyboards();

		if (keyboards != null)
		{
			for (String pp : keyboards)
			{

				Log.i("TPControlListener", "keyboards=" + pp);
				// The cast selects the public overload, which treats null as the current page.
				hidePopup((String)null, pp, false);
			}
		}
	}

	/**
	 * Blocks until any earlier switch has finished, then holds the gate until callBackShowPage
	 * releases it. Unknown pages and sub-pages release it at once.
	 */
	@Override
	public void showNextPage(final String pageName)
	{
		Log.i(TAG, "showNextPage(" + pageName + ")");

		lockPage();
		WaitAlert.getInstance().showAlert();
		hideAllKeyboards();

		Page page = TP4DataHelper.getPageByName(pageName);
		if (page != null && !page.isSubPage())
		{
			AppContext.getInstance().getHandler().post(new Runnable() {
				@Override
				public void run()
				{
					PageLayoutFactory.getInstanse().getPageLayoutByName(
							pageName, callBackShowPage);
				}
			});
		}
		else
		{
			WaitAlert.getInstance().hideAlert();
			unlockPage();
		}
	}

	/**
	 * Swaps the current page and records it in history unless the forget flag is set. It releases
	 * the gate even when no layout was found. setPage is ignored because the lookup name is
	 * enough.
	 */
	final PageLayoutFactory.CallBack	callBackShowPage	= new PageLayoutFactory.CallBack() {

											@Override
											public void onFoundPageLayout(
													PageLayout pageLayout,
													boolean isWaitAlertHide)
											{
												if (pageLayout != null)
												{
													try
													{
														if (currentPage != null)
														{
															currentPage.deactivate();
															currentPage.setVisibility(View.INVISIBLE);
														}
														currentPage = pageLayout;
													}
													catch (NoSuchElementException e)
													{
														// Do nothing
													}

													// The flag is consumed here, so it affects only one
													// page switch.
													if (isForgetPageFlip)
													{
														isForgetPageFlip = false;
													}
													else
													{
														synchronized (pageStack)
														{
															pageStack.addLast(pageLayout);
														}
													}

													addPageToLayout(pageLayout);
												}
												unlockPage();
												if (isWaitAlertHide)
												{
													WaitAlert.getInstance().hideAlert();
												}
											}

											@Override
											public void setPage(
													PageLayout pageLayout)
											{
											}
										};

	/**
	 * Announces the page. For page "Main", the message is the PAGE command followed by "Main". The
	 * layout is then re-added as the topmost child of contentView, sized from the page data and
	 * centered. Finally each popup recorded as visible is shown again through callBackShowPopup.
	 */
	private void addPageToLayout(PageLayout pageLayout)
	{
		Log.i(TAG, "addPageToLayout()..... " + pageLayout.getPage().getName());

		sendPackage(Command.PAGE.getCmd(), pageLayout.getPageName(), "", "");

		Page page = pageLayout.getPage();

		// addView needs a view with no parent, so a page attached earlier is removed first.
		if (pageLayout.getParent() != null)
		{
			contentView.removeView(pageLayout);
		}

		contentView.addView(pageLayout,
				new FrameLayout.LayoutParams(page.getWidth(), page.getHeight(),
						Gravity.CENTER));

		// Показываем все попапы для страницы
		List<String> visiblePopups = pageLayout.getPage().getVisiblePopups();
		if (visiblePopups != null && visiblePopups.size() > 0)
		{
			for (String popupName : visiblePopups)
			{
				showPopup(pageLayout, popupName);
			}
		}

		pageLayout.setVisibility(View.VISIBLE);
		pageLayout.activate();
	}

	/**
	 * Trace: with stack [A, B] and B current, both B and A are popped, then showNextPage(A) pushes
	 * A again, leaving [A]. With stack [B] only, nothing is shown and the stack ends empty.
	 */
	@Override
	public void showPreviousPage()
	{
		PageLayout page = null;
		synchronized (pageStack)
		{
			if (!pageStack.isEmpty())
			{
				page = pageStack.removeLast();
			}

			if (page == currentPage)
			{
				if (!pageStack.isEmpty())
				{
					page = pageStack.removeLast();
				}
				else
				{
					page = null;
				}
			}
		}

		// showNextPage runs on the caller's thread, as for the other page commands: on the UI thread
		// its lockPage would block the pending switch that releases the gate.
		if (page != null)
		{
			showNextPage(page.getPage().getName());
		}
	}

	/**
	 * History and current page are cleared at once, but the views are removed later on the UI
	 * thread. The next switch therefore has no old page to deactivate.
	 */
	@Override
	public void clearPages()
	{
		synchronized (pageStack)
		{
			pageStack.clear();
		}

		currentPage = null;

		AppContext.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run()
			{
				contentView.removeAllViews();
			}
		});
	}

	public void passivateView()
	{
	}

	/**
	 * Waits for a pending switch, then on the handler shows the popup if it is hidden or hides it
	 * if it is visible. A page that is not current is toggled only in its data.
	 */
	@Override
	public void togglePopup(final String pageName, final String popupName)
	{
		Log.d(TAG, "void togglePopup(" + pageName + ", " + popupName + ")");
		pageLocked();

		AppContext.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run()
			{
				if (pageName == null
						|| pageName.equals(getCurrentPageName()))
				{
					final PageLayout page = getCurrentPage();
					if (page.getPage().getVisiblePopups().contains(popupName))
					{
						hidePopup(page, popupName, true);
					}
					else
					{
						showPopup(page, popupName);
					}

				}
				else
				{
					Page page = TP4DataHelper.getPageByName(pageName);
					Page popup = TP4DataHelper.getPageByName(popupName);

					if (page != null && popup != null)
					{
						if (page.getVisiblePopups().contains(popupName))
						{
							removePopupFromPage(popup, page);
						}
						else
						{
							addPopupToPage(popup, page);
						}
					}
				}
			}
		});
	}

	/**
	 * Returns null when no page is current or when reading the name throws.
	 */
	public String getCurrentPageName()
	{
		String  name = null;
		try
		{
			synchronized(currentPage)
			{
				if (currentPage != null)
				{
					name = currentPage.getPageName();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return name;
	}

	@Override
	public PageLayout getCurrentPage()
	{
		return currentPage;
	}

	/**
	 * The field is copied to a local first, so a concurrent change cannot make it null between the
	 * check and the call. postInvalidate may be called from any thread.
	 */
	@Override
	public void invalidateCurrentPage()
	{
		PageLayout page = currentPage;
		if (page != null)
		{
			page.postInvalidate();
		}
	}

	/**
	 * Turning reporting on sends the current page right away, as the PAGE command followed by the
	 * page name.
	 */
	@Override
	public void setTpageON(boolean isTPAGEON)
	{
		this.isTPAGEON = isTPAGEON;

		if (isTPAGEON)
		{
			byte[] pkg = NetLinxNetworkManager
					.getInstance()
					.getPackageFactory()
					.createString(
							(short) 1,
							new StringBuilder(String.valueOf(Command.PAGE
									.getCmd())).append(getCurrentPageName())
									.toString());
			NetLinxNetworkManager.getInstance().sendPackage(pkg);
		}
	}

	/**
	 * Adds the popup's name to the page's visible list once. If the page has no coordinates for it
	 * yet, the popup's own geometry is stored. For example, a popup at 10, 20 sized 300 by 200
	 * stores [10, 20, 300, 200]. Other visible popups in the same group are then hidden through
	 * the page's layout.
	 */
	private synchronized void addPopupToPage(Page popup, Page page)
	{
		LinkedList<String> pg = null;

		LinkedList<String> pages = page.getVisiblePopups();
		if (pages != null)
		{
			if (!pages.contains(popup.getName()))
			{
				pages.add(popup.getName());
			}
		}

		if (page.isContainsPopup(popup.getName()))
		{
			List<Integer> coordinate = page.getPopup(popup.getName());
			int x = coordinate.get(0);
			int y = coordinate.get(1);
			int w = coordinate.get(2);
			int h = coordinate.get(3);
		}
		else
		{
			int x = popup.getX();
			int y = popup.getY();
			int w = popup.getWidth();
			int h = popup.getHeight();

			List<Integer> coordinate = new ArrayList<Integer>();
			coordinate.add(Integer.valueOf(x));
			coordinate.add(Integer.valueOf(y));
			coordinate.add(Integer.valueOf(w));
			coordinate.add(Integer.valueOf(h));

			page.addPopup(popup.getName(), coordinate);
		}

		if (popup.getGroup() != null)
		{
			// This group list also contains the popup itself, which the loop skips.
			pg = page.getVisiblePopups(popup.getGroup());
		}
		if (pg != null)
		{
			for (String p : pg)
			{
				if (!p.equals(popup.getName()))
				{
					// This overload returns the page's layout directly instead of through a
					// callback.
					PageLayout pl = PageLayoutFactory.getInstanse().getPageLayoutByName(
							page.getName());
					hidePopup(pl, p, false);
				}
			}
		}
	}

	/**
	 * Removes a visible popup from the page's list and coordinates and clears its shown flag. For
	 * a page that is not current, the popup's layout is detached on the UI thread. If the popup
	 * was not visible but belongs to a group, the other visible members of that group are removed
	 * instead.
	 */
	private synchronized void removePopupFromPage(Page popup, Page page)
	{
		LinkedList<String> pages;
		Log.i(TAG, " void removePopupFromPage() page " + page.getName()
				+ ", popup " + popup.getName());

		pages = page.getVisiblePopups();
		if (pages.contains(popup.getName()))
		{
			if (page != null && popup != null)
			{
				if (pages != null)
				{
					pages.remove(popup.getName());
					page.removePopup(popup.getName());
					popup.setShow(false);

					if (!page.getName().equals(getCurrentPageName()))
					{
						for (PageLayout pl : PageLayoutFactory.getInstanse().getPageLayoutList())
						{
							if (pl.getPage().getName()
									.equals(popup.getName()))
							{
								if (pl.getParent() != null)
								{
									if (pl.getParent() instanceof ViewGroup)
									{
										final PageLayout layout = pl;
										AppContext.getInstance().getHandler().post(new Runnable() {
											@Override
											public void run()
											{
												try
												{
													((ViewGroup) layout.getParent())
															.removeView(layout);
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										});

										// Only the first layout with the popup's name is detached.
										break;
									}
								}
							}
						}
					}
				}

				// PPF is sent only for the current page, as the command followed by the popup
				// name, ";" and the page name.
				if (page.getName().equals(getCurrentPageName()))
				{
					sendPackage(Command.PPF.getCmd(), popup.getName(),
							page.getName(), ";");
				}
			}
		}
		else if (popup != null && popup.getGroup() != null)
		{
			LinkedList<String> popupsGroup = page.getVisiblePopups(popup
					.getGroup());
			for (String pp : popupsGroup)
			{
				if (!pp.equals(popup.getName()))
				{
					pages.remove(pp);
					page.removePopup(pp);
					TP4DataHelper.getPageByName(pp).setShow(false);

					if (page.getName().equals(getCurrentPageName()))
					{
						sendPackage(Command.PPF.getCmd(), pp, page.getName(),
								";");
					}
				}
			}
		}
	}

	/**
	 * If the popup is visible on the current page, its layout becomes currentModalPopup, and a
	 * posted task blocks the page with it on top. In every case the data is marked modal, so later
	 * shows block as well.
	 */
	@Override
	public void makeModalPopup(String popupName)
	{
		if (TP4DataHelper.isContainsPage(popupName))
		{
			if (getCurrentPage().getPage().getVisiblePopups()
					.contains(popupName))
			{
				currentModalPopup = PageLayoutFactory.getInstanse().getPageLayoutByName(popupName);
				
				AppContext.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run()
					{
						if (getCurrentPage().isBlockingPage())
						{
							getCurrentPage().unblockingPage();
						}
						getCurrentPage().blockingPage();
						getCurrentPage().bringChildToFront(currentModalPopup);
					}
				});
			}
		}
		Page popup = TP4DataHelper.getPageByName(popupName);
		if (popup != null)
		{
			popup.setModal(true);
		}
	}

	/**
	 * Unblocking is posted only if the popup is visible on the current page. The modal reference
	 * is cleared and the data is unmarked in every case.
	 */
	@Override
	public void makeUnModalPopup(String popupName)
	{
		if (TP4DataHelper.isContainsPage(popupName))
		{
			if (getCurrentPage().getPage().getVisiblePopups()
					.contains(popupName))
			{
				
				AppContext.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run()
					{
						getCurrentPage().unblockingPage();
					}
				});
			}
		}
		Page popup = TP4DataHelper.getPageByName(popupName);
		currentModalPopup = null;
		if (popup != null)
		{
			popup.setModal(false);
		}
	}

	/**
	 * Sends nothing unless TPAGEON is set. The text is command + pageName + separator + popupName,
	 * packed by the network manager's package factory.
	 */
	private void sendPackage(String command, String pageName, String popupName,
			String separator)
	{
		if (isTPAGEON)
		{
			byte[] pkg = NetLinxNetworkManager
					.getInstance()
					.getPackageFactory()
					.createString(
							(short) 1,
							new StringBuilder(String.valueOf(command))
									.append(pageName).append(separator)
									.append(popupName).toString());
			NetLinxNetworkManager.getInstance().sendPackage(pkg);
		}
	}

	public static FrameLayout getContentView()
	{
		return contentView;
	}

	/**
	 * Shows a system view (the intercom bar) over the pages at x, y of the content view: added on
	 * its first call, moved on later ones, and made visible again after it was hidden.
	 */
	public void showSystemView(View view, int x, int y)
	{
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = x;
		params.topMargin = y;
		if (view.getParent() == null)
		{
			contentView.addView(view, params);
		}
		else
		{
			view.setLayoutParams(params);
		}
		// Raised on every call so it stays above pages attached since the last call, because
		// addPageToLayout puts each page on top.
		view.bringToFront();
		view.setVisibility(View.VISIBLE);
	}

    /**
     * Shows the page without recording it in history, so showPreviousPage never returns to it. If
     * the page is rejected, the flag stays set and applies to the next page that is shown.
     */
    @Override
    public void forgetFageFlip(String pageName)
    {
        isForgetPageFlip = true;
        showNextPage(pageName);

    }
}
