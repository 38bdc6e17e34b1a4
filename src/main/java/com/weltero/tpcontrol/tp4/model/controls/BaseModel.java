/*
 * Holds the position, size, port and code addressing, drag settings and list of per-state
 * StateModel objects for one control, and reports changes to registered ModelListener and
 * DynamicsListener objects. Geometry setters and setStateIndex fire callbacks only when a value
 * actually changes, while the bulk appearance setters push one value into every state up to
 * stateCount. Each StateModel added gets this model as its StateListener, and its callbacks are
 * passed on only when they concern the current state. correct() must run after the raw fields are
 * filled in, since it derives the packed port codes, the last valid state index and the drag flags
 * that other methods rely on.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import android.view.View;

import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.tp4.model.enums.VideoFill;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;
import com.weltero.tpcontrol.tp4.model.listeners.DynamicsListener;
import com.weltero.tpcontrol.tp4.model.listeners.ModelListener;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

import java.io.Serializable;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("NullableProblems")
public abstract class BaseModel implements StateModel.StateListener, Serializable
{
    /**
     * ModelListener objects told of view, video fill, position, size and state changes; duplicates
     * are kept, and each entry is called once per event.
     */
    private final ArrayList<ModelListener> listeners = new ArrayList<>();
    /**
     * DynamicsListener objects told of dynamic showing and hiding, icon slot moves and state
     * transitions with their old and new index.
     */
    private final ArrayList<DynamicsListener> dynamicsListeners = new ArrayList<>();
    /**
     * Inclusive bounds for setStateIndex; lastStateIndex starts equal to firstStateIndex (0), so
     * until correct() sets it only index 0 is accepted.
     */
    int firstStateIndex = 0;
    int lastStateIndex = firstStateIndex;
    int id;
    int stateIndex;
    /**
     * The default address and channel are port 1 with code 0, which hasAddress and hasChannel
     * treat as absent.
     */
    short addressPort = 1, addressCode = 0;
    // x and y are position on the screen.
    // width and height are its size.
    int x, y, width, height;
    short channelPort = 1, channelCode = 0;
    /**
     * Packed values built from the port and code pairs by correct(); the setters for the pairs do
     * not refresh them, so they reflect the pairs as of the last correct() call or unmarshalling.
     */
    int channelPortCode, addressPortCode;
    /**
     * Set by correct() from channelCode when the channel port is 0; draggableGroup is only ever
     * set to 1 there, for the 'O' code.
     */
    boolean isDraggable;
    int draggableGroup;
    /**
     * One StateModel per state, indexed from 0; the bulk setters skip null entries.
     */
    final ArrayList<StateModel> states = new ArrayList<>();
    String name;
    /**
     * Number of states the bulk setters walk; it must not exceed states.size(), or states.get
     * throws IndexOutOfBoundsException. correct() replaces a value below 1 with states.size().
     */
    int stateCount;

    public short getAddressCode()
    {
        return addressCode;
    }

    public void setAddressCode(short addressCode)
    {
        this.addressCode = addressCode;
    }

    public short getAddressPort()
    {
        return addressPort;
    }

    public void setAddressPort(short addressPort)
    {
        this.addressPort = addressPort;
    }

    /**
     * Boxed from the packed int; it stays 0 until correct() or unmarshalling sets it.
     */
    public Integer getAddressPortCode()
    {
        return addressPortCode;
    }

    public short getChannelCode()
    {
        return channelCode;
    }

    public void setChannelCode(short channelCode)
    {
        this.channelCode = channelCode;
    }

    public short getChannelPort()
    {
        return channelPort;
    }

    public void setChannelPort(short channelPort)
    {
        this.channelPort = channelPort;
    }

    public Integer getChannelPortCode()
    {
        return channelPortCode;
    }

    public int getFirstStateIndex()
    {
        return firstStateIndex;
    }

    public int getHeight()
    {
        return height;
    }

    /**
     * Size setters fire one size event per real change; setDimensions changes both sides at once
     * with a single size event.
     */
    public void setHeight(int newHeight)
    {
        if (height != newHeight)
        {
            height = newHeight;
            fireSizeChanged();
        }
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getLastStateIndex()
    {
        return lastStateIndex;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getStateCount()
    {
        return stateCount;
    }

    public void setStateCount(int stateCount)
    {
        this.stateCount = stateCount;
    }

    public int getStateIndex()
    {
        return stateIndex;
    }

    /**
     * Accepts only indices in firstStateIndex..lastStateIndex inclusive; an out-of-range or
     * unchanged value is ignored without an event, and a real change notifies both listener lists
     * through fireStateChanged with the old and new index.
     */
    public void setStateIndex( int state )
    {
        if (state >= firstStateIndex && state <= lastStateIndex)
        {
        	if (stateIndex != state)
        	{
	            int oldState = stateIndex;
	            stateIndex = state;
	            fireStateChanged(oldState, stateIndex);
        	}
        }
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int newWidth)
    {
        if (width != newWidth)
        {
            width = newWidth;
            fireSizeChanged();
        }
    }

    /**
     * Returns the int position widened to float; setX and setY take int and fire a position event
     * only on change.
     */
    public float getX()
    {
        return x;
    }

    public void setX(int newX)
    {
        if (x != newX)
        {
            x = newX;
            firePositionChanged();
        }
    }

    public float getY()
    {
        return y;
    }

    public void setY(int newY)
    {
        if (y != newY)
        {
            y = newY;
            firePositionChanged();
        }
    }

    // Implementation of the StateListener interface.
    @Override
    public void onStateChange(int index)
    {
        // StateModel callbacks report an index one above stateIndex for the current state, so with
        // stateIndex 2 only index 3 passes and changes in other states are dropped. The same test
        // guards the video, dynamic and icon callbacks below.
        if (index == stateIndex + 1)
        {
            fireViewChanged();
        }
    }

    @Override
    public void onVideoFillChange(int index, boolean videoFillChanged, boolean videoUrlChanged)
    {
        if (index == stateIndex + 1)
        {
            fireVideoFillChange(videoFillChanged, videoUrlChanged);
        }
    }

    @Override
    public void onDynamicChange(int index, String fileName, boolean isAdded)
    {
        // isAdded picks between the showing and hiding events, both of which go to the dynamics
        // listeners only, never to ModelListener objects.
        if (index == stateIndex + 1)
        {
            if (isAdded)
            {
                fireDynamicShowingEvent(fileName);
            }
            else
            {
                fireDynamicHidingEvent(fileName);
            }
        }
    }

    @Override
    public void onIconChange(int index, int fromSlot, int toSlot)
    {
        if (index == stateIndex + 1)
        {
            fireIconChangedEvent(fromSlot, toSlot);
        }
    }

    /**
     * Null is ignored; a listener added twice is called twice, and removeListener takes off one
     * entry per call.
     */
    public void addListener(ModelListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
        }
    }

    public void addDynamicsListener(DynamicsListener listener)
    {
        if (listener != null)
        {
            dynamicsListeners.add(listener);
        }
    }

    public void removeDynamicsListener(DynamicsListener listener)
    {
        if (listener != null)
        {
            dynamicsListeners.remove(listener);
        }
    }

    /**
     * Also makes this model the state's StateListener, so its changes come back through
     * onStateChange and the other callbacks. stateCount is not changed here, so correct() or
     * setStateCount is needed before the bulk setters reach the new state.
     */
    public void addState(StateModel stateModel)
    {
        states.add(stateModel);
        stateModel.setListener(this);
    }

    /**
     * Passes the text to every state from 0 to stateCount - 1, as each bulk setter below does with
     * its own value.
     */
    public void appendText(String text)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.appendText(text);
            }
        }
    }

    /**
     * Derives cached values from the raw fields; it must run after they are loaded and before
     * state switching or the bulk setters are used.
     */
    public void correct()
    {
        channelPortCode = ModelsHelper.createPortCode(channelPort, channelCode);
        addressPortCode = ModelsHelper.createPortCode(addressPort, addressCode);

        // A count below 1 falls back to the number of states held: stateCount 0 with 3 states
        // gives 3, so lastStateIndex becomes 2. With no states the values become 0 and -1, and
        // setStateIndex then rejects every index.
        if ( stateCount < 1 )
		{
		    stateCount = states.size();
		}

        lastStateIndex = stateCount - 1;

        // Drag settings come only from a channel on port 0. The code is compared with character
        // values: 'O' also puts the control in drag group 1, 'F' leaves draggableGroup as it was,
        // and any other code clears the flag. With no channel, or a port other than 0, isDraggable
        // keeps its previous value.
        if (hasChannel() && channelPort == 0)
        {
            switch (channelCode)
            {
                case 'F':
                    isDraggable = true;
                    break;
                case 'O':
                    isDraggable = true;
                    draggableGroup = 1;
                    break;
                default:
                    isDraggable = false;
            }
        }
    }

    /**
     * A channel counts as present only when its code is positive; 0 or a negative code means none,
     * and hasAddress applies the same rule to addressCode.
     */
    public boolean hasChannel()
    {
        return channelCode > 0;
    }

    public void fireViewChanged()
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            ModelListener listener = listeners.get(i);
            listener.onViewChange();
        }
    }

    public void fireVideoFillChange(boolean videoFillChanged, boolean videoUrlChanged)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            ModelListener listener = listeners.get(i);
            listener.onVideoFillChange(videoFillChanged, videoUrlChanged);
        }
    }

    /**
     * Never returns null. When stateIndex is outside the states list, it logs an error and returns
     * a new StateModel that is not added to states and does not have this model set as its
     * listener, so changes made to it reach nothing here.
     */
    @NotNull
    public StateModel getCurrentState()
    {
        StateModel currentState = getState(stateIndex);
        if (currentState == null)
        {
            Logger.e("There is no current state, states %s, index %s", states.size(), stateIndex);
            currentState = new StateModel();
        }
        return currentState;
    }

    /**
     * Bounds-checked lookup that returns null for a negative or too-large index instead of
     * throwing.
     */
    public StateModel getState(int index)
    {
        return index >= 0 && index < states.size() ? states.get(index) : null;
    }

    public boolean hasAddress()
    {
        return addressCode > 0;
    }

    public boolean isDraggable()
    {
        return isDraggable;
    }

    public int getDraggableGroup()
    {
        return draggableGroup;
    }

    public void removeListener(ModelListener listener)
    {
        if (listener != null)
        {
            listeners.remove(listener);
        }
    }

    public void fireDynamicShowingEvent(String fileName)
    {
        for (int i = 0; i < dynamicsListeners.size(); ++i)
        {
            DynamicsListener listener = dynamicsListeners.get(i);
            // Passes this model so that one DynamicsListener can serve many controls and tell them
            // apart.
            listener.onDynamicShowing(this, fileName);
        }
    }

    public void fireDynamicHidingEvent(String fileName)
    {
        for (int i = 0; i < dynamicsListeners.size(); ++i)
        {
            DynamicsListener listener = dynamicsListeners.get(i);
            listener.onDynamicHiding(this, fileName);
        }
    }

    public void fireIconChangedEvent(int fromSlot, int toSlot)
    {
        for (int i = 0; i < dynamicsListeners.size(); ++i)
        {
            DynamicsListener listener = dynamicsListeners.get(i);
            listener.onIconChange(this, fromSlot, toSlot);
        }
    }

    public void setBitmapDynamic(boolean bitmapDynamic)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setBitmapDynamic(bitmapDynamic);
            }
        }
    }

    public void setBitmapJustification(Justification justification, int xOffset, int yOffset)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setBitmapJustification(justification, xOffset, yOffset);
            }
        }
    }

    public void setBitmapName(String bitmapName)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setBitmapName(bitmapName);
            }
        }
    }

    public void setVideoFill(VideoFill videoFill)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setVideoFill(videoFill);
            }
        }
    }

    public void setVideoUrl(String videoUrl)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setVideoUrl(videoUrl);
            }
        }
    }

    public void setScaledToFit(boolean isScaledToFit)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setScaledToFit(isScaledToFit);
            }
        }
    }

    public void setBorder(Border border)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setBorder(border);
            }
        }
    }

    public void setBorderColor(int borderColor)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setBorderColor(borderColor);
            }
        }
    }

    public void setChameleonImage(String chameleonImage)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setChameleonImageName(chameleonImage);
            }
        }
    }

    /**
     * End coordinates are inclusive, so xStart 10 and xEnd 19 give a width of 10.
     */
    public void setDimensions(int xStart, int yStart, int xEnd, int yEnd )
    {
        int newWidth = xEnd + 1 - xStart;
        int newHeight = yEnd + 1 - yStart;

        // Rejects a rectangle narrower or shorter than 4 and skips an unchanged one. When a
        // rectangle is accepted, the position and size events each fire once, even if only one of
        // them changed.
        if ( newWidth >= 4 && newHeight >= 4 &&
             ( x != xStart || y != yStart || width != newWidth || height != newHeight ) )
        {
            x = xStart;
            y = yStart;
            width = newWidth;
            height = newHeight;

            firePositionChanged();
            fireSizeChanged();
        }
    }

    public void firePositionChanged()
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            ModelListener listener = listeners.get(i);
            listener.onPositionChange();
        }
    }

    public void fireSizeChanged()
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            ModelListener listener = listeners.get(i);
            listener.onSizeChange();
        }
    }

    public void setDrawOrder(String drawOrder)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setStringDrawOrder(drawOrder);
            }
        }
    }

    public void setFillColor(int fillColor)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setFillColor(fillColor);
            }
        }
    }

    public void setFontIndex(int fontIndex)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setFontIndex(fontIndex);
            }
        }
    }

    public void setIconSlot(int iconSlot)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setIconSlot(iconSlot);
            }
        }
    }

    public void setIconJustification(Justification justification, int xOffset, int yOffset)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setIconJustification(justification, xOffset, yOffset);
            }
        }
    }

    /**
     * The opacity is passed to each state as given, with no range check at this level.
     */
    public void setOpacity(float opacity)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setOpacity(opacity);
            }
        }
    }

    public void setSound(String sound)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setSound(sound);
            }
        }
    }

    public void setText(String text)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setText(text);
            }
        }
    }

    public void setTextColor(int textColor)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setTextColor(textColor);
            }
        }
    }

    public void setTextEffect(TextEffect textEffect)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setTextEffect(textEffect);
            }
        }
    }

    public void setTextEffectColor(int textEffectColor)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setTextEffectColor(textEffectColor);
            }
        }
    }

    public void setTextJustification(Justification justification, int xOffset, int yOffset)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setTextJustification(justification, xOffset, yOffset);
            }
        }
    }

    public void setWordWrap(boolean wordWrap)
    {
        for (short state = 0; state < stateCount; ++state)
        {
            StateModel stateModel = states.get(state);

            if (stateModel != null)
            {
                stateModel.setTextWordWrapped(wordWrap);
            }
        }
    }

    /**
     * Every model listener hears about the change before any dynamics listener, and only the
     * dynamics listeners receive the old and new index.
     */
    private void fireStateChanged(int fromState, int toState)
    {
        int i;

        for (i = 0; i < listeners.size(); ++i)
        {
            ModelListener listener = listeners.get(i);
            listener.onStateChange(this);
        }

        for (i = 0; i < dynamicsListeners.size(); ++i)
        {
            DynamicsListener listener = dynamicsListeners.get(i);
            listener.onStateChange(this, fromState, toState);
        }
    }

    /**
     * Returns true as soon as one registered listener is an Android View whose isShown() reports
     * it and all its ancestors visible; listeners that are not Views never count.
     */
    public boolean hasVisibleObservers()
    {
        boolean hasObservers = false;

        if (listeners.size() > 0)
        {
            for (ModelListener modelListener : listeners)
            {
                if (modelListener instanceof View)
                {
                    View view = (View) modelListener;

                    if (view.isShown())
                    {
                        hasObservers = true;
                        break;
                    }
                }
            }
        }

        return hasObservers;
    }
}
