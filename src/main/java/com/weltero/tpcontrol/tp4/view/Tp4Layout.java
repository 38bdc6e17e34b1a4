/*
 * A frame layout that lets a TouchProcessor watch every touch around normal dispatch.
 * processTouchTrace sees each event before the children and processTouchEvent sees it afterwards.
 * Both run even when dispatch throws. Exceptions from dispatch are logged, and the event is
 * reported as unhandled.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.tp4.manager.TouchProcessor;
import com.weltero.tpcontrol.utils.Logger;

import org.jetbrains.annotations.NotNull;

public final class Tp4Layout extends FrameLayout {
    private TouchProcessor touchProcessor;

    public Tp4Layout(Context context) {
        super(context);
    }

    public void setTouchProcessor(TouchProcessor touchProcessor) {
        this.touchProcessor = touchProcessor;
    }

    public boolean dispatchTouchEvent(@NotNull MotionEvent ev) {
        if (this.touchProcessor != null) {
            this.touchProcessor.processTouchTrace(ev);
        }

        boolean result = false;

        try {
            result = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            Logger.d(e);
        }

        // This runs after the children have handled the event, so the processor sees the event
        // only once dispatch has finished.
        if (this.touchProcessor != null) {
            this.touchProcessor.processTouchEvent(ev);
        }

        return result;
    }
}
