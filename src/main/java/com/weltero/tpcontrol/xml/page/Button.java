/*
 * Holds the settings of one button read from page XML, on top of what XMLElement supplies (id,
 * name, geometry, address and channel, as toString shows). The constructor sets defaults: range 0
 * to 255, range and animation times 2, feedback CHANNEL, level function DISPLAY_ONLY, and empty
 * command, string, page-flip and state lists. Plain setters store values as given. Each change*
 * method compares the new value with the current one, stores it only when they differ, and returns
 * whether it did. getStateByIndex numbers states from 1, and correctBordersForBargraph uses it to
 * reach the first two states; checkStateCount uses the list size when no count has been set.
 */
package com.weltero.tpcontrol.xml.page;

import com.weltero.tpcontrol.bargraph.BargraphSlider;
import com.weltero.tpcontrol.cursor.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Button extends XMLElement implements Serializable
    {
    private static final long serialVersionUID = 1L;
    
    private boolean abovePopup;
    private boolean active;
    private boolean autoRepeat;
    /**
     * The port and code fields are boxed Short, so null (their initial value) stays distinct from
     * 0. The overridden accessors below pass them through unchanged.
     */
    private Short commandPort;
    /**
     * addCommandString appends to this list and getCommandsString returns it live. Order of
     * addition is kept and duplicates are allowed.
     */
    private ArrayList<String> commandString;
    /**
     * Only setStringString changes this list, by appending to it. The list object itself is never
     * replaced.
     */
    private ArrayList<String> stringString;
    private boolean dirHorBargraph;
    private boolean disabled;
    private Feedback feedback;
    private boolean hidden;
    private String inputMask;
    private Short levelCode;
    private Short levelAuxCode;
    private int levelControlRepeatTime;
    private LevelControlType levelControlType;
    private int levelControlValue;
    private Short levelPort;
    private boolean multipleTextInput;
    /**
     * Unlike the int fields this can be null, and it stays null until setParent is called.
     */
    private Integer parent;
    /**
     * After changePasswordCharacter this is either null or non-zero, because that method turns 0
     * into null. setPasswordCharacter stores any value as is.
     */
    private Integer passwordCharacter;
    private boolean rangeAUXInvert;
    private boolean rangeInvert;
    private boolean multiLine;

    /**
     * Stays 0 unless it is set or checkStateCount fills it from the size of states. Nothing keeps
     * it in step with the list after that.
     */
    private int stateCount;
    private Short stringPort;
    private int rangeDragIncrement ;
    private ButtonType type;
    private int zo;
    /**
     * Created empty in the constructor and replaced wholesale by setPageFlips, which stores
     * whatever reference it is given.
     */
    private List<PageFlip> pageFlips;
    /**
     * Created empty in the constructor and there is no setter, so the list only changes through
     * the reference that getStates returns.
     */
    private List<State> states;
    private Cursor cursor;
    private int cursorColor;
    private BargraphSlider bargraphSlider;
    private int sliderColor;
    /**
     * Together with rangeLow this gives a default span of 0 to 255. The change methods do not
     * compare the two bounds with each other.
     */
    private int rangeHigh;
    private int rangeLow;
    private int rangeTimeDown;
    private int rangeTimeUp;
    
    
    /**
     * Set separately from parent, and nothing here keeps the name and the numeric parent in step.
     */
    private String parentName;
    private TouchStyle touchStyle;
    
    private int maxTextLength;
    
    /**
     * Kept as int but exposed as Integer by the accessors below.
     */
    private int animTimeUp;
    private int animTimeDown;
    private LevelFunction levelFunction;
    
    
    
    
    
    public TouchStyle getTouchStyle() {
        return touchStyle;
    }

    public void setTouchStyle(TouchStyle touchStyle) {
        this.touchStyle = touchStyle;
    }

    /**
     * Constructor
     */
    public Button()
        {
        // Only these fields get non-default values. type, levelControlType, cursor, touchStyle,
        // parent and the ports stay null, and numeric fields not listed stay 0.
        this.commandString = new ArrayList<String>();
        this.stringString = new ArrayList<String>();
        this.stateCount = 0;
        this.rangeLow = 0;
        this.rangeHigh = 255;
        this.rangeTimeUp = 2;
        this.rangeTimeDown = 2;
        this.feedback = Feedback.CHANNEL;
        this.animTimeUp = 2;
        this.animTimeDown = 2;
        this.autoRepeat = false;
        this.levelFunction = LevelFunction.DISPLAY_ONLY;
        
        this.pageFlips = new ArrayList<PageFlip>();
        this.states = new ArrayList<State>();
        }

    public ButtonType getType()
        {
        return this.type;
        }

    public void setType(ButtonType type)
        {
        this.type = type;
        }
    
    /**
     * Returns the live list, not a copy, so changes made through it show up in this button and in
     * toString.
     */
    public ArrayList<String> getCommandsString()
        {
        return this.commandString;
        }

    /**
     * Appends without checking for null or duplicates, and entries keep the order in which they
     * were added.
     */
    public void addCommandString(String commandString)
        {
        this.commandString.add(commandString); 
        }

    public ArrayList<String> getStringString()
        {
        return this.stringString;
        }

    /**
     * Adds a string to the list of output strings.
     * @param stringString
     */
    public void setStringString(String stringString)
        {
        // Despite the set prefix, each call adds another entry, so calling it twice with "a"
        // leaves [a, a].
        this.stringString.add(stringString);
        }

    public int getZo()
        {
        return this.zo;
        }

    public void setZo(int zo)
        {
        this.zo = zo;
        }

    /**
     * Overrides of XMLElement's level, command and string accessors. Each one just reads or writes
     * the matching field here.
     */
    @Override
    public Short getLevelCode()
        {
        return this.levelCode;
        }

    @Override
    public void setLevelCode(Short levelCode)
        {
        this.levelCode = levelCode;
        }

    @Override
    public Short getLevelAuxCode()
        {
        return this.levelAuxCode;
        }

    @Override
    public void setLevelAuxCode(Short levelAuxCode)
        {
        this.levelAuxCode = levelAuxCode;
        }

    @Override
    public Short getLevelPort()
        {
        return this.levelPort;
        }

    @Override
    public void setLevelPort(Short levelPort)
        {
        this.levelPort = levelPort;
        }

    @Override
    public Short getCommandPort()
        {
        return this.commandPort;
        }

    @Override
    public void setCommandPort(Short commandPort)
        {
        this.commandPort = commandPort;
        }

    @Override
    public Short getStringPort()
        {
        return this.stringPort;
        }

    @Override
    public void setStringPort(Short stringPort)
        {
        this.stringPort = stringPort;
        }

    public boolean isAbovePopup()
        {
        return this.abovePopup;
        }

    public void setAbovePopup(boolean abovePopup)
        {
        this.abovePopup = abovePopup;
        }

    
    public LevelControlType getLevelControlType()
        {
        return this.levelControlType;
        }

    public void setLevelControlType(LevelControlType levelControlType)
        {
        this.levelControlType = levelControlType;
        }

    public int getLevelControlValue()
        {
        return this.levelControlValue;
        }

    public void setLevelControlValue(int levelControlValue)
        {
        this.levelControlValue = levelControlValue;
        }

    public int getLevelControlRepeatTime()
        {
        return this.levelControlRepeatTime;
        }

    public void setLevelControlRepeatTime(int levelControlRepeatTime)
        {
        this.levelControlRepeatTime = levelControlRepeatTime;
        }

    public int getRangeTimeUp()
        {
        return this.rangeTimeUp;
        }

    public void setRangeTimeUp(int rangeTimeUp)
        {
        this.rangeTimeUp = rangeTimeUp;
        }

    public int getRangeTimeDown()
        {
        return this.rangeTimeDown;
        }

    public void setRangeTimeDown(int rangeTimeDown)
        {
        this.rangeTimeDown = rangeTimeDown;
        }

    /**
     * The int field is boxed on return, so this never yields null. The setter unboxes its
     * argument, so passing null throws NullPointerException.
     */
    public Integer getAnimTimeUp()
        {
        return this.animTimeUp;
        }

    public void setAnimTimeUp(Integer animTimeUp)
        {
        this.animTimeUp = animTimeUp;
        }

    public Integer getAnimTimeDown()
        {
        return this.animTimeDown;
        }

    public void setAnimTimeDown(Integer animTimeDown)
        {
        this.animTimeDown = animTimeDown;
        }

    public boolean isAutoRepeat()
        {
        return this.autoRepeat;
        }

    public void setAutoRepeat(boolean autoRepeat)
        {
        this.autoRepeat = autoRepeat;
        }
    
    public LevelFunction getLevelFunction()
        {
        return this.levelFunction;
        }

    public void setLevelFunction(LevelFunction levelFunction)
        {
        this.levelFunction = levelFunction;
        }
    
    public int getRangeLow()
        {
        return this.rangeLow;
        }

    public void setRangeLow(int rangeLow)
        {
        this.rangeLow = rangeLow;
        }
    
    /**
     * Follows the same pattern as the other change* methods. With rangeLow 0, changeRangeLow(0)
     * returns false and leaves the field alone, while changeRangeLow(10) stores 10 and returns
     * true.
     */
    public boolean changeRangeLow(int rangeLowNew)
        {
        boolean isChanged = false;
        if (rangeLowNew != this.getRangeLow())
            {
            this.setRangeLow(rangeLowNew);
            isChanged = true;
            }
        return isChanged;
        }

    public int getRangeHigh()
        {
        return this.rangeHigh;
        }

    public void setRangeHigh(int rangeHigh)
        {
        this.rangeHigh = rangeHigh;
        }
    
    public boolean changeRangeHigh(int rangeHighNew)
        {
        boolean isChanged = false;
        if (rangeHighNew != this.getRangeHigh())
            {
            this.setRangeHigh(rangeHighNew);
            isChanged = true;
            }
        return isChanged;
        }
    

    public boolean getRangeInvert()
        {
        return this.rangeInvert;
        }

    public void setRangeInvert(boolean rangeInvert)
        {
        this.rangeInvert = rangeInvert;
        }
    
    public boolean changeRangeInvert(boolean rangeInvertNew)
        {
        boolean isChanged = false;
        if (rangeInvertNew != this.getRangeInvert())
            {
            this.setRangeInvert(rangeInvertNew);
            isChanged = true;
            }
        return isChanged;
        }
    
    
    
    
    public boolean getRangeAUXInvert()
        {
        return this.rangeAUXInvert;
        }

    public void setRangeAUXInvert(boolean rangeAUXInvert)
        {
        this.rangeAUXInvert = rangeAUXInvert;
        }
    
    public boolean changeRangeAUXInvert(boolean rangeAUXInvertNew)
        {
        boolean isChanged = false;
        if (rangeAUXInvertNew != this.getRangeAUXInvert())
            {
            this.setRangeAUXInvert(rangeAUXInvertNew);
            isChanged = true;
            }
        return isChanged;
        }
    
    
    public boolean isDirHorBargraph()
        {
        return this.dirHorBargraph;
        }

    public void setDirHorBargraph(boolean dirHorBargraph)
        {
        this.dirHorBargraph = dirHorBargraph;
        }

    public Cursor getCursor()
        {
        return this.cursor;
        }

    public void setCursor(Cursor cursor)
        {
        this.cursor = cursor;
        }
    
    /**
     * Compares by reference, so a distinct Cursor object equal to the current one still counts as
     * a change and replaces it. Passing null while a cursor is set clears it and returns true.
     */
    public boolean changeCursor(Cursor cursorNew)
        {
        boolean isChanged = false;
        if (cursorNew != this.getCursor())
            {
            this.setCursor(cursorNew);
            isChanged = true;
            }
        return isChanged;
        }

    public int getCursorColor()
        {
        return this.cursorColor;
        }

    public void setCursorColor(int cursorColor)
        {
        this.cursorColor = cursorColor;
        }
    
    public boolean changeCursorColor(int cursorColorNew)
        {
        boolean isChanged = false;
        if (cursorColorNew != this.getCursorColor())
            {
            this.setCursorColor(cursorColorNew);
            isChanged = true;
            }
        return isChanged;
        }
    
    
    public Integer getPasswordCharacter()
        {
        return this.passwordCharacter;
        }

    public void setPasswordCharacter(Integer passwordCharacter)
        {
        this.passwordCharacter = passwordCharacter;
        }
    
    /**
     * A value of 0 is stored as null, so afterwards the field is either null or non-zero. A null
     * argument clears it too.
     */
    public boolean changePasswordCharacter(Integer passwordCharacterNew)
        {
        boolean isChanged = false;
        // a password character of 0 means no masking
        Integer passwordCharacter = Integer.valueOf(0).equals(passwordCharacterNew) ? null : passwordCharacterNew;
        // Objects.equals copes with null on either side. Example: with null stored and an argument
        // of 0, the comparison is null against null, so nothing is stored and false is returned.
        // With 42 stored and an argument of 0, the field is cleared and true is returned.
        if (!Objects.equals(passwordCharacter, this.getPasswordCharacter()))
            {
            this.setPasswordCharacter(passwordCharacter);
            isChanged = true;
            }
        return isChanged;
        }

    public int getMaxTextLength()
        {
        return this.maxTextLength;
        }

    public void setMaxTextLength(int maxTextLength)
        {
        this.maxTextLength = maxTextLength;
        }
    
    public boolean changeMaxTextLength(int maxTextLengthNew)
        {
        boolean isChanged = false;
        if (maxTextLengthNew != this.getMaxTextLength())
            {
            this.setMaxTextLength(maxTextLengthNew);
            isChanged = true;
            }
        return isChanged;
        }

    public String getInputMask()
        {
        return this.inputMask;
        }

    public void setInputMask(String inputMask)
        {
        this.inputMask = inputMask;
        }

    public boolean isMultipleTextInput()
        {
        return this.multipleTextInput;
        }

    public void setMultipleTextInput(boolean multipleTextInput)
        {
        this.multipleTextInput = multipleTextInput;
        }

    public boolean isDisabled()
        {
        return this.disabled;
        }

    public void setDisabled(boolean disabled)
        {
        this.disabled = disabled;
        }
    
    public boolean changeDisabled(boolean disabledNew)
        {
        boolean isChanged = false;
        if (disabledNew != this.isDisabled())
            {
            this.setDisabled(disabledNew);
            isChanged = true;
            }
        return isChanged;
        }

    public boolean isHidden()
        {
        return this.hidden;
        }

    public void setHidden(boolean hidden)
        {
        this.hidden = hidden;
        }
    
    public boolean changeHidden(boolean hiddenNew)
        {
        boolean isChanged = false;
        if (hiddenNew != this.isHidden())
            {
            this.setHidden(hiddenNew);
            isChanged = true;
            }
        return isChanged;
        }

    public List<PageFlip> getPageFlips()
        {
        return this.pageFlips;
        }

    public void setPageFlips(List<PageFlip> pageFlips)
        {
        this.pageFlips = pageFlips;
        }

    @Override
    public List<State> getStates()
        {
        return this.states;
        }

    @Override
    public Integer getParent()
        {
        return this.parent;
        }

    public void setParent(Integer parent)
        {
        this.parent = parent;
        }

    public Feedback getFeedback()
        {
        return this.feedback;
        }

    public void setFeedback(Feedback feedback)
        {
        this.feedback = feedback;
        }
    
    /**
     * Compares enum identity. Passing null while a value is set stores null and returns true,
     * after which isFeedbackChannel is false.
     */
    public boolean changeFeedback(Feedback feedbackNew)
        {
        boolean isChanged = false;
        if (feedbackNew != this.getFeedback())
            {
            this.setFeedback(feedbackNew);
            isChanged = true;
            }
        return isChanged;
        }
    
    
    
    /**
     * True for a new button, because the constructor sets CHANNEL.
     */
    public boolean isFeedbackChannel()
        {
        return this.feedback == Feedback.CHANNEL;
        }

    /**
     * Returns the stored count, which may be 0 or differ from states.size() until checkStateCount
     * has run.
     */
    @Override
    public int getStateCount()
        {
        return this.stateCount;
        }

    public void setStateCount(int stateCount)
        {
        this.stateCount = stateCount;
        }
    
     public int getRangeDragIncrement()
        {
        return this.rangeDragIncrement;
        }

    public void setRangeDragIncrement(int rangeDragIncrement)
        {
        this.rangeDragIncrement = rangeDragIncrement;
        }
    
    
    @Override
    public String getParentName()
        {
        return this.parentName;
        }

    public void setParentName(String parentName)
        {
        this.parentName = parentName;
        }
    
    @Override
    public String toString()
        {
        // Mixes the button's own fields with XMLElement getters (address, channel, height, width,
        // id, name, x, y). Fields such as cursor, the colors, the slider, touchStyle,
        // levelFunction, active and multiLine are not included.
        final StringBuilder builder = new StringBuilder();
        builder.append("Button [");
        builder.append("abovePopup=").append(this.abovePopup).append(", ");
        builder.append("addressCode=").append(this.getAddressCode()).append(", ");
        builder.append("addressPort=").append(this.getAddressPort()).append(", ");
        builder.append("animTimeDown=").append(this.animTimeDown).append(", ");
        builder.append("animTimeUp=").append(this.animTimeUp).append(", ");
        builder.append("autoRepeat=").append(this.autoRepeat).append(", ");
        builder.append("channelCode=").append(this.getChannelCode()).append(", ");
        builder.append("channelPort=").append(this.getChannelPort()).append(", ");
        builder.append("commandPort=").append(this.commandPort).append(", ");
        builder.append("commandString=").append(this.commandString).append(", ");
        builder.append("dirHorBargraph=").append(this.dirHorBargraph).append(", ");
        builder.append("disabled=").append(this.disabled).append(", ");
        builder.append("feedBack=").append(this.feedback).append(", ");
        builder.append("height=").append(this.getHeight()).append(", ");
        builder.append("hidden=").append(this.hidden).append(", ");
        builder.append("buttonId=").append(this.getId()).append(", ");
        builder.append("inputMask=").append(this.inputMask).append(", ");
        builder.append("levelCode=").append(this.levelCode).append(", ");
        builder.append("levelAuxCode=").append(this.levelAuxCode).append(", ");
        builder.append("levelControlRepeatTime=").append(this.levelControlRepeatTime).append(", ");
        builder.append("levelControlType=").append(this.levelControlType).append(", ");
        builder.append("levelControlValue=").append(this.levelControlValue).append(", ");
        builder.append("levelPort=").append(this.levelPort).append(", ");
        builder.append("maxTextLentgh=").append(this.maxTextLength).append(", ");
        builder.append("multipleTextInput=").append(this.multipleTextInput).append(", ");
        builder.append("name=").append(this.getName()).append(", ");
        builder.append("pageFlip=").append(this.pageFlips).append(", ");
        builder.append("parent=").append(this.parent).append(", ");
        builder.append("passwordCharacter=").append(this.passwordCharacter).append(", ");
        builder.append("rangeAUXInvert=").append(this.rangeAUXInvert).append(", ");
        builder.append("rangeHigh=").append(this.rangeHigh).append(", ");
        builder.append("rangeInvert=").append(this.rangeInvert).append(", ");
        builder.append("rangeLow=").append(this.rangeLow).append(", ");
        builder.append("rangeTimeDown=").append(this.rangeTimeDown).append(", ");
        builder.append("rangeTimeUp=").append(this.rangeTimeUp).append(", ");
        builder.append("states=").append(this.states).append(", ");
        builder.append("stringPort=").append(this.stringPort).append(", ");
        builder.append("stringString=").append(this.stringString).append(", ");
        builder.append("type=").append(this.type).append(", ");
        builder.append("width=").append(this.getWidth()).append(", ");
        builder.append("x=").append(this.getX()).append(", ");
        builder.append("y=").append(this.getY()).append(", ");
        builder.append("zo=").append(this.zo).append("]");
        return builder.toString();
        }
    
    public void setBargraphSlider(BargraphSlider bargraphSlider)
        {
        this.bargraphSlider = bargraphSlider;
        }
    
    public BargraphSlider getBargraphSlider()
        {
        return this.bargraphSlider;
        }

    /**
     * Compares by reference, as changeCursor does. Only a different object, or null against
     * non-null, counts as a change.
     */
    public boolean changeBargraphSlider(BargraphSlider bargraphSliderNew)
        {
        boolean isChanged = false;
        if (bargraphSliderNew != this.getBargraphSlider())
            {
            this.setBargraphSlider(bargraphSliderNew);
            isChanged = true;
            }
        return isChanged;
        }

    public void setSliderColor(int sliderColor)
        {
        this.sliderColor = sliderColor;
        }
    
    public int getSliderColor()
        {
        return this.sliderColor;
        }

    public boolean changeSliderColor(int sliderColorNew)
        {
        boolean isChanged = false;
        if (sliderColorNew != this.getSliderColor())
            {
            this.setSliderColor(sliderColorNew);
            isChanged = true;
            }
        return isChanged;
        }

    public boolean isMultiLine()
        {
        return this.multiLine;
        }
    
    public void setMultiLine(boolean multiLine)
        {
        this.multiLine = multiLine;
        }
    
    public boolean changeMultiLine(boolean multiLineNew)
        {
        boolean isChanged = false;
        if (multiLineNew != this.isMultiLine())
            {
            this.setMultiLine(multiLineNew);
            isChanged = true;
            }
        return isChanged;
        }

    /**
     * States are numbered from 1, so index 1 reads list element 0. Any index outside 1..size makes
     * get throw, and the catch turns that into a null result. With two states, index 2 gives the
     * second state, while index 3 or 0 gives null.
     */
    @Override
    public State getStateByIndex(int index)
        {
        State state = null;
        try
            {
            state = this.getStates().get(index - 1);
            }
        catch (IndexOutOfBoundsException e)
            {
            // nothing to do
            }
        return state;
        }
    
    @Override
    public void checkStateCount()
        {
        // Only a count below 1 is replaced, so a count already set is kept even when the list size
        // differs. For example, count 0 with three states becomes 3, but count 2 with three states
        // stays 2.
        if (this.stateCount < 1 && this.states != null)
            {
            this.stateCount = this.states.size();
            }
        }
    
    public void setActive(boolean active)
        {
        this.active = active;
        }
    
    public boolean isActive()
        {
        return this.active;
        }
    
    @Override
    public void correctBordersForBargraph()
        {
        try
            {
            // Only plain BARGRAPH is handled; MULTISTATE_BARGRAPH and every other type are left
            // untouched.
            if (this.getType() == ButtonType.BARGRAPH)
                {
                // State 1 is taken as off and state 2 as on. With fewer than two states, a lookup
                // returns null and the getBorder call below throws NullPointerException.
                State off = this.getStateByIndex(1);
                State on = this.getStateByIndex(2);
                // An existing on border is kept. When a border is copied, its color is copied with
                // it, so the two stay paired.
                if (on.getBorder() == null && off.getBorder() != null)
                    {
                    on.setBorder(off.getBorder());
                    on.setBorderColor(off.getBorderColor());
                    }
                }
            }
        catch (Exception e)
            {
            // Every exception is only printed here, including the missing-state case. The states
            // are then left as they were and nothing propagates to the caller.
            e.printStackTrace();
            }
        }
    
    }
