/*
 * Holds the animated state of a popup, namely alpha, an x/y position, a clip rectangle and a drag
 * position, and notifies registered PopupAnimationListeners when that state changes. Alpha and
 * position changes fire onAnimationChange, and clip changes fire onClipRectChanged. A drag sets
 * its start point with resetDragPosition, then calls move with deltas, which adds them to the drag
 * position and copies the result into x and y.
 */
package com.weltero.tpcontrol.tp4.animation;

import android.graphics.PointF;
import android.graphics.Rect;

import com.weltero.tpcontrol.tp4.model.listeners.PopupAnimationListener;

import java.util.HashSet;

public class AnimProps {
    /**
     * Kept in a HashSet, so adding the same listener twice registers it once, and the notification
     * order is unspecified.
     */
    private final HashSet<PopupAnimationListener> listeners = new HashSet<>();

    /**
     * Starts fully opaque; x and y start at 0 and the clip rect starts empty.
     */
    private float alpha = 1;

    private float x, y;
    private final Rect clipRect = new Rect();

    /**
     * Public drag origin; move adds its deltas here and then overwrites x and y with the result,
     * so reset it before a drag starts.
     */
    public final PointF dragPosition = new PointF();

    public float getAlpha() {
        return alpha;
    }

    /**
     * Unlike setX and setY, this fires an event even when the value is unchanged.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
        fireAnimationChangedEvent();
    }

    public void addPopupAnimationListener(PopupAnimationListener l) {
        if (l != null) {
            this.listeners.add(l);
        }
    }

    public void removePopupAnimationListener(PopupAnimationListener l) {
        if (l != null) {
            this.listeners.remove(l);
        }
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        if (this.x != x) {
            this.x = x;
            fireAnimationChangedEvent();
        }
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        if (this.y != y) {
            this.y = y;
            fireAnimationChangedEvent();
        }
    }

    /**
     * Copies the clip bounds into dest, which must be non-null, so callers never hold the internal
     * Rect.
     */
    public void getClipRect(Rect dest) {
        dest.set(this.clipRect);
    }

    /**
     * A listener must not add or remove listeners during the callback, because changing a HashSet
     * while iterating it throws ConcurrentModificationException.
     */
    private void fireAnimationChangedEvent() {
        for (PopupAnimationListener l : listeners) {
            l.onAnimationChange(this);
        }
    }

    /**
     * Each single-edge setter fires an event even if the edge is unchanged; setClipRect sets all
     * four edges and fires one event.
     */
    public void setClipBottom(int clipBottom) {
        this.clipRect.bottom = clipBottom;
        fireClipRectChangedEvent();
    }

    public void setClipLeft(int clipLeft) {
        this.clipRect.left = clipLeft;
        fireClipRectChangedEvent();
    }

    public void setClipRect(int left, int top, int right, int bottom) {
        this.clipRect.set(left, top, right, bottom);
        fireClipRectChangedEvent();
    }

    private void fireClipRectChangedEvent() {
        for (PopupAnimationListener l : listeners) {
            l.onClipRectChanged(this);
        }
    }

    public void setClipRight(int clipRight) {
        this.clipRect.right = clipRight;
        fireClipRectChangedEvent();
    }

    public void setClipTop(int clipTop) {
        this.clipRect.top = clipTop;
        fireClipRectChangedEvent();
    }

    /**
     * Zero deltas fire nothing. Otherwise x and y come from the drag position, not from their
     * current values: with the drag position at (10,20), move(3,-5) gives x=13 and y=15, replacing
     * anything set by setX or setY.
     */
    public void move(float dX, float dY) {
        if (Math.abs(dX) > 0f || Math.abs(dY) > 0f) {
            x = dragPosition.x += dX;
            y = dragPosition.y += dY;
            fireAnimationChangedEvent();
        }
    }

    /**
     * Rounds the point to the nearest pixel first, and Rect.contains counts left and top as inside
     * but right and bottom as outside: with right at 10, x=9.6 rounds to 10 and is outside.
     */
    public boolean isInClipRect(float x, float y) {
        return this.clipRect.contains(Math.round(x), Math.round(y));
    }

    /**
     * Only moves the drag origin; x and y stay as they are and no listener is told until the next
     * move.
     */
    public void resetDragPosition(float x, float y) {
        this.dragPosition.set(x, y);
    }
}
