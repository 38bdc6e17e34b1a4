/*
 * Full-screen modal dialog with a title, icon, scrollable text, an optional link and up to three
 * buttons; its middle content layout depends on the dialog type. Construction inflates the shared
 * layout, adds a type-specific content view and blocks touches on the dimmed backdrop, and the
 * button-count constructor can collapse the bar to one centred button. Setters fill the views by
 * id, show hides the third button and an empty title before display, and cancel blanks the fields
 * so a reused instance starts empty.
 */
package com.weltero.tpcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.ToastType;

public class CustomDialog extends Dialog implements DialogInterface {
    private CustomDialogType type;
    /**
     * Icon restored by clearFields, replacing any icon chosen through setIcon.
     */
    private final int defaultIconResourceId = R.drawable.icon_warn_message;

    /**
     * Only 1 and 3 change the layout: 1 hides the negative button in the constructor, 3 reveals
     * the third button in show; any other value shows just positive and negative.
     */
    private int buttonsCount = 1;

    public CustomDialog(Context context, CustomDialogType type) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.type = type;
        // Must precede every findViewById below, which returns null until a content view is set.
        setContentView(R.layout.custom_dialog_layout);

        LinearLayout contentLayout = getContentLayout();

        LayoutInflater inflaterService = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // ONLY_FOR_LICENSE adds no content layout here, leaving just the shared views.
        if (this.type == CustomDialogType.DEFAULT) {
            if (contentLayout != null && inflaterService != null) {
                inflaterService.inflate(R.layout.custom_dialog_content_type1, contentLayout);
            }
        } else if (this.type == CustomDialogType.LOCKOUT_SETTINGS) {
            if (contentLayout != null && inflaterService != null) {
                inflaterService.inflate(R.layout.custom_dialog_content_lockout_settings, contentLayout);
                // The lockout layouts align their content to the left.
                contentLayout.setGravity(Gravity.LEFT);
                Button bPositiveButton = getPositiveButton();
                if (bPositiveButton != null) {
                    // The lockout settings dialog relabels the positive button as the PIN entry
                    // action.
                    bPositiveButton.setText(R.string.lsEnterPin);
                }
            }
        } else if (this.type == CustomDialogType.LOCKOUT_ENTER_PIN_CODE) {
            if (contentLayout != null && inflaterService != null) {
                inflaterService.inflate(R.layout.custom_dialog_content_lockout_pincode, contentLayout);
                contentLayout.setGravity(Gravity.LEFT);
            }
        }

