/*
 * Process-wide singleton that tracks the visible text inputs in registration order and the single
 * active one. Inputs are grouped into pages by their button's getParent() value. Views register
 * and unregister themselves. nextTextInput and prevTextInput move the active input cyclically
 * among inputs on the active input's page. abortAllTextInputs and exitAllTextInputs send to every
 * input on that page. Changes to the set are synchronized on the set itself.
 */
package com.weltero.tpcontrol.textinput;

import com.weltero.tpcontrol.view.TextInput;
import com.weltero.tpcontrol.xml.page.Button;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Text Input Manager<br>
 * 
 * Centralized class to store and handle all TextInput classes that are visible.
 */
public class TextInputManager {
	
	/**
	 * volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile TextInputManager instance = null;
	
	private TextInput activeTextInput = null;
	/**
	 * Insertion order defines the next/previous order; registering the same input twice has no
	 * effect.
	 */
	private final LinkedHashSet<TextInput> visibleTextInputSet = new LinkedHashSet<TextInput>();
	
	private TextInputManager() {
	}
	
	public void registerVisibleTextInput(TextInput ti) {
		synchronized(visibleTextInputSet) {
			visibleTextInputSet.add(ti);	
		}
	}
	
		
	/**
	 * Removes the given input and every other input with the same parent. If the active input was
	 * on that page, the first remaining input of another page becomes active; the old one is not
	 * sent setActive(false).
	 */
	public void unregisterVisibleTextInput(TextInput ti) {		
		synchronized(visibleTextInputSet) {
			visibleTextInputSet.remove(ti);		
			
    		List<TextInput> tiToRemoveList = new ArrayList<TextInput>();
    		int parentIndex = ti.getButton().getParent();
			boolean foundactive = false;
			if((activeTextInput != null) && (parentIndex == activeTextInput.getButton().getParent())) {
				foundactive = true;
			}
			
			TextInput tInput;
			Iterator<TextInput> it = visibleTextInputSet.iterator();
			while (it.hasNext()) {
				tInput = it.next();

				
				if(parentIndex == tInput.getButton().getParent()) {
					// remove all other text inputs of the same page
					tiToRemoveList.add(tInput);
				} else {
					if(foundactive) {
						foundactive = false;
						activeTextInput = tInput;
						tInput.setActive(true);
					}
					
				}
			}
			for(int i = 0; i< tiToRemoveList.size(); i++) {
				visibleTextInputSet.remove(tiToRemoveList.get(i));
			}
		}
	}
	
	public TextInput getActiveTextInput() {
		return activeTextInput;
	}
	
	/**
	 * Deactivates the previous input before activating the new one; passing null just clears the
	 * active input.
	 */
	public void setActiveTextInput(TextInput ti) {
		if(activeTextInput != null) {
			activeTextInput.setActive(false);
		}
		activeTextInput = ti;
		
		if(activeTextInput != null) {
			activeTextInput.setActive(true);		
		}
	}
	
	/**
	 * Only clears the active input if ti is the current one; any other input is ignored.
	 */
	public void setDiactiveTextInput(TextInput ti) {
		if(activeTextInput == ti) {
			activeTextInput.setActive(false);		
			activeTextInput = null;
		}
	}
	
	/**
	 * Returns the first visible input whose button has the same parent and id, or null when none
	 * matches.
	 */
	public TextInput getTextInputByXMLButton(com.weltero.tpcontrol.xml.page.Button xmlB) {
		TextInput ret = null;
		
		TextInput ti;
		Button b;
		Iterator<TextInput> it = visibleTextInputSet.iterator();
		while (it.hasNext()) {
			ti = it.next();
			b = ti.getButton();
			if(b.getParent().equals(xmlB.getParent()) && (b.getId() == xmlB.getId())) {
				ret = ti;
				break;
			}
		}
		return ret;
	}
	
