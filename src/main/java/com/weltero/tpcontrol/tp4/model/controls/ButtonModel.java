/*
 * Holds the configuration and live state of one touch-panel button: level, command and string
 * ports and codes, range and animation settings, text-input and bargraph options, page flips, and
 * a list of sub-pages shown inside the button. Setters that change drawing compare against the
 * current value and call fireViewChanged only on a real change. Enable and visibility changes go
 * to the ButtonModelListener list, and feedback changes go to the ControllerListener. correct()
 * derives the level port codes and adjusts state borders and text after the fields are filled. The
 * sub-page methods keep the sub-page name list, its total length and the anchor index in step,
 * then call sce, which works out the visible names and sends them through SCECommandHandler.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.SCECommandHandler;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.enums.ButtonType;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;
import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.enums.LevelControl;
import com.weltero.tpcontrol.tp4.model.enums.LevelFunction;
import com.weltero.tpcontrol.tp4.model.enums.PageAnimation;
import com.weltero.tpcontrol.tp4.model.enums.Slider;
import com.weltero.tpcontrol.tp4.model.enums.TouchStyle;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.PageFlip;
import com.weltero.tpcontrol.tp4.model.info.SubPageSet;
import com.weltero.tpcontrol.tp4.model.listeners.ButtonModelListener;
import com.weltero.tpcontrol.tp4.model.listeners.ControllerListener;
import com.weltero.tpcontrol.tp4.model.listeners.SubPageViewListener;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Модель кнопки
 */
public final class ButtonModel extends BaseModel implements Serializable {

  /**
   * One default of 200 shared by both animation times and both range times.
   */
  private static final int DEFAULT_ANIMATION_TIME = 200;
  int animTimeUp = DEFAULT_ANIMATION_TIME;
  int animTimeDown = DEFAULT_ANIMATION_TIME;

  /**
   * isDisabled and isHidden also decide isMovebleElement and raise the enable and visibility
   * events in their setters.
   */
  boolean isAutoRepeat;
  boolean isDisabled;
  boolean isFocused;
  boolean isHidden;
  boolean isMultiLine;

  int rangeUpTime = DEFAULT_ANIMATION_TIME;
  int rangeDownTime = DEFAULT_ANIMATION_TIME;

  /**
   * The getters return these lists themselves, not copies, so callers change the model's own data.
   */
  final ArrayList<String> strings = new ArrayList<>();
  final ArrayList<PageFlip> pageFlips = new ArrayList<>();

  final ArrayList<String> commands = new ArrayList<>();

  /**
   * correct() overrides the 0..255 default with 0..stateCount-1 for channel port 0 codes 201 to
   * 238.
   */
  int rangeHigh = 255;

  int rangeLow;
  boolean isExternal;
  int rangeDragIncrement;

  boolean isRangeInvert;
  boolean isRangeAuxInvert;

  boolean hasDateTimeMarker = false;

  /**
   * Transient, so it is null after deserialization until set again; fireFeedbackChange checks for
   * null.
   */
  private transient ControllerListener controllerListener;

  /**
   * A level code of 0 means the button has no level, because hasLevel needs a value above 0.
   * setLevelCode keeps the aux code one above the level code.
   */
  short levelCode = 0;
  short auxLevelCode = 0;
  short levelPort = 1;
  short commandPort = 1;
  /**
   * Both port codes are only computed in correct(), so they stay at 0 or hold stale values until
   * it runs.
   */
  int levelPortCode;
  int auxLevelPortCode;
  short stringPort = 1;

  ButtonType buttonType = ButtonType.GENERAL;
  TouchStyle touchStyle = TouchStyle.ACTIVE_TOUCH;

  Cursor cursor;

  float levelValue;

  LevelControl levelControlType = LevelControl.NONE;

  int levelControlValue;

  int levelControlRepeatTime;

  String inputMask;

  String passChar;

  int cursorColor;

  int maxTextLength;

  int passwordProtection;
  PageAnimation pageFlipAnimationId;
  int pageFlipAnimationTime;

  LevelFunction levelFunction = LevelFunction.DISPLAY_ONLY;

  Feedback feedback = Feedback.CHANNEL;

  /**
   * Holds the same listeners that are also registered with the base model. This local list only
   * serves the enable and visibility events.
   */
  private final ArrayList<ButtonModelListener> listeners = new ArrayList<>();

  int sliderColor;

  String parentName;

  int parent;

  Slider slider;


  boolean isAbovePopup;

  boolean isDirHorBargraph;


  /**
   * Takes effect only for MULTISTATE_GENERAL buttons; for other types the flag is left as it is.
   * Setting true is ignored while auto-repeat is on with ON feedback, but clearing it always works
   * for multistate buttons.
   */
  public void setWasCommandANI(boolean b) {
    if (this.buttonType == ButtonType.MULTISTATE_GENERAL) {
      if (b) {
        if (!(isAutoRepeat && feedback == Feedback.ON)) {
          isWasCommandANI = true;
        }
      } else {
        isWasCommandANI = false;
      }
    }
  }

  public boolean wasCommandANI() {
    return isWasCommandANI;
  }

  @Override
  public void onStateChange(int stateIndex) {
    // For bargraphs a state change refreshes the whole view instead of going through the base
    // handling.
    if (this.buttonType == ButtonType.BARGRAPH) {
      fireViewChanged();
    } else {
      super.onStateChange(stateIndex);
    }
  }

