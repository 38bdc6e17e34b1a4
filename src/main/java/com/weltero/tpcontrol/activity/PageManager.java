package com.weltero.tpcontrol.activity;

import com.weltero.tpcontrol.view.PageLayout;

/**
 * The interface for activities with multiple pages & popups.
 * 
 *
 */
public interface PageManager
{
	/** Shows the next page */
	void showNextPage(String next);
		
	/** Shows the previous page in the history, if one exists */
	void showPreviousPage();
	
	/** @return the current page */
	PageLayout getCurrentPage();
	
	/** Clears the history of pages */
	void clearPages();
	
	/** Shows a popup */
	void showPopup(String popupRef, String groupId);
	
	/** Hides a popup. */
	void hidePopup(String popupRef, String groupId, boolean checkCtrl);
	
	/** Hides all popups */
	void hideAllPopup();
	
	/** Hides all popups on the page */
	void hideAllPopupOnPage(String groupId);

	/** Hides the popups of a group */
	void hideGroupPopups(String popupRef);

	/** Tells the activity to make this popup a modal popup for the group. */
	void makeModalPopup(String popupRef);

	/** Tells the activity to make this popup an unmodal popup for the group. */
	void makeUnModalPopup(String popupRef);
	
	/** Hides or shows the popup, based on whether it is currently visible. */
	void togglePopup(String popupRef, String groupId);

	void showPopupIfGroupVisible(String popupRef, String groupId);

	void forgetFageFlip(String groupId);
	
	void setTpageON(boolean isTpageON);

	/** Redraws the page shown now. */
	void invalidateCurrentPage();
}
