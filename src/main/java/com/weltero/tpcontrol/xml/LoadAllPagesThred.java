/*
 * Loads project pages on a background thread: the power-up page and popups first, then every key
 * of the project's page-name map, checking a stop flag before each load and finally reporting to
 * TP4DataHelper whether loading was stopped.
 */
package com.weltero.tpcontrol.xml;

import com.weltero.tpcontrol.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoadAllPagesThred extends Thread {
	/**
	 * Volatile so the run loop sees a flag set by destroy() from another thread.
	 */
	private volatile boolean destroyed = false;

	@Override
	public void run() {
		List<String> startPagesName = new ArrayList<String>();
		startPagesName.add(AppContext.getInstance().getTp4Data().getProject().getPowerUpPage());
		startPagesName.addAll(AppContext.getInstance().getTp4Data().getProject().getPowerUpPopup());
	
		for (String pageName : startPagesName){
			if(this.destroyed)
				break;
				TP4DataHelper.loadPageByName(pageName);
		}
		
		Map<String, String> pageNames = AppContext.getInstance().getTp4Data().getProject().getPagesName();
		for (String pageName:pageNames.keySet()){
			if(this.destroyed)
				break;
			TP4DataHelper.loadPageByName(pageName);
		}
		TP4DataHelper.finishedLoadAllPages(destroyed);
	}
	
	/**
	 * Only sets the flag; a page load already underway finishes before the loop stops.
	 */
	public void destroy(){
		this.destroyed = true;
	}

}
