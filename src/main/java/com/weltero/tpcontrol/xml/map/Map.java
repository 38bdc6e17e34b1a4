/*
 * Indexes parsed map elements for lookup, with one set of tables per kind. Address, channel and
 * level elements each go into an EKey table, which keeps one element per key. They also go into a
 * PKey pair table, which keeps every element sharing a key in a list. Command and string elements
 * have only the EKey table, and MapHandler fills those through the getters. Each add method also
 * sets the element's type, so an element added twice ends with the type of the last call.
 */
package com.weltero.tpcontrol.xml.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.weltero.tpcontrol.xml.map.MapElement.EKey;
import com.weltero.tpcontrol.xml.map.MapElement.PKey;

public class Map implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Written as java.util.Map because this class is itself named Map.
	 */
	private java.util.Map<EKey, MapElement> addressMap = new HashMap<EKey, MapElement>();
	private java.util.Map<PKey, List<MapElement>> addressPairMap = new HashMap<PKey, List<MapElement>>();
	
	private java.util.Map<EKey, MapElement> channelMap = new HashMap<EKey, MapElement>();
	private java.util.Map<PKey, List<MapElement>> channelPairMap = new HashMap<PKey, List<MapElement>>();
	
	private java.util.Map<EKey, MapElement> levelMap = new HashMap<EKey, MapElement>();
	private java.util.Map<PKey, List<MapElement>> levelPairMap = new HashMap<PKey, List<MapElement>>();
	
	private java.util.Map<EKey, MapElement> commandMap = new HashMap<EKey, MapElement>();

	private java.util.Map<EKey, MapElement> stringMap = new HashMap<EKey, MapElement>();

	public void addAddressMapElement(MapElement me) {
		me.setType(MapElement.Type.ADDRESS);

		EKey eKey = new EKey(me);
		// A second element with an equal EKey replaces the first here, while the pair list below
		// keeps both.
		addressMap.put(eKey, me);

		PKey pKey = new PKey(me);
		List<MapElement> meList = addressPairMap.get(pKey);
		// The list is created the first time a pair key appears, and later elements with that key
		// are appended to it.
		if (null == meList) {
			meList = new ArrayList<MapElement>();
			addressPairMap.put(pKey, meList);
		}
		meList.add(me);
	}

	public java.util.Map<EKey, MapElement> getAddressMap() {
		return addressMap;
	}

	public java.util.Map<PKey, List<MapElement>> getAddressPairMap() {
		return addressPairMap;
	}

	public void addChannelMapElement(MapElement me) {
		me.setType(MapElement.Type.CHANNEL);

		EKey eKey = new EKey(me);
		channelMap.put(eKey, me);

		PKey pKey = new PKey(me);
		List<MapElement> meList = channelPairMap.get(pKey);
		if (null == meList) {
			meList = new ArrayList<MapElement>();
			channelPairMap.put(pKey, meList);
		}
		meList.add(me);
	}

	public java.util.Map<EKey, MapElement> getChannelMap() {
		return channelMap;
	}

	public java.util.Map<PKey, List<MapElement>> getChannelPairMap() {
		return channelPairMap;
	}

	public void addLevelMapElement(MapElement me) {
		me.setType(MapElement.Type.LEVEL);

		EKey eKey = new EKey(me);
		levelMap.put(eKey, me);

		PKey pKey = new PKey(me);
		List<MapElement> meList = levelPairMap.get(pKey);
		if (null == meList) {
			meList = new ArrayList<MapElement>();
			levelPairMap.put(pKey, meList);
		}
		meList.add(me);

		// also register the level under its code shifted by the aux code
		if (null != me.getAuxCode() && me.getAuxCode() > 0) {

			// A null, zero or negative aux code skips this, so such a level sits in one pair list
			// only. A new PKey is built rather than changing pKey, which is already a key in the
			// map.
			PKey pKey1 = new PKey(me);
			// The cast wraps on overflow: code 10 with aux 5 gives 15, but code 32767 with aux 1
			// gives -32768.
			pKey1.setCode((short) (pKey1.getCode() + me.getAuxCode()));
			List<MapElement> meList1 = levelPairMap.get(pKey1);
			if (null == meList1) {
				meList1 = new ArrayList<MapElement>();
				levelPairMap.put(pKey1, meList1);
			}
			meList1.add(me);

		}
	}

	public java.util.Map<EKey, MapElement> getLevelMap() {
		return levelMap;
	}

	public java.util.Map<PKey, List<MapElement>> getLevelPairMap() {
		return levelPairMap;
	}

	public java.util.Map<EKey, MapElement> getCommandMap() {
		return commandMap;
	}

	public java.util.Map<EKey, MapElement> getStringMap() {
		return stringMap;
	}

}
