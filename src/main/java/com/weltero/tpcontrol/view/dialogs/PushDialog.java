/*
 * Shows a message dialog built from bundle arguments, with an icon and title chosen by message
 * type and one or two buttons. onCreateView inflates the layout, wires the buttons, and applies
 * getArguments through update. update and setIcon skip each widget that is still null, so calls
 * made before the view exists change nothing. A button tap reports its view id to the optional
 * listener and then dismisses. That dismissal also reaches the listener through onDismiss.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;

public class PushDialog extends DialogFragment implements DialogInterface.OnClickListener {
	
	public static final String TAG = "PushDialog";
	
	/**
	 * Optional. Every callback checks it for null, so a dialog without a listener still works.
	 */
	private PushDialogListener dialogListener = null;
	private ImageView iconView = null;
	private TextView titleView = null;
	private TextView msgView = null;
	private LinearLayout buttonContainer = null;
	private Button negativeButton = null;
	private Button positiveButton = null;
	
	public interface PushDialogListener {
		void onDialogDismissed();
		void onDialogCanceled();
		void onButtonClicked(int buttonId);
	}
	
	/**
	 * Sets dialog listener
	 * @param listener
	 * @return this dialog
	 */
	public PushDialog setListener(PushDialogListener listener) {
		dialogListener = listener;
		return this;
	}
	
	/**
	 * Sets icon
	 * @param type
	 */
	public void setIcon(ToastMaker.ToastType type) {
		if (iconView != null) {
			switch (type) {
				case INFORMATION : iconView.setImageResource(R.drawable.icon_info_message);break;
				case WARNING : iconView.setImageResource(R.drawable.icon_warn_message);break;
				case SETTINGS : iconView.setImageResource(R.drawable.icon_settings_message);break;
				case TPCLOUD : iconView.setImageResource(R.drawable.icon_tpcloud_message);break;
				default : iconView.setImageResource(R.drawable.icon_info_message);break;
			}
		}
	}
	
	/**
	 * Sets title according to icon type
	 * @param type
	 */
	private void setTitle(ToastMaker.ToastType type) {
		setIcon(type);
		if (titleView != null) {
			switch (type) {
				case INFORMATION : titleView.setText("Info message");break;
				case WARNING : titleView.setText("Warn Message");break;
				case SETTINGS : titleView.setText("Settings");break;
				case TPCLOUD : titleView.setText("TPCloud Message");break;
				default :  titleView.setText("Info message");break;
			}
		}
	}
	
	/**
	 * Updates views state according to bundle arguments
	 * @param bundle 
	 */
	public void update(Bundle bundle) {
		if (bundle != null) {
			int iconNo = 0;
			try {
				iconNo = Integer.valueOf(bundle.getString("icon"));
			} catch (Exception ex) {
				Logger.d(ex.toString());
			}
			ToastMaker.ToastType type = ToastMaker.ToastType.INFORMATION;
			// Icons 1 to 4 map to their types. 0 and any other value, negative ones too, give
			// INFORMATION.
			if (iconNo >= 0) {
				switch(iconNo) {
					case 1: type = ToastMaker.ToastType.INFORMATION; break;
					case 2: type = ToastMaker.ToastType.SETTINGS; break;
					case 3: type = ToastMaker.ToastType.TPCLOUD; break;
					case 4: type = ToastMaker.ToastType.WARNING; break;
					default: type = ToastMaker.ToastType.INFORMATION; break;
				}
			}
			setTitle(type);
			int buttonCaseNo = 0;
			try {
				buttonCaseNo = Integer.valueOf(bundle.getString("type"));
			} catch (Exception ex) {
				Logger.d(ex.toString());
			}
			if (positiveButton != null) {
				// Type 0 uses the default label from resources, and any other type uses the
				// "button" text. For type "1" with button "Open", both buttons show and the
				// positive one reads "Open".
				String label = buttonCaseNo == 0 ? getString(R.string.s0) :
					bundle.getString("button");
				positiveButton.setText(label);
			}
			if (msgView != null) {
				msgView.setText(bundle.getString("mesg"));
			}
			// Every type except 1 hides the negative button and centres the positive one with
			// weight 1. A missing "type" therefore gives a single button with the default label.
			if (buttonCaseNo != 1 && negativeButton != null &&
					positiveButton != null && buttonContainer != null) {
				negativeButton.setVisibility(View.GONE);
				buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				positiveButton.setLayoutParams(p);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.i("onCreate");
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomFragment);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.i("onCreateView");
		View view = inflater.inflate(R.layout.custom_dialog_layout, container, false);
		LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
		// The content layout is inflated into the container of the outer layout, so lookups on
		// view reach the widgets of both layouts.
		inflater.inflate(R.layout.custom_dialog_content_type1, contentLayout);
		titleView = (TextView) view.findViewById(R.id.titleText);
		iconView = (ImageView) view.findViewById(R.id.icon);
		msgView = (TextView) view.findViewById(R.id.textContent);
		if (msgView != null) {
			// Lets long messages scroll inside the text view.
			msgView.setMovementMethod(new ScrollingMovementMethod());
		}
		negativeButton = (Button) view.findViewById(R.id.negativeButton);
		positiveButton = (Button) view.findViewById(R.id.positiveButton);
		buttonContainer = (LinearLayout) view.findViewById(R.id.buttonContainer);
		if (negativeButton != null) {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the button's view id, not a DialogInterface button constant, so the
					// listener sees R.id.negativeButton or R.id.positiveButton.
					PushDialog.this.onClick(null, v.getId());
				}
			});
		}
		if (positiveButton != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PushDialog.this.onClick(null, v.getId());
				}
			});
		}
		// Fills the views from the arguments right after they are found, since update skips every
		// null widget.
		update(getArguments());
		return view;
	}
	
	/* (non-Javadoc)
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.i("onDismiss");
		super.onDismiss(dialog);
		if (dialogListener != null) {
			dialogListener.onDialogDismissed();
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		Logger.i("onCancel");
		super.onCancel(dialog);
		if (dialogListener != null) {
			dialogListener.onDialogCanceled();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonNo) {
		// The listener hears the button first. Then dismiss runs, and onDismiss reports the
		// dismissal as well.
		if (dialogListener != null) {
			dialogListener.onButtonClicked(buttonNo);
		}
		dismiss();
	}
}
