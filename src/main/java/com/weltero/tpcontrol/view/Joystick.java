/*
 * A two-axis control whose X position drives the level at the button's level code and whose Y
 * position drives the level at level code plus aux code. The constructor loads both starting
 * values from the level manager and registers a JoystickListener for the level map element, adding
 * the Y code to that element. Each down or move scales the touch point to two levels and stores
 * them. It also sends them to the NetLinx network, updates the color picker when this joystick
 * feeds it, and dispatches one LEVEL_VALUE event per changed axis. Drawing composes the state
 * image with a cursor placed from both values.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.cursor.Cursor;
import com.weltero.tpcontrol.event.ColorPickerManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.Key;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.xml.map.MapElement;
import com.weltero.tpcontrol.xml.page.Button;

import java.util.Collections;

/**
 * Joystick mit zwei Levels (X und Y)
 *
 */
public class Joystick extends AbstractComponent {
	
	/** Der Levelwert der X-Achse */
	private int levelValue;
	/** Der Levelwert der Y-Achse (Level-Code + Aux-Code) */
	private int auxLevelValue;
	
	/**
	 * Initialisiert das Level und registriert das Wert-Listener-Objekt
	 * 
     * @param context Der Kontext
     * @param button Der Button
	 */
	public Joystick(Context context,Button button) {
		super(context,button);
		// X comes from the level code, and Y comes from level code plus aux code only when the aux
		// code is positive; otherwise auxLevelValue stays 0.
		if (button.getLevelPort() != null && button.getLevelCode() != null) {
			int level = LevelManager.getInstance().getLevel(button.getLevelPort(), button.getLevelCode());
			levelValue = level;
			if (button.getLevelAuxCode() != null && button.getLevelAuxCode().shortValue() > 0) {
				// Example: level code 10 and aux code 1 read the Y value from code 11.
				level = LevelManager.getInstance().getLevel(button.getLevelPort(), (short)(button.getLevelCode().shortValue() + button.getLevelAuxCode().shortValue()));
				auxLevelValue = level;
			}
		}

		if (button.getLevelPort() != null && button.getLevelCode() != null) {
			MapElement.EKey eKey = new MapElement.EKey(button);
			MapElement mapElement = AppContext.getInstance().getTp4Data().getMap().getLevelMap().get(eKey);
			Short auxCode = null;
			if (button.getLevelAuxCode() != null && button.getLevelAuxCode().shortValue() > 0) {
			    auxCode = (short)(button.getLevelCode().shortValue() + button.getLevelAuxCode().shortValue());
				// Registers the Y code under the same map element, so its events also reach this
				// joystick's listener.
				EventDispatcher.getInstance().addMapElement(Key.createLevelKey(button.getLevelPort(), auxCode), mapElement);
			}
			// auxCode stays null without a positive aux code, so the listener then passes every
			// event on to the ButtonListener handling.
			EventDispatcher.getInstance().setListener(mapElement, new JoystickListener(this, auxCode));	
		}
	}