  @Override
  public void onDynamicChange(int index, String dynamicName, boolean enabled) {
    // Bargraphs turn dynamic-image changes into show or hide events by name, and the index is not
    // used.
    if (this.buttonType == ButtonType.BARGRAPH) {
      if (enabled) {
        fireDynamicShowingEvent(dynamicName);
      } else {
        fireDynamicHidingEvent(dynamicName);
      }
    } else {
      super.onDynamicChange(index, dynamicName, enabled);
    }
  }

  @Override
  public void onIconChange(int index, int fromSlot, int toSlot) {
    // Bargraphs forward only the slot pair, and the index is not used.
    if (this.buttonType == ButtonType.BARGRAPH) {
      fireIconChangedEvent(fromSlot, toSlot);
    } else {
      super.onIconChange(index, fromSlot, toSlot);
    }
  }

  public void setBorders(ArrayList<Border> borders) {
    // With one border, or on any type other than GENERAL, the first border applies to all states.
    // For a non-GENERAL button an empty list throws IndexOutOfBoundsException from get(0). On
    // GENERAL, an empty list or more than two borders changes nothing.
    if (borders.size() == 1 || this.buttonType != ButtonType.GENERAL) {
      //Устанавливает границу для всех состояний
      setBorder(borders.get(0));
    } else if (borders.size() == 2) {
      //Устанавливаем границы для каждого состояния, как первое так и последнее
      for (short number = 0; number < stateCount && number <= 1; number++) {
        StateModel state = states.get(number);
        if (state != null) {
          state.setBorder(borders.get(number));
        }
      }
    }
  }

  /**
   * Устанавливает границы
   *
   * @param borders список границ
   */
  public void setBordersForStates(ArrayList<Border> borders, Collection<Short> statesForChanges) {
    // State numbers in statesForChanges are 1-based and 0 means all states. For example, {1, 2}
    // changes getState(0) and getState(1). A null collection changes nothing, and the two-border
    // branch ignores the collection.
    if (borders.size() == 1 || this.buttonType != ButtonType.GENERAL) {
      if (statesForChanges != null && statesForChanges.contains((short) 0)) {
        //Устанавливает границу для всех состояний
        setBorder(borders.get(0));
      } else if (statesForChanges != null) {
        for (Short number : statesForChanges) {
          StateModel state = this.getState(number - 1);
          if (state != null) {
            state.setBorder(borders.get(0));
          }
        }
      }
    } else if (borders.size() == 2) {
      //Устанавливаем границы для каждого состояния, как первое так и последнее
      for (short number = 0; number < stateCount && number <= 1; number++) {
        StateModel state = states.get(number);
        if (state != null) {
          state.setBorder(borders.get(number));
        }
      }
    }
  }


  public boolean hasDateTimeMarker() {
    return hasDateTimeMarker;
  }

  public void setDateTimeMarker(boolean hasDateTimeMarker) {
    // A view refresh happens only when the flag actually flips.
    if (this.hasDateTimeMarker != hasDateTimeMarker) {
      this.hasDateTimeMarker = hasDateTimeMarker;
      fireViewChanged();
    }
  }

  public boolean getSubPageShowSubpages() {
    return subPageShowSubpages;
  }

  public void setSubPageShowSubpages(int showSubpages) {
    // Any non-zero value counts as true.
    this.subPageShowSubpages = (showSubpages != 0);
  }

  public int getAnimTimeDown() {
    return animTimeDown;
  }

  public void setAnimTimeDown(int animTimeDown) {
    this.animTimeDown = animTimeDown;
  }

  public int getAnimTimeUp() {
    return animTimeUp;
  }

  public void setAnimTimeUp(int animTimeUp) {
    this.animTimeUp = animTimeUp;
  }

  public short getAuxLevelCode() {
    return auxLevelCode;
  }

  /**
   * Boxes the int computed in correct(); it is 0 before correct() has run.
   */
  public Integer getAuxLevelPortCode() {
    return auxLevelPortCode;
  }

  public ButtonType getButtonType() {
    return buttonType;
  }

  public void setButtonType(ButtonType buttonType) {
    this.buttonType = buttonType;
  }

  public short getCommandPort() {
    return commandPort;
  }

  /**
   * Unboxes the argument, so null throws NullPointerException. setLevelPort and setStringPort
   * behave the same way.
   */
  public void setCommandPort(Short commandPort) {
    this.commandPort = commandPort;
  }

  public ArrayList<String> getCommands() {
    return commands;
  }

  public Cursor getCursor() {
    return cursor;
  }

  public void setCursor(Cursor cursor) {
    if (this.cursor != cursor) {
      this.cursor = cursor;
      fireViewChanged();
    }
  }

  public int getCursorColor() {
    return cursorColor;
  }

  public void setCursorColor(int cursorColor) {
    if (this.cursorColor != cursorColor) {
      this.cursorColor = cursorColor;
      fireViewChanged();
    }
  }

  public Feedback getFeedback() {
    return feedback;
  }

  public void setFeedback(Feedback feedback) {
    // A feedback change is reported to the controller listener, not to the view listeners.
    if (this.feedback != feedback) {
      this.feedback = feedback;
      fireFeedbackChange();
    }
  }

  public String getInputMask() {
    return inputMask;
  }