        RelativeLayout externalModal = (RelativeLayout) findViewById(R.id.modalExternal);
        if (externalModal != null) {
            externalModal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // consume touches outside the dialog
                    return true;
                }
            });

            // Opaque black with alpha 125 of 255 gives a roughly half-transparent backdrop behind
            // the dialog.
            externalModal.setBackgroundColor(0xff000000);
            externalModal.getBackground().setAlpha(125);
        }

        TextView contentTextView = getDialogContent();
        if (contentTextView != null) {
            // Lets long messages scroll inside the content area.
            contentTextView.setMovementMethod(new ScrollingMovementMethod());
        }
    }

    public CustomDialog(Context context, int buttonsCount, CustomDialogType type) {
        // The type constructor runs first, so the buttons exist before they are rearranged.
        this(context, type);

        this.buttonsCount = buttonsCount;

        if (buttonsCount != 1) {
            return;
        }

        View negative = findViewById(R.id.negativeButton);
        View positive = findViewById(R.id.positiveButton);
        LinearLayout container = (LinearLayout) findViewById(R.id.buttonContainer);
        if (negative != null && positive != null && container != null) {
            negative.setVisibility(View.GONE);
            container.setGravity(Gravity.CENTER_HORIZONTAL);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            // Weight 1.0 lets the lone positive button take the bar's spare space.
            positive.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the views to their blank state: empty texts, default warning icon and hidden link.
     */
    public void clearFields() {
        TextView titleText = (TextView)findViewById(R.id.titleText);
        titleText.setText("");

        TextView dialogContent = getDialogContent();
        if (dialogContent != null) {
            dialogContent.setText("");
        }

        ImageView iconImageView = getIconView();
        if (iconImageView != null) {
            iconImageView.setImageResource(defaultIconResourceId);
        }

        TextView linkTextView = getDialogLink();
        if (linkTextView != null) {
            linkTextView.setText("");
            linkTextView.setVisibility(View.GONE);
        }
    }

    public void setTitle(String title) {
        TextView textTitle = getTitleView();
        if (textTitle != null) {
            textTitle.setText(title);
        }
    }

    @Override
    public void setTitle(int textResId) {
        TextView textTitle = getTitleView();
        if (textTitle != null) {
            textTitle.setText(textResId);
        }
    }

    public void setContentText(String content) {
        TextView textTitle = getDialogContent();
        if (textTitle != null) {
            textTitle.setText(content);
        }
    }

    public void setContentText(int textResId) {
        TextView textTitle = getDialogContent();
        if (textTitle != null) {
            textTitle.setText(textResId);
        }
    }

    /**
     * Each getter looks the view up by id on every call and returns null if the inflated layout
     * lacks it.
     */
    public TextView getDialogContent() {
        return ((TextView) findViewById(R.id.textContent));
    }

    public TextView getDialogLink() {
        return ((TextView) findViewById(R.id.link));
    }

    public Button getPositiveButton() {
        return (Button) findViewById(R.id.positiveButton);
    }

    public Button getNegativeButton() {
        return (Button) findViewById(R.id.negativeButton);
    }

    public Button getButton3() {
        return (Button) findViewById(R.id.button3);
    }

    public TextView getTitleView() {
        return (TextView) findViewById(R.id.titleText);
    }

    public ImageView getIconView() {
        return (ImageView) findViewById(R.id.icon);
    }

    /**
     * Toast types not listed here leave the current icon unchanged.
     */
    public void setIcon(ToastType toastType) {
        ImageView iconImageView = getIconView();
        if (iconImageView != null) {
            switch (toastType) {
                case INFORMATION:
                    iconImageView.setImageResource(R.drawable.icon_info_message);
                    break;
                case WARNING:
                    iconImageView.setImageResource(R.drawable.icon_warn_message);
                    break;
                case STT:
                    iconImageView.setImageResource(R.drawable.icon_stt_message);
                    break;
                case TPCLOUD:
                    iconImageView.setImageResource(R.drawable.icon_tpcloud_message);
                    break;
                case MOBILE_CONNECTION:
                    iconImageView.setImageResource(R.drawable.icon_mobile_message);
                    break;
                case SETTINGS:
                    iconImageView.setImageResource(R.drawable.icon_settings_message);
                    break;
            }
        }
    }

    public LinearLayout getContentLayout() {
        return (LinearLayout) findViewById(R.id.contentLayout);
    }

    @Override
    public void show() {
        View buttons = findViewById(R.id.button3);
        if (buttons != null) {
            buttons.setVisibility(buttonsCount == 3 ? View.VISIBLE : View.GONE);
        }

        LinearLayout titleLayer = (LinearLayout) findViewById(R.id.titleLayer);
        if (titleLayer != null) {
            TextView textView = (TextView)findViewById(R.id.titleText);
            RelativeLayout dividerLayout = (RelativeLayout)findViewById(R.id.dividerLayout);
            // An empty title hides both the title row and its divider; a title set after show
            // takes effect only on the next show.
            if (textView != null && textView.getText().length() == 0) {
                titleLayer.setVisibility(View.GONE);
                if (dividerLayout != null) {
                    dividerLayout.setVisibility(View.GONE);
                }
            } else {
                titleLayer.setVisibility(View.VISIBLE);
                if (dividerLayout !=  null) {
                    dividerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        // Visibility is settled before super.show so the dialog first appears with its final
        // layout.
        super.show();
    }

    public void cancel() {
        // Fields are cleared before cancelling, so a dialog reused after cancel shows none of its
        // old text, icon or link.
        clearFields();
        super.cancel();
    }
}
