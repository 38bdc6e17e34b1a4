/*
 * Builds toasts with a custom inflated layout that holds an icon chosen by ToastType and the
 * message text, placed bottom center.
 */
package com.weltero.tpcontrol.utils;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;

public class ToastMaker {

    /**
     * A duration of zero or less becomes LENGTH_SHORT. Toast.LENGTH_SHORT is 0 and LENGTH_LONG is
     * 1, so both pass through unchanged, and -5 gives a short toast.
     */
    public static Toast construct(final String msg, final ToastType toastType, int duration) {
        LayoutInflater inflater = LayoutInflater.from(Application.getContext());
        View layout = inflater.inflate(R.layout.toast_layout, null);
        final ImageView toastIcon = (ImageView) layout.findViewById(R.id.toast_icon);
        // SETTINGS has no case, so its toast keeps whatever icon the layout itself defines.
        switch (toastType) {
            case INFORMATION:
                toastIcon.setImageResource(R.drawable.icon_info_message);
                break;
            case WARNING:
                toastIcon.setImageResource(R.drawable.icon_warn_message);
                break;
            case STT:
                toastIcon.setImageResource(R.drawable.icon_stt_message);
                break;
            case TPCLOUD:
                toastIcon.setImageResource(R.drawable.icon_tpcloud_message);
                break;
            case MOBILE_CONNECTION:
                toastIcon.setImageResource(R.drawable.icon_mobile_message);
                break;
        }
        final TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(msg);
        if(duration<=0){
            duration = Toast.LENGTH_SHORT;
        }
        final Toast newToast = Toast.makeText(Application.getContext(), msg, duration);
        // makeText supplies the duration, then its default view is replaced by the inflated
        // layout, which is why the text is also set on that layout.
        newToast.setView(layout);
        newToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 15);
        return newToast;
    }
    /**
     * Resolves a string resource through AppContext's context and delegates.
     */
    public static Toast construct(final int msg, final ToastType toastType, final int duration) {
        return ToastMaker.construct(AppContext.getInstance().getContext().getString(msg), toastType, duration);
    }
}