  public void setInputMask(String inputMask) {
    // Compared through ModelsHelper.areEqual, and the view is refreshed only when that reports a
    // difference.
    if (!ModelsHelper.areEqual(this.inputMask, inputMask)) {
      this.inputMask = inputMask;
      fireViewChanged();
    }
  }

  public short getLevelCode() {
    return levelCode;
  }

  public void setLevelCode(short levelCode) {
    this.levelCode = levelCode;
    // The aux code follows the level code. For example, 5 gives 6 and 0 gives 0. The port codes
    // are not updated until correct() runs again.
    this.auxLevelCode = (short) (levelCode == 0 ? 0 : levelCode + 1);
  }

  public int getLevelControlRepeatTime() {
    return levelControlRepeatTime;
  }

  public void setLevelControlRepeatTime(int levelControlRepeatTime) {
    this.levelControlRepeatTime = levelControlRepeatTime;
  }

  public LevelControl getLevelControlType() {
    return levelControlType;
  }

  public void setLevelControlType(LevelControl levelControlType) {
    this.levelControlType = levelControlType;
  }

  public int getLevelControlValue() {
    return levelControlValue;
  }

  public void setLevelControlValue(int levelControlValue) {
    this.levelControlValue = levelControlValue;
  }

  public LevelFunction getLevelFunction() {
    return levelFunction;
  }

  public void setLevelFunction(LevelFunction levelFunction) {
    this.levelFunction = levelFunction;
  }

  public short getLevelPort() {
    return levelPort;
  }

  public void setLevelPort(Short levelPort) {
    this.levelPort = levelPort;
  }

  public Integer getLevelPortCode() {
    return levelPortCode;
  }

  public float getLevelValue() {
    return levelValue;
  }

  public void setLevelValue(float levelValue) {
    // The value is always stored, but only bargraph types redraw. For other types the change is
    // silent.
    if (this.levelValue != levelValue) {
      this.levelValue = levelValue;
      switch (getButtonType()) {
        case BARGRAPH:
        case MULTISTATE_BARGRAPH:
          fireViewChanged();
          break;
      }
    }
  }

  public int getMaxTextLength() {
    return maxTextLength;
  }

  public void setMaxTextLength(int maxTextLength) {
    if (this.maxTextLength != maxTextLength) {
      this.maxTextLength = maxTextLength;
      fireViewChanged();
    }
  }

  public PageAnimation getPageFlipAnimationId() {
    return pageFlipAnimationId;
  }

  public void setPageFlipAnimationId(PageAnimation id) {
    this.pageFlipAnimationId = id;
  }

  public int getPageFlipAnimationTime() {
    return pageFlipAnimationTime;
  }

  public void setPageFlipAnimationTime(int time) {
    this.pageFlipAnimationTime = time;
  }

  public ArrayList<PageFlip> getPageFlips() {
    return pageFlips;
  }

  public Integer getParent() {
    return parent;
  }

  public void setParent(Integer parent) {
    this.parent = parent;
  }

  public String getParentName() {
    return parentName;
  }

  public void setParentName(String parentName) {
    this.parentName = parentName;
  }

  public String getPassChar() {
    return passChar;
  }

  public void setPassChar(String passChar) {
    this.passChar = passChar;
  }

  public int getPasswordProtection() {
    return passwordProtection;
  }

  public void setPasswordProtection(int passwordProtection) {
    if (this.passwordProtection != passwordProtection) {
      this.passwordProtection = passwordProtection;
      fireViewChanged();
    }
  }

  public boolean hasPasswordProtection() {
    // Any positive value counts as protected; 0 or a negative value does not.
    return passwordProtection > 0;
  }

  public int getRangeDownTime() {
    return rangeDownTime;
  }

  public void setRangeDownTime(int rangeDownTime) {
    if (this.rangeDownTime != rangeDownTime) {
      this.rangeDownTime = rangeDownTime;
      fireViewChanged();
    }
  }

  public int getRangeDragIncrement() {
    return rangeDragIncrement;
  }

  public void setRangeDragIncrement(int rangeDragIncrement) {
    if (this.rangeDragIncrement != rangeDragIncrement) {
      this.rangeDragIncrement = rangeDragIncrement;
      fireViewChanged();
    }
  }

  public int getRangeHigh() {
    return rangeHigh;
  }

  public void setRangeHigh(int rangeHigh) {
    if (this.rangeHigh != rangeHigh) {
      this.rangeHigh = rangeHigh;
      fireViewChanged();
    }
  }

  public int getRangeLow() {
    return rangeLow;
  }

  public void setRangeLow(int rangeLow) {
    if (this.rangeLow != rangeLow) {
      this.rangeLow = rangeLow;
      fireViewChanged();
    }
  }

  public int getRangeUpTime() {
    return rangeUpTime;
  }

  public void setRangeUpTime(int rangeUpTime) {
    if (this.rangeUpTime != rangeUpTime) {
      this.rangeUpTime = rangeUpTime;
      fireViewChanged();
    }
  }

  public Slider getSlider() {
    return slider;
  }

  public void setSlider(Slider slider) {
    if (!ModelsHelper.areEqual(this.slider, slider)) {
      this.slider = slider;
      fireViewChanged();
    }
  }

  public int getSliderColor() {
    return sliderColor;
  }

  public void setSliderColor(int sliderColor) {
    if (this.sliderColor != sliderColor) {
      this.sliderColor = sliderColor;
      fireViewChanged();
    }
  }

  public Short getStringPort() {
    return stringPort;
  }