	public static TextInputManager getInstance() {
		if(instance == null) {
			synchronized (TextInputManager.class) {
				if(instance == null) {
					instance =  new TextInputManager();
				}
			}
		}
		
		return instance;
	}

	/**
	 * Example with the order A(p1), B(p2), C(p1), D(p1): active C moves to D; active D wraps to A.
	 * Inputs of the same page seen before the active one are collected for the wrap. If the active
	 * input is alone on its page, nothing changes.
	 */
	public void nextTextInput() {
		if(activeTextInput != null) {
			synchronized(visibleTextInputSet) {
			
				if((visibleTextInputSet.size() > 1) && visibleTextInputSet.contains(activeTextInput)) {
					int parentIndex = activeTextInput.getButton().getParent();
					List<TextInput> tinByPageList = new ArrayList<TextInput>();
					boolean next = false;
					boolean found = false;
					TextInput ti = null;
					Iterator<TextInput> it = visibleTextInputSet.iterator();
					while (it.hasNext()) {
						ti = it.next();
						
						if((activeTextInput == ti)) {
							next = true;
							continue;
						}
						if(parentIndex == ti.getButton().getParent()) {
							if(next) {
								found = true;
								break;
							} else {
								tinByPageList.add(ti);
							}				
						}
					}
					// no following input on this page: wrap around to the first one
					if(next && !found) {
						ti = null;
						if(tinByPageList.size() > 0)
							ti = tinByPageList.get(0);
					}
					if(ti != null) {
						setActiveTextInput(ti);
					}
				}
			}
		}
	}


	/**
	 * With the order A(p1), B(p2), C(p1), D(p1): active C stops at the list [A] and moves to A.
	 * Active A finds no earlier input, so it collects C and D and wraps to the last one, D.
	 */
	public void prevTextInput() {
		if(activeTextInput != null) {
			synchronized(visibleTextInputSet) {
				if((visibleTextInputSet.size() > 1) && visibleTextInputSet.contains(activeTextInput)) {
					
					int parentIndex = activeTextInput.getButton().getParent();
					List<TextInput> tinByPageList = new ArrayList<TextInput>();
					boolean prev = false;
					TextInput ti = null;
					int index = -1;
					Iterator<TextInput> it = visibleTextInputSet.iterator();
					while ((it.hasNext())) {
						ti = it.next();
						
						if((activeTextInput == ti)) {
							prev = true;
							if(tinByPageList.size() > 0) {
								index = tinByPageList.size() -1;
								break;
							}
							continue;
						}
						if(parentIndex == ti.getButton().getParent()) {
								tinByPageList.add(ti);			
						}
					}
					if(prev) {
						if((index < 0) && (tinByPageList.size() > 0)) {
							index = tinByPageList.size() -1;
						}
					}
					if(index >= 0) {
						setActiveTextInput(tinByPageList.get(index));
					}
				}

			}
		}
	}


	/**
	 * Does nothing when no input is active; otherwise every visible input on the active input's
	 * page, including the active one, receives an abort.
	 */
	public void abortAllTextInputs() {
		
		if(activeTextInput != null) {
			synchronized(visibleTextInputSet) {				
				int parentIndex = activeTextInput.getButton().getParent();
				
				Iterator<TextInput> it = visibleTextInputSet.iterator();
				while ((it.hasNext())) {
					TextInput ti = it.next();
					
					if(parentIndex == ti.getButton().getParent()) {
						ti.sendAbort();
					}
				}
			}

		}
	}

	public void exitAllTextInputs() {
		
		if(activeTextInput != null) {
			synchronized(visibleTextInputSet) {
				
				int parentIndex = activeTextInput.getButton().getParent();
				
				Iterator<TextInput> it = visibleTextInputSet.iterator();
				while ((it.hasNext())) {
					TextInput ti = it.next();
					
					if(parentIndex == ti.getButton().getParent()) {
						ti.sendExit();
					}
				}
			}

		}
	}

}
