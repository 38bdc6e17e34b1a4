/*
 * Passes the touches it receives on to another view. A ViewGroup target gets dispatchTouchEvent so
 * that its children can take the event; a plain view gets onTouchEvent directly. With no target
 * set, every event is consumed. Exceptions from the target are logged, and the event is reported
 * as unhandled.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weltero.tpcontrol.utils.Logger;

public class TouchProxyView extends View {
    private View touchTargetView;

    public TouchProxyView(Context context) {
        super(context);
    }

    public void setTouchTargetView(View view) {
        this.touchTargetView = view;
    }

    public boolean onTouchEvent(android.view.MotionEvent event) {
        boolean result = false;
        if(this.touchTargetView == null) {
            result = true;
        } else {
            try {
                if(this.touchTargetView instanceof ViewGroup) {
                    result = this.touchTargetView.dispatchTouchEvent(event);
                } else {
                    result = this.touchTargetView.onTouchEvent(event);
                }
            } catch (Exception e) {
                Logger.w(e);
            }
        }

        return result;
    }
}