  public void setStringPort(Short stringPort) {
    this.stringPort = stringPort;
  }

  public ArrayList<String> getStrings() {
    return strings;
  }

  public TouchStyle getTouchStyle() {
    return touchStyle;
  }

  public void setTouchStyle(TouchStyle touchStyle) {
    this.touchStyle = touchStyle;
  }

  public void setControllerListener(ControllerListener listener) {
    this.controllerListener = listener;
  }

  public void addButtonListener(ButtonModelListener listener) {
    // Null is ignored. The listener goes both to the base model and to the local list. Adding the
    // same one twice gives two local entries, so the enable and visibility events would reach it
    // twice.
    if (listener != null) {
      super.addListener(listener);
      listeners.add(listener);
    }
  }

  public void addPageFlip(PageFlip item) {
    pageFlips.add(item);
  }

  public void clearPageFlips() {
    pageFlips.clear();
  }

  @Override
  public void correct() {
    // The base correction runs first, so state count and states are settled before the code below
    // reads them.
    super.correct();

    // The aux port code shares levelPort with the main code; only the code differs.
    levelPortCode = ModelsHelper.createPortCode(levelPort, levelCode);
    auxLevelPortCode = ModelsHelper.createPortCode(levelPort, auxLevelCode);

    // For channel port 0 with codes 201 to 238, the range is tied to the state count. For example,
    // 10 states give 0..9.
    if (getChannelPort() == 0 && getChannelCode() >= 201 && getChannelCode() <= 238) {
      this.rangeLow = 0;
      this.rangeHigh = getStateCount() - 1;
    }

    switch (buttonType) {
      case BARGRAPH:
        // A bargraph with more than two states whose state 2 has no border borrows the border and
        // border color of state 1.
        if (getStateCount() > 2) {
          StateModel stateOn = getState(2);
          Border borderOn = stateOn == null ? null : stateOn.getBorder();
          if (borderOn == null) {
            StateModel stateOff = getState(1);
            Border borderOff = stateOff == null ? null : stateOff.getBorder();
            if ((borderOff != null) && (stateOn != null)) {
              stateOn.setBorder(borderOff);
              stateOn.setBorderColor(stateOff.getBorderColor());
            }
          }
        }
        break;

      case TEXT_INPUT:
        // Text input: both the first and last states become top-left. The last state copies font
        // and effect from the first and drops its own text model. The first state's text model
        // gets a visible cursor and becomes editable.
        StateModel state1 = getState(getFirstStateIndex());
        StateModel state2 = getState(getLastStateIndex());

        state1.setTextJustification(Justification.TOP_LEFT);
        state2.setTextJustification(Justification.TOP_LEFT);

        state2.setFontIndex(state1.getFontIndex());
        state2.setTextEffect(state1.getTextEffect());
        state2.setTextModel(null);

        TextModel textModel = state1.getTextModel();
        textModel.setCursorVisible(true);
        textModel.setTextEditable(true);

        break;
    }
  }

  public boolean hasAuxLevel() {
    // Only a joystick with a level code above 0 has an aux level.
    return (buttonType == ButtonType.JOYSTICK) && hasLevel();
  }

  public boolean hasLevel() {
    return levelCode > 0;
  }

  public boolean hasPageFlips() {
    return !pageFlips.isEmpty();
  }

  public boolean isAbovePopup() {
    return isAbovePopup;
  }

  public void setAbovePopup(boolean abovePopup) {
    isAbovePopup = abovePopup;
  }

  public boolean isAutoRepeat() {
    return isAutoRepeat;
  }

  public void setAutoRepeat(boolean isAutoRepeat) {
    this.isAutoRepeat = isAutoRepeat;
  }

  public boolean isDirHorBargraph() {
    return isDirHorBargraph;
  }

  public void setDirHorBargraph(boolean dirHorBargraph) {
    if (isDirHorBargraph != dirHorBargraph) {
      this.isDirHorBargraph = dirHorBargraph;
      fireViewChanged();
    }
  }

  public boolean isDisabled() {
    return isDisabled;
  }

  public void setDisabled(boolean disabled) {
    if (isDisabled != disabled) {
      isDisabled = disabled;
      fireEnableStateChange();
    }
  }

  public boolean isFocused() {
    return isFocused;
  }

  /**
   * Устанавливает состояние фокуса для элемента
   *
   * @param isFocused статус фокуса
   */
  public void setFocused(boolean isFocused) {
    // Focus moves the button to its last state, and losing focus moves it back to its first state.
    if (this.isFocused != isFocused) {
      this.isFocused = isFocused;
      this.setStateIndex(isFocused ? lastStateIndex : firstStateIndex);
      fireViewChanged();
    }
  }

  public boolean isHidden() {
    return isHidden;
  }

  public void setHidden(boolean hidden) {
    if (this.isHidden != hidden) {
      this.isHidden = hidden;
      fireVisibilityStateChange();
    }
  }

  public boolean isMultiLine() {
    return isMultiLine;
  }

  public void setMultiLine(boolean isMultiLine) {
    this.isMultiLine = isMultiLine;
  }

  public boolean isRangeAuxInvert() {
    return isRangeAuxInvert;
  }

  public void setRangeAuxInvert(boolean aRangeAuxInvert) {
    if (isRangeAuxInvert != aRangeAuxInvert) {
      isRangeAuxInvert = aRangeAuxInvert;
      fireViewChanged();
    }
  }

