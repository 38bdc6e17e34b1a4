/*
 * Routes MotionEvents to AbstractElement views, choosing a single-touch or multi-touch strategy
 * once, from the SDK level. The multi-touch strategy records which element each pointer id landed
 * on, so later moves and releases of that pointer reach the same element even when the event
 * arrives at another view. Coordinates are then shifted by the difference between the two
 * elements' positions. A primary down starts a fresh gesture, secondary pointers are hit-tested
 * down the view tree, and the final up drops all tracking.
 */
package com.weltero.tpcontrol.view;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.weltero.tpcontrol.activity.TPControlListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TouchEventManager {

    private static volatile TouchEventManager INSTANCE = null;

    /**
     * Double-checked lazy creation; the volatile field makes the published instance visible across
     * threads. Build.VERSION.SDK is the API level as a string, hence the parse, and Eclair or
     * later gets multi-touch.
     */
    public static TouchEventManager getInstance() {
	if (INSTANCE == null) {
	    synchronized (TouchEventManager.class) {
		if (INSTANCE == null) {
		    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			INSTANCE = new MultiTouchEventManager();
		    } else {
			INSTANCE = new SingleTouchEventManager();
		    }
		}
	    }
	}
	return INSTANCE;
    }

    public abstract boolean onTouchEvent(MotionEvent event,
	    AbstractElement element);

    private static class SingleTouchEventManager extends TouchEventManager {
	@Override
	public boolean onTouchEvent(MotionEvent event, AbstractElement element) {
	    // Each event goes unchanged to the element it arrived on.
	    return element.onTouchEvent(new TouchEvent(event));
	}
    }

    private static class MultiTouchEventManager extends TouchEventManager {

	/**
	 * Maps each element to the pointer ids it currently holds. An element whose list empties is
	 * removed, so a null get means it holds no pointer.
	 */
	private static class ElementMultiMap
		extends
		HashMap<AbstractElement, List<Integer>> {

	    public void add(final AbstractElement el, final Integer number) {
		if (!this.containsKey(el)) {
		    put(el, new LinkedList<Integer>());
		}
		get(el).add(number);
	    }

	    public void remove(final AbstractElement el, final Integer number) {
		List<Integer> existinglist = get(el);
		if (existinglist != null) {
		    // Because number is an Integer, this removes that value from the list, not the entry
		    // at that index.
		    existinglist.remove(number);
		    if (existinglist.isEmpty()) {
			remove(el);
		    }
		}
	    }

	    /**
	     * Linear scan that returns the first element holding the id, or null.
	     */
	    public AbstractElement findKeyByValue(final Integer number) {
		for (Entry<AbstractElement, List<Integer>> e : entrySet()) {
		    if (e.getValue().contains(number)) {
			return e.getKey();
		    }
		}
		return null;
	    }
	}

	private ElementMultiMap elementMap = new ElementMultiMap();

	/**
	 * Adds left/top offsets while walking up through AbstractElement parents, stopping at the
	 * first element whose parent is not one; that topmost element's own offset is not added. For
	 * example, a child at (10, 5) inside an element at (100, 50) under a plain layout gives (10,
	 * 5).
	 */
	private static Point getRootPosition(AbstractElement element) {
	    Point result = new Point(0, 0);
	    while (true) {
		ViewParent parent = element.getParent();
		if (parent != null && parent instanceof AbstractElement) {
		    View el = (View) element;
		    result.offset(el.getLeft(), el.getTop());
		    element = (AbstractElement) parent;
		} else {
		    return result;
		}
	    }
	}

	/**
	 * getRawX/getRawY report only the first pointer, so this pointer's raw position is that value
	 * plus its offset from pointer 0; for example, raw 300, x0 100 and x 150 give raw 350.
	 */
	private static TouchEvent extractTouchEvent(MotionEvent event,
		int pointerIndex, int eventaction) {
	    float x = event.getX(pointerIndex);
	    float y = event.getY(pointerIndex);
	    return new TouchEvent(x, y, event.getRawX() - event.getX() + x,
		    event.getRawY() - event.getY() + y, eventaction);
	}

	/**
	 * Half-open bounds in the view's own coordinates: x in [0, width), y in [0, height).
	 */
	private static boolean contains(View component, TouchEvent event) {
	    return (event.getX() >= 0) && (event.getX() < component.getWidth())
		    && (event.getY() >= 0) && (event.getY() < component
		    .getHeight());
	}

	/**
	 * Moves a point local to fakeElement into realElement's coordinates. For example, fake at (0,
	 * 0), real at (100, 40) and a pointer at (120, 50) give (20, 10); raw values are untouched.
	 */
	private static TouchEvent translateEvent(MotionEvent event,
		int pointerIndex, AbstractElement fakeElement,
		AbstractElement realElement, int eventaction) {
	    TouchEvent te = extractTouchEvent(event, pointerIndex, eventaction);
	    Point fep = getRootPosition(fakeElement);
	    Point rep = getRootPosition(realElement);
	    te.moveLocation(fep.x - rep.x, fep.y - rep.y);
	    return te;
	}

	/**
	 * Returns the deepest AbstractElement under the point, or null when the view hit is not one.
	 * The event is shifted in place as the search moves.
	 */
	private static AbstractElement findElement(AbstractElement component,
		TouchEvent event) {
	    AbstractElement result;

	    // --- сначала пробуем загаданный элемент
	    if (contains((View) component, event)) {
		result = component;
	    } else {
		// --- Потом все остальное
		View focused = (View) component;
		// Находим корень переданного элемента
		while (true) {
		    ViewParent parent = focused.getParent();
		    if (parent == null
			    || parent == TPControlListener.getContentView()) {
			break;
		    }
		    // Converts the point into the parent's coordinates before climbing; the climb stops
		    // below the content view.
		    event.moveLocation(focused.getLeft(), focused.getTop());
		    focused = (View) parent;
		}
		// Теперь спускаемся вниз пока можем
		root: while (focused instanceof ViewGroup) {
		    ViewGroup group = (ViewGroup) focused;
		    int count = group.getChildCount();
		    // Children are tried from last to first, since later children draw on top.
		    for (int i = count - 1; i >= 0; i--) {
			View view = group.getChildAt(i);
			int x = view.getLeft();
			int y = view.getTop();
			// Tries the point in the child's coordinates and undoes the shift if it misses.
			event.moveLocation(-x, -y);
			if (contains(view, event)) {
			    focused = view;
			    continue root;
			} else {
			    event.moveLocation(x, y);
			}
		    }
		    // No child contains the point, so the group itself is the target.
		    if (group instanceof AbstractElement) {
			return (AbstractElement) group;
		    } else {
			return null;
		    }
		}
		if (focused instanceof AbstractElement) {
		    return (AbstractElement) focused;
		} else {
		    return null;
		}
	    }
	    return result;
	}

	private static String log(MotionEvent event,
		ElementMultiMap elementMap, int pointerIndex,
		AbstractElement componentLoc) {
	    StringBuilder tmp = new StringBuilder();
	    int action = event.getAction();
	    tmp.append(motionEventNames.get(action & MotionEvent.ACTION_MASK));
	    tmp.append("(idx ").append(pointerIndex).append(")");
	    tmp.append("[");
	    for (int i = 0; i < event.getPointerCount(); i++) {
		tmp.append("#").append(i).append("(pid ")
			.append(event.getPointerId(i)).append(")").append("=")
			.append((int) event.getX(i)).append(",")
			.append((int) event.getY(i));
		if (i + 1 < event.getPointerCount()) {
		    tmp.append(";");
		}
	    }
	    tmp.append("]");
	    tmp.append(elementMap).append(",").append(componentLoc).append("+")
		    .append(componentLoc.getXMLModel().getName());
	    return tmp.toString();
	}

	/**
	 * Names for masked action codes, used by the log formatter.
	 */
	private static Map<Integer, String> motionEventNames =
		new HashMap<Integer, String>() {
		    {
			put(MotionEvent.ACTION_DOWN, "ACTION_DOWN");
			put(MotionEvent.ACTION_UP, "ACTION_UP");
			put(MotionEvent.ACTION_MOVE, "ACTION_MOVE");
			put(MotionEvent.ACTION_CANCEL, "ACTION_CANCEL");
			put(MotionEvent.ACTION_POINTER_DOWN,
				"ACTION_POINTER_DOWN");
			put(MotionEvent.ACTION_POINTER_UP, "ACTION_POINTER_UP");
		    }
		};

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent,
		AbstractElement targetComponent) {
	    boolean result = false;
	    // The low bits give the action, and the shifted index bits give the pointer; for example,
	    // a second finger going down arrives as ACTION_POINTER_DOWN with index 1.
	    final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
	    final int pointerIndex =
		    (motionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    switch (action) {
	    case MotionEvent.ACTION_DOWN: {
		// A primary down begins a new gesture, so leftover tracking is discarded before this
		// pointer is recorded on the receiving element.
		if (elementMap.size() > 0) {
		    Log.i("-!-",
			    "Zhopa! Element map is not empty! Force clear map.");
		    elementMap.clear();
		}
		elementMap.add(targetComponent,
			motionEvent.getPointerId(pointerIndex));
		result =
			targetComponent.onTouchEvent(new TouchEvent(
				motionEvent));
		break;
	    }
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_CANCEL: {
		// The last pointer left. With nothing tracked, the event goes to the receiver as it is.
		// Otherwise it goes to the first tracked element in map order, translated if that element
		// is not the receiver, and all remaining tracking is dropped.
		Set<AbstractElement> elements = elementMap.keySet();
		if (elements.isEmpty()) {
		    result =
			    targetComponent.onTouchEvent(new TouchEvent(
				    motionEvent));
		    break;
		}
		AbstractElement elementToChange = elements.iterator().next();
		TouchEvent te;
		if (elementToChange == targetComponent) {
		    te = new TouchEvent(motionEvent);
		} else {
		    te = translateEvent(motionEvent, pointerIndex,
			    targetComponent, elementToChange, action);
		}
		elementMap.remove(elementToChange,
			motionEvent.getPointerId(pointerIndex));
		if (elementMap.size() > 0) {
		    Log.i("-!-",
			    "Zhopa! Element map is not empty! Force clear map.");
		    elementMap.clear();
		}
		result = elementToChange.onTouchEvent(te);
		break;
	    }
	    case MotionEvent.ACTION_POINTER_DOWN: {
		// The secondary pointer is tagged as DOWN, so the hit element sees an ordinary press.
		TouchEvent event = extractTouchEvent(motionEvent, pointerIndex,
			MotionEvent.ACTION_DOWN);
		AbstractElement fake = targetComponent;
		AbstractElement realTarget = findElement(fake, event);
		// On the element's first pointer, the pointer is recorded and the press delivered. Further
		// pointers on an element already held are only recorded, so each element gets one down per
		// gesture. A miss returns false.
		if (elementMap.get(realTarget) == null) {
		    if (realTarget != null) {
			elementMap.add(realTarget,
				motionEvent.getPointerId(pointerIndex));
			result = realTarget.onTouchEvent(event);
			break;
		    } else {
			break;
		    }

		} else {
		    elementMap.add(realTarget,
			    motionEvent.getPointerId(pointerIndex));
		    result = true;
		    break;
		}
	    }
	    case MotionEvent.ACTION_POINTER_UP: {
		// Finds the element that owns this pointer. The release is translated and delivered as UP
		// only if it was that element's last pointer; otherwise it is just forgotten and reported
		// as handled.
		AbstractElement realTarget =
			elementMap.findKeyByValue(motionEvent
				.getPointerId(pointerIndex));
		if (realTarget == null) {
		    Log.i("-!-",
			    "Zhopa! Element not found by value.");
		    result = true;
		    break;
		}
		TouchEvent te = translateEvent(motionEvent, pointerIndex,
			targetComponent, realTarget, MotionEvent.ACTION_UP);
		elementMap.remove(realTarget,
			motionEvent.getPointerId(pointerIndex));
		result =
			elementMap.get(realTarget) == null
				? realTarget.onTouchEvent(te) : true;
		break;
	    }
	    case MotionEvent.ACTION_MOVE: {
		// Each tracked element follows the first pointer recorded for it, in its own coordinates.
		// Only the receiver's answer becomes the result; a pointer no longer present gives index
		// -1 and is skipped.
		for (AbstractElement el : elementMap.keySet()) {
		    final int index =
			    motionEvent.findPointerIndex(elementMap.get(el).get(
				    0));

		    if (index >= 0) {
			TouchEvent event =
				translateEvent(motionEvent, index,
					targetComponent, el, action);
			boolean tmpRes = el.onTouchEvent(event);
			if (el == targetComponent) {
			    result = tmpRes;
			}
		    } else {
			Log.i("-!-",
				"Zhopa! Element index is not valid.");
		    }
		}
		break;
	    }
	    // Other actions are not handled and return false.
	    default: {
		result = false;
	    }
	    }
	    return result;
	}
    }
}
