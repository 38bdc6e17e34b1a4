/*
 * Process-wide singleton that remembers popup positions in two maps: coordinates saved per group
 * and active popup, and the first position seen for each native popup page. Callers store and read
 * points by name, and stored points are copies. clear drops the instance, so the next getInstance
 * starts with empty maps.
 */
package com.weltero.tpcontrol.view;

import android.graphics.Point;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.page.Page;

import java.util.HashMap;
import java.util.Map;

public class PopupGroupCurrentState
{
	private static volatile PopupGroupCurrentState instance = null;
	private Map<String, Point> groupCoords = null;
	private Map<String, Point> nativeCoords = null;
	
	
	private PopupGroupCurrentState()
	{
		groupCoords = new HashMap<String, Point>();
		nativeCoords = new HashMap<String, Point>();
	}
	
	
	public static PopupGroupCurrentState getInstance()
	{
		if (instance == null) {
			// The lock is on AppContext.class, not this class; the volatile field makes the double
			// check see a fully built instance.
			synchronized (AppContext.class) {
				if (instance == null) {
					instance = new PopupGroupCurrentState();
				}
			}
		}
		
		return instance;
	}
	
	
	private String getCoordKey(String groupName, String activePopup)
	{
		// Keys are plain concatenation: group "G1" with popup "P" gives "G1P".
		return groupName + activePopup;
	}
	
	
	public void setCoords(String groupName, String activePopup, Point coord)
	{
		if (groupName == null || activePopup == null || coord == null) {
			return;
		}
		
		String key = getCoordKey(groupName, activePopup);
		// Stores a copy so later changes to the caller's Point do not move the saved position.
		groupCoords.put(key, new Point(coord));
	}
	
	
	public Point getCoords(String groupName, String activePopup)
	{
		Point result = null;
		
		if (groupName != null && activePopup != null) {
			
			String key = getCoordKey(groupName, activePopup);
			result = groupCoords.get(key);
		}
		
		return result;
	}
	
	
	public void clear()
	{
		instance = null;
		groupCoords.clear();
		nativeCoords.clear();
	}
	
	
	public void setNativeCoords(Page native_popup)
	{
		if (native_popup != null) {
			
			String key = getNativeCoordKey(native_popup);
			
			// Only the first position seen is kept; later calls for the same name and group are
			// ignored until removeNativeCoords is called.
			if (! nativeCoords.containsKey(key)) {
				nativeCoords.put(key, new Point(native_popup.getX(), native_popup.getY()));
			}
		}
	}
	
	
	public Point getNativeCoords(Page native_popup)
	{
		return (native_popup == null) ? null : nativeCoords.get(getNativeCoordKey(native_popup));
	}
	
	
	private String getNativeCoordKey(Page native_page)
	{
		return (native_page == null) ? null : native_page.getName() + native_page.getGroup();
	}
	
	
	public void removeNativeCoords(Page native_popup)
	{
		if (native_popup != null) {
		
			String key = getNativeCoordKey(native_popup);
			nativeCoords.remove(key);
		}
	}
	
	
}