  public boolean isRangeInvert() {
    return isRangeInvert;
  }

  public void setRangeInvert(boolean aRangeInvert) {
    if (isRangeInvert != aRangeInvert) {
      isRangeInvert = aRangeInvert;
      fireViewChanged();
    }
  }

  public void removeButtonListener(ButtonModelListener listener) {
    if (listener != null) {
      super.removeListener(listener);
      listeners.remove(listener);
    }
  }

  private void fireEnableStateChange() {
    // Notifies only the listeners added through addButtonListener, in the order they were added.
    for (ButtonModelListener listener : listeners) {
      listener.onEnableStateChange();
    }
  }

  private void fireFeedbackChange() {
    if (controllerListener != null) {
      controllerListener.onFeedbackChange();
    }
  }

  private void fireVisibilityStateChange() {
    for (ButtonModelListener listener : listeners) {
      listener.onVisibilityStateChange();
    }
  }

  public boolean isExternal() {
    return isExternal;
  }

  public void setExternal(boolean isExternal) {
    this.isExternal = isExternal;
  }

  public boolean isMovebleElement() {
    // Only bargraph, multistate bargraph and joystick buttons can be dragged. They also need a
    // level function other than DISPLAY_ONLY, must be enabled and visible, and must not be
    // PASS_THROUGH.
    boolean isMoveble = false;
    switch (buttonType) {
      case BARGRAPH:
      case MULTISTATE_BARGRAPH:
      case JOYSTICK:
        if (levelFunction == LevelFunction.DISPLAY_ONLY || isDisabled || isHidden || touchStyle == TouchStyle.PASS_THROUGH) {
          isMoveble = false;
        } else {
          isMoveble = true;
        }
        break;
    }
    return isMoveble;
  }

  //========================================================================
  //                              SubPages
  //========================================================================

  boolean isWasCommandANI = false;
  /**
   * subPageSet is an id into the project's sub-page sets, and spacing is a percent of one sub-page
   * length. Anchor 0 is left/top, 1 is center and 2 is right/bottom. The anchor setter yields only
   * 0 or 2, so 1 comes only from this default. Orientation 0 is horizontal and any other value is
   * vertical.
   */
  int subPageSet = 0;
  int subPageSpacing = 0;
  int subPageOrientation = 0;
  int subPageArchorPosition = 1;
  boolean subPageShowSubpages = true;
  boolean subPageAllowDynamicReordering = false;
  boolean subPageScrollBar;
  int subPageScrollBarOffset;
  boolean subPageWrapSubpages;
  boolean subPageResetViewOnShow = false;


  //manual properties
  int subpageWidth = 0;
  /**
   * The size comes from the sub-page set, or from the first sub-page shown when no size is known.
   * subpageAllViewsLen is the running total kept by the add and subtract methods. The current
   * anchor indexes subpages and is -1 after hiding all.
   */
  int subpageHeight = 0;
  final ArrayList<String> subpages = new ArrayList<>();
  int subpageAllViewsLen = 0;
  int subpageCurrentArchorPosition = 0;
  int subPageViewWidth = 0;
  int subPageViewHeight = 0;

  // sub-page properties
  public int getSubPageSet() {
    return subPageSet;
  }

  public void setSubPageSet(Integer id) {
    subPageSet = id;
  }

  public void setSubPageSpacing(int spacing) {
    subPageSpacing = spacing;
  }

  public boolean getSubPageAllowDynamicReordering() {
    return subPageAllowDynamicReordering;
  }

  public void setSubPageAllowDynamicReordering(int allowDynamicReordering) {
    subPageAllowDynamicReordering = (allowDynamicReordering != 0);
  }

  public void setSubPageScrollBar(int subPageScrollBar) {
    this.subPageScrollBar = (subPageScrollBar != 0);
  }

  public void setSubPageScrollBarOffset(int subPageScrollBarOffset) {
    this.subPageScrollBarOffset = subPageScrollBarOffset;
  }

  public void setSubPageOrientation(String orientation) {
    this.subPageOrientation = (orientation != null && orientation.equalsIgnoreCase("vert")) ? 1 : 0;
  }

  public void setSubPageResetViewOnShow(int resetViewOnShow) {
    this.subPageResetViewOnShow = (resetViewOnShow != 0);
  }

  public void initSupages(Tp4Player player) {
    // An id missing from the project, or an empty set, leaves the list and size unchanged. The
    // view size and anchor are still computed below.
    SubPageSet subPageSetModel = player.tp4Project.subPageSets.get(getSubPageSet());
    if (subPageSetModel != null && subPageSetModel.getItems().size() > 0) {

      subpageWidth = subPageSetModel.getPageWidth();
      subpageHeight = subPageSetModel.getPageHeight();

      if (getSubPageShowSubpages()) {
        // Names are appended to the existing list. Unknown ids are logged and skipped, and an
        // IllegalArgumentException skips the id too.
        for (Integer page : subPageSetModel.getItems()) {
          try {
            String name = player.getSubPageName(page);
            if (name != null) {
              subpages.add(name);
              // Called after the add, so the size check inside sees the new page and spacing
              // counts only from the second page on.
              subpageAddAllViewsLen();
            } else {
              Logger.d("Undefined subpage name for id=%s", page);
            }
          } catch (IllegalArgumentException e) {
            continue;
          }
        }
      }
    }
    calcSubPageViewSize();
    initCurrentArchorPosition();
  }

