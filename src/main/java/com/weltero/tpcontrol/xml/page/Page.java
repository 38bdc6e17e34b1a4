/*
 * Models one touch-panel page or popup read from XML, holding its buttons, show and hide animation
 * settings, and a list of states of which only the first is used. After unmarshalling,
 * postUnmarshal runs the parent's step and then each button's. At runtime the page tracks, in
 * transient fields, the names of popups visible on it and the coordinates at which each popup was
 * placed, resolving popup names to pages through TP4DataHelper for group filtering and position
 * resets. Many overridden state, level, string and command accessors return fixed values or null,
 * or do nothing.
 */
package com.weltero.tpcontrol.xml.page;

import android.util.Log;

import com.weltero.tpcontrol.xml.PostUnmarshal;
import com.weltero.tpcontrol.xml.TP4DataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Page extends XMLElement implements PostUnmarshal {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the runtime class's simple name, used as the log tag.
	 */
	private final String TAG = getClass().getSimpleName();

	private LinkedList<Button> buttons = new LinkedList<Button>();

	private String description;
	private String group;
	private Integer timeout;
	private int resetPos = 0;
	private boolean modal = false;
	private ShowEffect showEffect = ShowEffect.NONE;
	private int showTime;
	private ShowEffect hideEffect = ShowEffect.NONE;
	private int hideTime;
	private int showLocX;
	private int hideLocX;
	private int showLocY;
	private int hideLocY;

	private List<State> states = new ArrayList<State>();

	private boolean subPage = false;

	/**
	 * Maps a popup name to its stored coordinate list. It is transient, so it is null after
	 * deserialization, and each accessor below creates it empty on first use.
	 */
	private transient Map<String, List<Integer>> locatePopup;

	/**
	 * names of the popups visible on this page
	 */
	private transient LinkedList<String> visiblePopups;

	private boolean isShow;

	public enum ShowEffect {
		NONE(0x00), FADE(0x01), SLIDE_FROM_LEFT(0x02), SLIDE_FROM_RIGHT(0x03), SLIDE_FROM_TOP(0x04), SLIDE_FROM_BOTTOM(
				0x05), SLIDE_FROM_LEFT_FADE(0x06), SLIDE_FROM_RIGHT_FADE(0x07), SLIDE_FROM_TOP_FADE(0x08), SLIDE_FROM_BOTTOM_FADE(
				0x09);

		private final int effect;

		ShowEffect(int effect) {
			this.effect = effect;
		}

		/**
		 * Scans the constants in order and returns null for an unknown code, for example parse(3)
		 * gives SLIDE_FROM_RIGHT while parse(10) gives null.
		 */
		public static ShowEffect parse(int effect) {
			for (ShowEffect e : ShowEffect.values()) {
				if (e.effect == effect)
					return e;
			}
			return null;
		}
	}

	public Page() {
		Log.i(TAG, "constructor Page().....");
	}

	public boolean isSubPage() {
		return subPage;
	}

	public void setSubPage(boolean subPage) {
		this.subPage = subPage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public LinkedList<Button> getButtons() {
		return buttons;
	}

	public Button getButtonById(int buttonId) {
		Button button = null;

		// Iteration holds the list's own lock, so it excludes only writers that also lock on the
		// list returned by getButtons; the first button with a matching id wins, and null means
		// none matched.
		synchronized (buttons) {
			for (Button b : buttons) {
				if (b.getId() == buttonId) {
					button = b; 
				break;
				}
			}
		}
		return button;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public Integer getTimeout() {
		// A timeout that was never set reads as 0 instead of null.
		return (timeout == null ? 0 : timeout);
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public int getResetPos() {
		return resetPos;
	}

	public void setResetPos(int resetPos) {
		this.resetPos = resetPos;
	}

	public boolean isModal() {
		return modal;
	}

	public void setModal(boolean modal) {
		this.modal = modal;
	}

	public ShowEffect getShowEffect() {
		return showEffect;
	}

	public void setShowEffect(ShowEffect showEffect) {
		this.showEffect = showEffect;
	}

	public int getShowTime() {
		// The stored time counts only when an effect is set, so with NONE and showTime 500 this
		// returns 0; getHideTime follows the same rule.
		return (showEffect == ShowEffect.NONE ? 0 : showTime);
	}

	public void setShowTime(int showTime) {
		this.showTime = showTime;
	}

	public ShowEffect getHideEffect() {
		return hideEffect;
	}

	public void setHideEffect(ShowEffect hideEffect) {
		this.hideEffect = hideEffect;
	}

	public int getHideTime() {
		return (hideEffect == ShowEffect.NONE ? 0 : hideTime);
	}

	public void setHideTime(int hideTime) {
		this.hideTime = hideTime;
	}

	public int getShowLocX() {
		return showLocX;
	}

	public void setShowLocX(int showLocX) {
		this.showLocX = showLocX;
	}

	public int getHideLocX() {
		return hideLocX;
	}

	public void setHideLocX(int hideLocX) {
		this.hideLocX = hideLocX;
	}

	public int getShowLocY() {
		return showLocY;
	}

	public void setShowLocY(int showLocY) {
		this.showLocY = showLocY;
	}

	public int getHideLocY() {
		return hideLocY;
	}

	public void setHideLocY(int hideLocY) {
		this.hideLocY = hideLocY;
	}

	public State getState() {
		// Throws IndexOutOfBoundsException if no state has been added.
		return states.get(0);
	}

	public void setState(State state) {
		// Inserts at the front instead of replacing, so older states shift back and the list
		// grows, while getState returns the newest.
		states.add(0, state);
	}

	/**
	 * the visible popups on this page
	 */
	public LinkedList<String> getVisiblePopups() {
		if (visiblePopups == null) {
			visiblePopups = new LinkedList<String>();
		}
		return visiblePopups;
	}

	/**
	 * the visible popups on this page in group
	 */
	public synchronized LinkedList<String> getVisiblePopups(String group) {
		// Builds a new list on each call, keeping only visible popup names whose page belongs to
		// the given group; a null group, an unknown page name or a page without a group is
		// skipped.
		LinkedList<String> popupGroup = new LinkedList<String>();
		Page pp; 

		// If no popup has been made visible, the list is never created and the result is empty.
		if (visiblePopups != null) {
			for (String pg : visiblePopups) {
				pp = TP4DataHelper.getPageByName(pg);
				if (group != null && pp != null && group.equals(pp.getGroup())) {
					popupGroup.add(pg);
				}
			}

			return popupGroup;
		}

		return popupGroup;
	}

	@Override
	public String toString() {
		return "Page [addressPort=" + getAddressPort() + ", addressCode=" + getAddressCode() + ", bottonList="
				+ buttons + ", channelPort=" + getChannelPort() + ", channelCode=" + getChannelCode()
				+ ", description=" + description + ", group=" + group + ", hideEffect=" + hideEffect + ", hideLocX="
				+ hideLocX + ", hideLocY=" + hideLocY + ", hideTime=" + hideTime + ", left=" + getX() + ", modal="
				+ modal + ", name=" + getName() + ", pageID=" + getId() + ", resetPos=" + resetPos + ", showEffect="
				+ showEffect + ", showLocX=" + showLocX + ", showLocY=" + showLocY + ", showTime=" + showTime
				+ ", state=" + states + ", timeout=" + timeout + ", top=" + getY() + ", width=" + getWidth()
				+ ", height=" + getHeight() + "]";
	}

	@Override
	public void postUnmarshal() {
		super.postUnmarshal();

		// Each button finishes its own post-processing after the parent's step has run.
		if (buttons != null) {
			for (PostUnmarshal pu : buttons) {
				pu.postUnmarshal();
			}
			return;
		}
	}

	public void addPopup(String popupName, List<Integer> coordinate) {
		if (locatePopup == null) {
			locatePopup = new HashMap<String, List<Integer>>();
		}

		// A second call with the same name replaces the earlier coordinates.
		locatePopup.put(popupName, coordinate);
	}

	// the stored position is dropped only for popups that reset their position
	public void removePopup(String popupName) {
		if (locatePopup == null) {
			locatePopup = new HashMap<String, List<Integer>>();
		}

		Page popup = TP4DataHelper.getPageByName(popupName);
		// Only a popup whose resetPos is exactly 1 loses its stored position; an unknown name or
		// any other value keeps it, so the popup reopens where it was.
		if (popup != null && popup.getResetPos() == 1) {
			locatePopup.remove(popupName);
		}
	}

	public List<Integer> getPopup(String popupName) {
		if (locatePopup == null) {
			locatePopup = new HashMap<String, List<Integer>>();
		}

		// Returns null both when no entry exists and when null was stored; isContainsPopup tells
		// these cases apart.
		return locatePopup.get(popupName);
	}

	public boolean isContainsPopup(String popupName) {
		if (locatePopup == null) {
			locatePopup = new HashMap<String, List<Integer>>();
		}

		return locatePopup.containsKey(popupName);
	}

	@Override
	public int getStateCount() {
		// Always reports one state, yet getStateByIndex accepts index 0 or 1, and both map to the
		// first stored state.
		return 1;
	}

	@Override
	public State getStateByIndex(int index) {
		State state = null;

		if (index == 0 || index == 1) {
			// The caught exception turns an empty state list into a null result; any other index
			// also gives null.
			try {
				state = states.get(0);
			} catch (Exception e) {
			}
		}

		return state;
	}

	@Override
	public Integer getParent() {
		// Pages report parent 0 and their own name as parent name.
		return 0;
	}

	@Override
	public void checkStateCount() {
	}

	@Override
	public String getParentName() {
		return getName();
	}

	@Override
	public Short getLevelCode() {
		return null;
	}

	@Override
	public Short getLevelPort() {
		return null;
	}

	@Override
	public void setLevelCode(Short levelCode) {
	}

	@Override
	public void setLevelPort(Short levelPort) {
	}

	@Override
	public List<State> getStates() {
		return states;
	}

	@Override
	public Short getLevelAuxCode() {
		return null;
	}

	@Override
	public void setLevelAuxCode(Short auxCode) {
	}

	@Override
	public Short getStringPort() {
		return null;
	}

	@Override
	public void setStringPort(Short stringPort) {
	}

	@Override
	public Short getCommandPort() {
		return null;
	}

	@Override
	public void setCommandPort(Short commandPort) {
	}

	/**
	 * Unlike the popup fields, this flag is not transient and is kept when the page is serialized.
	 */
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean isShow() {
		return isShow;
	}

	@Override
	public void correctBordersForBargraph() {
	}
}
