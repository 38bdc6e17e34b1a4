/*
 * Shows a popup through PageManager.showPopup. Commands arrive as "popupName;pageName".
 * createEvent turns its arguments, popup first and page second, into that text and runs it through
 * the parser registered for Command.PPN, so events from both routes carry the same parameters.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PPNCommandHandler extends AbstractCommandHandler{

	private final String TAG = getClass().getSimpleName();
	private final String PAGE   = "page";
	private final String POPUP  = "popup";

	@Override
	public Event createEvent(Object... args) {
		Event e = new Event();
		String cmd="";
		if(args!=null){
			for(int i = 0; i< args.length; i++){
				if(i==0){
					cmd = cmd.concat((String)args[i]).concat(";");
				}
				if(i==1){
					cmd = cmd.concat((String)args[i]);
				}
			}
		}
		Command.PPN.getHandler().parseEvent(e, cmd);
		e.setCommand(Command.PPN);
		return e;
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG,"public void parseEvent()....");
		String[] result = cmd.split(";");
		if(result!=null){
			// The first part is stored even when it is empty. A command without ";" leaves the
			// page unset.
			e.getParams().put(POPUP, result[0]);	
			if(result.length == 2){
				e.getParams().put(PAGE, result[1]);
			}
		}
	}

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG,"public void handleEvent() obj....");

		if(!(args[0] instanceof PageManager)){
				Log.i(TAG,"public void handleEvent() Error no PageMananger "+args[0]);	
		}else{
			PageManager pManager = (PageManager) args[0];
			
			String pageName = (String) e.getParams().get(PAGE);
			String popupName = (String) e.getParams().get(POPUP);

			// Neither name is checked here, so a missing page or popup reaches showPopup as null.
			pManager.showPopup(pageName, popupName);
		}	
	}
	
	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
		Log.i(TAG,"public void handleEvent() xml....");
		
	
	}

}