  public void resetSubpagesPosition() {
    // The anchor goes back to its start position on show only when the project asks for it.
    if (subPageResetViewOnShow) {
      initCurrentArchorPosition();
    }
  }

  private void initCurrentArchorPosition() {
    if (subpages.size() > 0) {
      // Center picks the middle index, or the left of the two middle ones: 4 pages give 1 and 5
      // pages give 2. Anchor values outside 0..2 leave the position as it was.
      switch (getSubPageArchorPosition()) {
        case 0:
          subpageCurrentArchorPosition = 0;
          break;
        case 1:
          subpageCurrentArchorPosition = subpages.size() / 2 - (subpages.size() % 2 == 0 ? 1 : 0);
          break;
        case 2:
          subpageCurrentArchorPosition = subpages.size() - 1;
          break;
      }
    } else {
      subpageCurrentArchorPosition = 0;
    }
  }

  /**
   * Ширина сабстраницы
   */
  public int getSubPageWidth() {
    return subpageWidth;
  }

  /**
   * Высота сабстраницы
   */
  public int getSubPageHeight() {
    return subpageHeight;
  }

  /**
   * В зависимости от ориентации, либо ширина либо высота сабраздела
   */
  public int getSubPageLen() {
    return isVerticalSubPageOrientation() ? getSubPageHeight() : getSubPageWidth();
  }

  /**
   * Отступ непосредственно в пикселях
   */
  public int getSubPageSpacingInPixel() {
    // Spacing is a percent of the sub-page length along the orientation, truncated. For example,
    // width 100 at 10 gives 10 px and width 95 at 10 gives 9.
    return (int) ((float) (isVerticalSubPageOrientation() ? getSubPageHeight() : getSubPageWidth()) / 100.f * (float) subPageSpacing);
  }

  public int getSubPageArchorPosition() {
    return subPageArchorPosition;
  }

  public void setSubPageArchorPosition(String archorPosition) {
    // "l/t" in any case gives 0. Any other text, including null, gives 2.
    this.subPageArchorPosition = (archorPosition != null && archorPosition.equalsIgnoreCase("l/t")) ? 0 : 2;
  }

  public boolean getSubPageWrapSubpages() {
    // Wrapping needs the property, more than one sub-page, and a total length that exceeds the
    // button's own length by more than one sub-page. For example, total 320, button 200 and page
    // 100 gives 120 > 100, so wrap is on.
    boolean result = subPageWrapSubpages;
    if (result) {
      if (subpages.size() > 1) {
        int lenSubPage = getSubPageLen();
        int lenView = isVerticalSubPageOrientation() ? getHeight() : getWidth();
        result = (subpageAllViewsLen - lenView) > lenSubPage;
      } else {
        result = false;
      }
    }
    return result;
  }

  public void setSubPageWrapSubpages(int subPageWrapSubpages) {
    this.subPageWrapSubpages = (subPageWrapSubpages != 0);
  }

  /**
   * Значение свойства без учёта количества и размера сабстраниц
   */
  public boolean getSubPageWrapSubpagesProperty() {
    return subPageWrapSubpages;
  }

  /**
   * общая длина всех видимых сабстаниц
   */
  public void subpageAddAllViewsLen() {
    Logger.i("subpageAddAllViewsLen %s:%s", subpageAllViewsLen, getSubPageLen());
    // Example with length 100 and spacing 10: the first page gives 100 with no spacing, and the
    // second gives 100 + 100 + 10 = 210.
    subpageAllViewsLen += getSubPageLen();
    int spacing = getSubPageSpacingInPixel();
    if (spacing > 0 && subpages.size() > 1) {
      subpageAllViewsLen += spacing;
    }
  }

  /**
   * общая длина всех видимых сабстаниц
   */
  public void subpageSubAllViewsLen() {
    Logger.i("subpageSubAllViewsLen1 %s:%s:%s", subpageAllViewsLen, getSubPageLen(), getSubPageSpacingInPixel());
    // Runs after the removal, so spacing is subtracted only while pages remain. From 210, removing
    // one gives 100, and removing the last gives 0. The total never goes below 0.
    subpageAllViewsLen -= getSubPageLen();
    int spacing = getSubPageSpacingInPixel();
    if (spacing > 0 && subpages.size() > 0) {
      subpageAllViewsLen -= spacing;
    }
    if (subpageAllViewsLen < 0) {
      subpageAllViewsLen = 0;
    }
    Logger.i("subpageSubAllViewsLen2 %s", subpageAllViewsLen);
  }

  public int getSubpageAllViewsLen() {
    return subpageAllViewsLen;
  }

  public boolean isVerticalSubPageOrientation() {
    return subPageOrientation != 0;
  }

  public boolean hasSubPageScrollBar() {
    return subPageScrollBar;
  }

  public ArrayList<String> getSubpages() {
    return subpages;
  }

  public String getSubPageName(int shiftIndex) {
    // A negative index means the current anchor. A range miss, including an anchor of -1 after
    // hiding all, gives null.
    if (shiftIndex < 0) {
      shiftIndex = subpageCurrentArchorPosition;
    }
    return (shiftIndex >= 0 && shiftIndex < subpages.size()) ? subpages.get(shiftIndex) : null;
  }

  public ArrayList<String> getSubPagesName() {
    // A copy, so the receiver can keep it while the live list changes.
    return new ArrayList<>(subpages);
  }

