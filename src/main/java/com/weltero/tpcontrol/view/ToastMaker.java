package com.weltero.tpcontrol.view;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;

/** Class helper for creating toasts. */
public class ToastMaker {

    /** Defines the type of toast. */
    public enum ToastType {
        INFORMATION, STT, TPCLOUD, WARNING, MOBILE_CONNECTION, SETTINGS;

        /** Detaches the type from the given intent identified by key. */
        public static ToastType detachFrom(final Intent intent, final String key) {
            ToastType type = ToastType.INFORMATION;
            if (intent.hasExtra(key)) {
                int position = intent.getIntExtra(key, 0);
                // The extra holds an ordinal. A missing key gives INFORMATION, and an index
                // outside values() throws ArrayIndexOutOfBoundsException.
                type = ToastType.values()[position];
            }
            return type;
        }

        /** Attaches the current toast type to the given intent identified by key. */
        public void attachTo(final Intent intent, final String key) {
            // Only the ordinal is stored, so reordering or inserting constants changes the meaning
            // of values already attached to intents.
            intent.putExtra(key, ordinal());
        }
    }

    /** Defines the duration condition. */
    public enum ToastDuration {
        /**
         * Toast.LENGTH_SHORT and Toast.LENGTH_LONG, which makeText accepts as durations.
         */
        SHORT(Toast.LENGTH_SHORT),
        LONG(Toast.LENGTH_LONG);

        private final int length;

        ToastDuration(final int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }
    }

    /**
     * Constructs a new toast.
     *
     * @param toastMessage the toast's message
     * @param toastType the toast's type (message)
     * @param duration the duration
     * @return {@link Toast} instance
     */
    public static Toast construct(final String toastMessage, final ToastType toastType, int duration) {
        final LayoutInflater inflater = LayoutInflater.from(Application.getContext());
        final View layout = inflater.inflate(R.layout.toast_layout, null);
        final ImageView toastIcon = (ImageView) layout.findViewById(R.id.toast_icon);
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
            case SETTINGS:
            // SETTINGS and any unlisted type keep whatever icon the layout declares.
            default:
                // do nothing
        }
        final TextView text = (TextView) layout.findViewById(R.id.text);
        text.setText(toastMessage);
        // Negative input falls back to SHORT; 0 is already SHORT.
        if (duration <= 0) {
            duration = ToastDuration.SHORT.getLength();
        }
        // makeText supplies the duration and a default view. setView then replaces that view with
        // the inflated layout, which is why the message is also set on its TextView.
        final Toast toast = Toast.makeText(Application.getContext(), toastMessage, duration);
        toast.setView(layout);
        // Anchored bottom-centre and raised 15 pixels from the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                         0,
                         15);
        return toast;
    }

    /**
     * Constructs a new toast.
     *
     * @param toastMessageId the toast's message (resource Id)
     * @param toastType the toast's type (message)
     * @param duration the type ({@link com.weltero.tpcontrol.view.ToastMaker.ToastDuration})
     * @return {@link Toast} instance
     */
    public static Toast construct(final int toastMessageId, final ToastType toastType, ToastDuration duration) {
        final String toastMessage = Application.getContext().getString(toastMessageId);
        return construct(toastMessage,
                         toastType,
                         duration.getLength());
    }
}
