/*
 * Holds the data of a page, a popup or a subpage, told apart by popupType, together with its child
 * buttons, show and hide animations, timings and positions. Popup listeners are notified when
 * modality changes, and setResetPos fires the position and size events from BaseModel. The correct
 * method adjusts the drag group against the children. The fields are package-private, so the
 * marshaller in this package reads and writes them directly.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.enums.PopupAnimation;
import com.weltero.tpcontrol.tp4.model.listeners.PopupModelListener;

import java.io.Serializable;
import java.util.ArrayList;

/*
  PageModel
  ModelObj for a page, a popup or a subpage, depending on popupType.
 */
public final class PageModel extends BaseModel implements Serializable {

  /**
   * Values of popupType. setPopupType does not check its argument, so any other value makes
   * isPage, isPopup and isSubPage all return false.
   */
  public static final int POPUP_TYPE_PAGE = 0;
  public static final int POPUP_TYPE_POPUP = 1;
  public static final int POPUP_TYPE_SUBPAGE = 2;

  /**
   * getChildren returns this list itself, so callers edit the page's children in place.
   */
  final ArrayList<ButtonModel> children = new ArrayList<ButtonModel>();
  private final ArrayList<PopupModelListener> listeners = new ArrayList<PopupModelListener>();
  int showTime;
  int hideTime;
  int timeout;
  PopupAnimation hideEffect = PopupAnimation.NONE;
  PopupAnimation showEffect = PopupAnimation.NONE;
  int hideLocX;
  int hideLocY;
  int showLocX;
  int showLocY;
  String group;
  boolean isModal;
  boolean resetPos;
  int popupType = POPUP_TYPE_PAGE;

  // popups whose name starts with "_" are system popups
  public boolean isSystemOrModal() {
    // True only for popups: a page or subpage is never reported, even when isModal is set or its
    // name starts with an underscore.
    return isPopup() && (isModal || getName().startsWith("_"));
  }

  public boolean isPopup() {
    return popupType == POPUP_TYPE_POPUP;
  }

  public boolean isPage() {
    return popupType == POPUP_TYPE_PAGE;
  }

  public boolean isSubPage() {
    return popupType == POPUP_TYPE_SUBPAGE;
  }

  public void setPopupType(int popupType) {
    this.popupType = popupType;
  }

  @Override
  public void addState(StateModel s) {
    // New states are inserted at the front, so the most recently added state sits at index 0, and
    // this page becomes that state's listener.
    states.add(0, s);
    s.setListener(this);
  }

  public ArrayList<ButtonModel> getChildren() {
    return children;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String g) {
    this.group = g;
  }

  public PopupAnimation getHideEffect() {
    return hideEffect;
  }

  public void setHideEffect(PopupAnimation hideEffect) {
    this.hideEffect = hideEffect;
  }

  public int getHideLocX() {
    return hideLocX;
  }

  public void setHideLocX(int hideLocX) {
    this.hideLocX = hideLocX;
  }

  public int getHideLocY() {
    return hideLocY;
  }

  public void setHideLocY(int hideLocY) {
    this.hideLocY = hideLocY;
  }

  public int getHideTime() {
    return hideTime;
  }

  public void setHideTime(int hideTime) {
    this.hideTime = hideTime;
  }

  public PopupAnimation getShowEffect() {
    return showEffect;
  }

  public void setShowEffect(PopupAnimation showEffect) {
    this.showEffect = showEffect;
  }

  public int getShowLocX() {
    return showLocX;
  }

  public void setShowLocX(int showLocX) {
    this.showLocX = showLocX;
  }

  public int getShowLocY() {
    return showLocY;
  }

  public void setShowLocY(int showLocY) {
    this.showLocY = showLocY;
  }

  public int getShowTime() {
    return showTime;
  }

  public void setShowTime(int showTime) {
    this.showTime = showTime;
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public boolean isResetPos() {
    return resetPos;
  }

  /**
   * Both position and size events fire, in that order, and only when the value actually changes.
   */
  public void setResetPos(boolean resetPos) {
    boolean oldValue = this.resetPos;
    if (oldValue != resetPos) {
      this.resetPos = resetPos;
      firePositionChanged();
      fireSizeChanged();
    }
  }

  public void addPopupListener(PopupModelListener l) {
    // Null is ignored. The same listener added twice is stored twice and notified twice.
    if (l != null) {
      this.listeners.add(l);
    }
  }

  public boolean isModal() {
    return isModal;
  }

  public void setModal(boolean isModal) {
    // Modality can change only on a popup, so popupType must be set first; on a page or subpage
    // the call is ignored. Listeners hear about it only on a real change.
    if (isPopup()) {
      boolean oldval = this.isModal;
      if (isModal != oldval) {
        this.isModal = isModal;
        fireModalityChangeEvent();
      }
    }
  }

  public void removePopupListener(PopupModelListener l) {
    if (l != null) {
      this.listeners.remove(l);
    }
  }

  /**
   * Updates the coordinates without notifying any listener.
   */
  public void setHideEffectPosition(int x, int y) {
    if (hideLocX != x) {
      hideLocX = x;
    }
    if (hideLocY != y) {
      hideLocY = y;
    }
  }

  private void fireModalityChangeEvent() {

    for (int i = 0; i < listeners.size(); ++i) {
      PopupModelListener pl = listeners.get(i);
      pl.onModalityChange();
    }

  }

  public void setShowEffectPosition(int x, int y) {
    if (showLocX != x) {
      showLocX = x;
    }
    if (showLocY != y) {
      showLocY = y;
    }

  }

  @Override
  public void correct() {
    super.correct();

    // A popup not itself in drag group 1 moves to group 2 if any child is in group 1, and the
    // search stops at the first such child. Example: a popup in group 0 with children in groups 0
    // and 1 ends in group 2, while a popup already in group 1 is left unchanged.
    if (isPopup() && getDraggableGroup() != 1) {
      for (ButtonModel sub : getChildren()) {
        if (sub.getDraggableGroup() == 1) {
          draggableGroup = 2; // a child uses drag group 1, so the popup takes group 2
          return;
        }
      }
    }

  }

}