  public int getCurrentArchorPosition() {
    Logger.i("getCurrentArchorPosition=%s", subpageCurrentArchorPosition);
    return subpageCurrentArchorPosition;
  }

  public void setCurrentArchorPosition(int position) {
    subpageCurrentArchorPosition = position;
  }


  /**
   * Transient like the controller listener. sce also sends a null visible list while this is
   * unset.
   */
  private transient SubPageViewListener subPageViewListener;

  public void setSubPageViewListener(SubPageViewListener subPageViewListener) {
    this.subPageViewListener = subPageViewListener;
  }

  public void subPageSetPadding(int percent) {
    // The total is rebuilt from scratch instead of adjusted, and the list is re-sent without a
    // rebuild. The view listener is told even when the list is empty.
    if (subPageSpacing != percent) {
      subPageSpacing = percent;
      if (subpages.size() > 0) {
        // The total follows n × length + (n − 1) × spacing, as add and hide keep it, e.g.
        // 3 × 100 + 2 × 10 = 320.
        subpageAllViewsLen = getSubPageLen() * subpages.size() + getSubPageSpacingInPixel() * (subpages.size() - 1);
        sce(false);
      }
      if (subPageViewListener != null) {
        subPageViewListener.onSubPagePadding();
      }
    }
  }

  /**
   * ^SDR: the state is a number as the project file gives this property: 0 stops the user's
   * reordering of the sub-pages (SubPageListView), any other number allows it.
   */
  public void subPageSetDynamicReorder(String state, int time) {
    // Only an optionally signed integer string changes the setting; anything else is ignored. The
    // time is not used.
    if (state != null && state.trim().matches("-?\\d+")) {
      setSubPageAllowDynamicReordering(Integer.parseInt(state.trim()));
    }
  }

  public void subPageHide(String name, int time) {
    // An unknown name changes nothing. A null name clears every sub-page, sets the anchor to -1
    // and reports index -1.
    if (name != null) {
      int i = subpages.indexOf(name);
      Logger.i("subPageHide name=%s, i=%s, subpageCurrentArchorPosition=%s", name, i, subpageCurrentArchorPosition);
      if (i >= 0) {
        subPageShowSubpages = true;
        subpages.remove(name);
        subpageSubAllViewsLen();
        int c = subpages.size();
        // The anchor is pulled back to the last index. For example, 3 pages with anchor 2 and any
        // page hidden give anchor 1.
        if (subpageCurrentArchorPosition >= c) {
          subpageCurrentArchorPosition = c > 0 ? (c - 1) : 0;
        }
        sce(true);
        if (subPageViewListener != null) {
          // The listener gets the index the page had before removal.
          subPageViewListener.onSubPageHide(name, i, time);
        }
      }
    } else {
      if (subpages.size() > 0) {
        subPageShowSubpages = true;
        subpageAllViewsLen = 0;
        subpages.clear();
        subpageCurrentArchorPosition = -1;
        sce(true);
        if (subPageViewListener != null) {
          subPageViewListener.onSubPageHide(name, -1, time);
        }
      }
    }
  }

  public void subPageShow(String name, int position, int time, Tp4Player player) {
    if (name != null) {
      if (time < 0) {
        time = 0;
      }
      int i = subpages.indexOf(name);
      // A page already in the list only becomes the anchor. It is re-sent without a rebuild, and
      // the listener gets time -1.
      if (i >= 0) {
        subPageShowSubpages = true;
        subpageCurrentArchorPosition = i;
        sce(false);
        if (subPageViewListener != null) {
          subPageViewListener.onSubPageShow(name, i, -1);
        }
      } else {
        // The first sub-page shown defines the size for all when none is known yet. Without a
        // player or controller, nothing is shown.
        if (subpageWidth < 1) {
          if (player == null) {
            Logger.d("Can't determine subpage size(tp4fragment is null)");
            return;
          }
          PageController pageController = player.getSubPageController(name);
          if (pageController == null) {
            Logger.d("Can't determine subpage size(pageController is null for name %s)", name);
            return;
          }
          subpageWidth = pageController.model.getWidth();
          subpageHeight = pageController.model.getHeight();
        }

        // A negative position falls back to the anchor mode number used as an index: with 3 pages
        // and anchor mode 2, the page is inserted at index 2. Positions past the end append.
        if (position < 0) {
          position = subPageArchorPosition;
        }
        if (position > subpages.size()) {
          position = subpages.size();
        }
        subpageCurrentArchorPosition = position;
        subPageShowSubpages = true;
        subpages.add(position, name);
        // The total is updated after the insert so the spacing check counts the new page.
        subpageAddAllViewsLen();
        sce(true);
        if (subPageViewListener != null) {
          subPageViewListener.onSubPageShow(name, position, time);
        }
      }
    }
  }

  public void subPageToggle(String name, int position, int time, Tp4Player player) {
    if (name != null) {
      // A page in the list is hidden; otherwise it is shown at the given position.
      int i = subpages.indexOf(name);
      if (i >= 0) {
        subPageHide(name, time);
      } else {
        subPageShow(name, position, time, player);
      }
    }
  }


  public int getSubPageViewWidth() {
    return subPageViewWidth;
  }

  public int getSubPageViewHeight() {
    return subPageViewHeight;
  }