	@Override
	public boolean onTouchEvent(TouchEvent event) {
	    if (!button.isDisabled()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the initial down beeps; moves do not.
                AppContext.getInstance().getPlayer().beepSingle(false);
            }
    		if(event.getAction() == MotionEvent.ACTION_MOVE || 
    		   event.getAction() == MotionEvent.ACTION_DOWN) {
    			Cursor cursor = button.getCursor();
    			// Without a cursor, a size of 1 by 1 is used for the scaling.
    			int cursorWidth = 1;
    			int cursorHeight = 1;
    			if(cursor != null) {
    				cursorWidth = cursor.getHandler().getCursorWidth();
    				cursorHeight = cursor.getHandler().getCursorHeight();
    			}
                // Touch coordinates are scaled to levels using the cursor size and each axis's
                // invert flag, and both axes are computed on every down and move.
                int level = scaleXToLevel(event.getX(), cursorWidth, button.getRangeInvert());
                int auxLevel = scaleYToLevel(event.getY(), cursorHeight, button.getRangeAUXInvert());
                
                boolean levelChanged = levelValue != level;
                boolean auxLevelChanged = auxLevelValue != auxLevel;
                
                if(levelChanged || auxLevelChanged) {
                    // changeLevels stores both trimmed values and sends both to the network, even
                    // if only one axis changed.
                    changeLevels(level, auxLevel);            
                    if(ColorPickerManager.isColorPickerLevelActor(this)) {
                        ColorPickerManager.getInstance().setValue(button.getLevelCode(), level);
                        ColorPickerManager.getInstance().setValue((short)(button.getLevelCode().shortValue() + button.getLevelAuxCode().shortValue()), auxLevel);
                        ColorPickerManager.getInstance().handleColorPickerEvent();
                    }
                }
                if(levelChanged) {
				    Event e = new Event();
				    e.setCommand(Command.LEVEL_VALUE);
				    e.setLevelPort(button.getLevelPort());
				    e.setLevelCodeRange(Collections.singletonList(button.getLevelCode()).iterator());
				    e.getParams().put("level", Integer.valueOf(level));
                    // The component parameter lets ButtonListener recognise the event as coming
                    // from this joystick and skip reloading it.
                    e.getParams().put("component", this);
				    EventDispatcher.getInstance().dispatchEvent(e);
                }
                if(auxLevelChanged) {
                    short code = 0;
                    if(button.getLevelCode() != null) {
                        code = button.getLevelCode().shortValue();
                    }
                    // Example: level code 10 with no positive aux code targets code 11, and with
                    // aux code 5 it targets code 15.
                    code += button.getLevelAuxCode() != null && button.getLevelAuxCode().shortValue() > 0 ? button.getLevelAuxCode().shortValue() : 1;
				    Event e = new Event();
                    e.setCommand(Command.LEVEL_VALUE);
                    e.setLevelPort(button.getLevelPort());
                    e.setLevelCodeRange(Collections.singletonList(Short.valueOf(code)).iterator());
                    e.getParams().put("level", Integer.valueOf(auxLevel));
                    e.getParams().put("component", this);
                    EventDispatcher.getInstance().dispatchEvent(e);
                }
    		}
            // This runs for every action, including up, and its result is ignored; an enabled or
            // disabled joystick always consumes the touch.
            onTouchEventContinue(event, false);
	    }
		return true;
	}

    @Override
    public boolean onTouchEventContinue(TouchEvent event, boolean fromPassword) {
        // Feedback is handled only for an enabled button when fromPassword is false.
        if (!button.isDisabled() && !fromPassword) {
            handleFeedback(event);
        }
        return super.onTouchEventContinue(event, fromPassword);
   }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap bitmap = drawCurrentState();
		// A new bitmap of the button's size is made on each draw; the state image goes first, and
		// the cursor is drawn over it from both level values.
		Bitmap newBitmap = ResourceManager.getInstance().createBitmap(button.getWidth(), button.getHeight());
		Canvas pixCanvas = new Canvas(newBitmap);
		pixCanvas.drawBitmap(bitmap, 0, 0, paint);
		drawCursor(newBitmap);
		canvas.drawBitmap(newBitmap, 0, 0, paint);
	}

	private void drawCursor(Bitmap bitmap) {
		Cursor cursor = button.getCursor();
		if(cursor != null) {			
			cursor.getHandler().handle(bitmap, button, levelValue, auxLevelValue);
		}
	}
	
	public void changeAuxLevelValueFromLevelManager(Short levelAuxCode) {
	    // Reads the Y value stored for the given code and applies it without sending it back to
	    // the network.
	    int newLevelValue = LevelManager.getInstance().getLevel(button.getLevelPort(), levelAuxCode);	    
	    if (auxLevelValue != newLevelValue) {
	        changeAuxLevelValue(newLevelValue, false);
	    }
	}

	@Override
	public void changeLevelValue(int level, boolean toNl) {
		// The value is trimmed before the comparison, and with toNl it is sent even when it is
		// unchanged.
		int trimmedLevel = trimToLevelRange(level);
		if(levelValue != trimmedLevel) {
			levelValue = trimmedLevel;
			postInvalidate();			
		}
		if (toNl) {
		    sendLevelToNL(trimmedLevel);
		}
	}
	
	/**
	 * Setzt die Level-Werte
	 * 
	 * @param level Der neue Level-Wert levelValue
	 * @param auxLevel Der neue Level-Wert auxLevelValue
	 */
	private void changeLevels(int level, int auxLevel) {
		int trimmedLevel = trimToLevelRange(level);
		int trimmedAuxLevel = trimToLevelRange(auxLevel);
		if(levelValue != trimmedLevel || auxLevelValue != trimmedAuxLevel) {
			levelValue = trimmedLevel;
			auxLevelValue = trimmedAuxLevel;
			postInvalidate();			
		}
		// Both axes are sent on every call, whether or not the stored values changed.
		sendLevelToNL(trimmedLevel);
		sendAuxLevelToNL(trimmedAuxLevel);
	}

	public void changeAuxLevelValue(int level, boolean toNl) {
	    int trimmedLevel = trimToLevelRange(level);
        if(auxLevelValue != trimmedLevel) {
            auxLevelValue = trimmedLevel;
            postInvalidate();           
            // Unlike changeLevelValue, the Y value is sent only when it actually changed.
            if (toNl) {
                sendAuxLevelToNL(trimmedLevel);
            }
        }
	}
	
	protected void sendAuxLevelToNL(int level) {
		// Nothing is sent unless the port, level code and aux code are all positive.
		if(button.getLevelPort() != null && button.getLevelPort().shortValue() > 0 
		&& button.getLevelCode() != null && button.getLevelCode().shortValue() > 0
		&& button.getLevelAuxCode() != null && button.getLevelAuxCode().shortValue() > 0) {
		    // Example: level code 10 plus aux code 2 sends on code 12.
		    short levelCode = (short)(button.getLevelCode().shortValue() + button.getLevelAuxCode().shortValue());
		    byte[] payload = NetLinxNetworkManager.getInstance().getPackageFactory().createLevelValue(button.getLevelPort(), levelCode, level); 
			NetLinxNetworkManager.getInstance().sendPackage(payload);
		}
	}

	@Override
	protected boolean isChameleonImageApplicable() {
	    return false;
	}

	/**
	 * Empty, so setting a state index has no effect on the joystick.
	 */
	@Override
	protected void setCurrentStateIndex(int currentStateIndex) throws Exception {
	}
	
    /**
     * Animation events have no effect on the joystick.
     */
    @Override
    public void runAnimation(Event event) {
    }

    @Override
    public void activate() {
        super.activate();
        invalidateStates();
    }

}