  protected void calcSubPageViewSize() {
    // The inner view size is the button size minus the border fill of state 0. For example, width
    // 400 with fills 5 and 5 gives 390.
    Border border = getState(0).getBorder();
    int dw = 0;
    int dh = 0;
    if (border != null) {
      dw = border.fillLeft + border.fillRight;
      dh = border.fillTop + border.fillBottom;
    }

    subPageViewWidth = getWidth() - dw;
    subPageViewHeight = getHeight() - dh;
  }

  public void swapElements(int index1, int index2) {
    // An out-of-range index leaves the list unchanged. The anchor and total are not touched and
    // nothing is sent.
    if (index1 >= 0 && index1 < subpages.size() && index2 >= 0 && index2 < subpages.size()) {
      String temp = subpages.get(index1);
      subpages.set(index1, subpages.get(index2));
      subpages.set(index2, temp);
    }
  }

  protected void sce(boolean reorder) {
    // Builds the visible names from the anchor mode. One page is always visible alone, and an
    // empty list sends an empty visible list.
    ArrayList<String> visibleViews = new ArrayList<>();
    if (subpages.size() == 1) {
      visibleViews.add(subpages.get(0));
    } else if (subpages.size() > 1) {
      // Uses the inner view size from calcSubPageViewSize, unlike getSubPageWrapSubpages, which
      // uses the button size.
      int viewLen = isVerticalSubPageOrientation() ? getSubPageViewHeight() : getSubPageViewWidth();
      int visibleLen = 0;
      switch (getSubPageArchorPosition()) {
        case 0:
          //left(top)
          for (int i = subpageCurrentArchorPosition; visibleLen < viewLen; i++) {
            if (i < subpages.size()) {
              String name = getSubPageName(i);
              if (name == null) {
                break;
              }
              visibleViews.add(name);
              visibleLen += getSubPageLen() + getSubPageSpacingInPixel();
            } else {
              break;
            }
          }
          // Wrapping fills the remaining room with subpages before the anchor. They follow the
          // end of the list, as the view scrolls round, so they are appended in order.
          if (visibleLen < viewLen && getSubPageWrapSubpages()) {
            for (int i = 0; visibleLen < viewLen; i++) {
              if (i < subpageCurrentArchorPosition && i < subpages.size()) {
                String name = getSubPageName(i);
                if (name == null) {
                  break;
                }
                visibleLen += getSubPageLen() + getSubPageSpacingInPixel();
                visibleViews.add(name);
              } else {
                break;
              }
            }
          }
          break;
        case 1: {
          //center
          String name = getSubPageName(subpageCurrentArchorPosition);
          if (name != null) {
            boolean isInfinite = getSubPageWrapSubpages();
            visibleLen += getSubPageLen() + getSubPageSpacingInPixel() * 2;
            visibleViews.add(name);
            int c = subpages.size() / 2;
            for (int i = 1; visibleLen < viewLen && i <= c; i++) {
              visibleLen += (getSubPageLen() + getSubPageSpacingInPixel()) * 2;
              String subPageName;
              int il = subpageCurrentArchorPosition - i;
              int ir = subpageCurrentArchorPosition + i;
              if (il < 0) {
                if (isInfinite) {
                  il = subpages.size() + il;
                  subPageName = getSubPageName(il);
                  if (subPageName != null) {
                    visibleViews.add(0, subPageName);
                  }
                }
              } else {
                subPageName = getSubPageName(il);
                if (subPageName != null) {
                  visibleViews.add(0, subPageName);
                }
              }
              if (ir >= subpages.size()) {
                if (isInfinite) {
                  ir = ir - subpages.size();
                  subPageName = getSubPageName(ir);
                  if (subPageName != null) {
                    visibleViews.add(subPageName);
                  }
                }
              } else {
                subPageName = getSubPageName(ir);
                if (subPageName != null) {
                  visibleViews.add(subPageName);
                }
              }
            }
          }
          break;
        }
        case 2:
          //right(bottom)
          for (int i = subpageCurrentArchorPosition; visibleLen < viewLen; i--) {
            if (i >= 0) {
              String name = getSubPageName(i);
              if (name == null) {
                break;
              }
              visibleLen += getSubPageLen() + getSubPageSpacingInPixel();
              visibleViews.add(0, name);
            } else {
              break;
            }
          }
          // Wrapping fills the remaining room with subpages after the anchor, taken from the end
          // of the list backwards and prepended, as they come before the start of the list in the
          // view.
          if (visibleLen < viewLen && getSubPageWrapSubpages()) {
            for (int i = subpages.size() - 1; visibleLen < viewLen; i--) {
              if (i > subpageCurrentArchorPosition) {
                String name = getSubPageName(i);
                if (name == null) {
                  break;
                }
                visibleLen += getSubPageLen() + getSubPageSpacingInPixel();
                visibleViews.add(0, name);
              } else {
                break;
              }
            }
          }
          break;
      }
    }
    // The current anchor name, the visible list and a copy of all names are sent with the forced
    // flag. The visible list is null when no view listener is attached.
    SCECommandHandler.sendFromAddress(getAddressCode()//int address
            , getAddressPort() //int port
            , getSubPageName(-1) //String fromName
            , reorder //boolean rebuild
            , subPageViewListener==null?null:visibleViews //List<String> visibleSubPages
            , getSubPagesName() //List<String> allSubPages
            , true //boolean forceSendCommandSCE
    );
  }

  //========================================================================
  //                              SubPages
  //========================================================================
}
