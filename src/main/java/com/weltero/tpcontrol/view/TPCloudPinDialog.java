/*
 * Full-screen translucent dialog where the user enters a TPCloud PIN and follows the device
 * verification it starts. The constructor inflates the PIN layout into a shared dialog layout. It
 * wires Close to dismiss through TPCloudPinDialogManager, and Send to save the PIN in preferences
 * and call VerifyDeviceManager. While verification runs the Send button stays disabled, and that
 * disabled state is what isProcessRunning reports. The other public methods let the manager update
 * the status text, progress, result sign and elapsed time, and every view lookup is skipped when
 * the view is missing.
 */
package com.weltero.tpcontrol.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.verifydevice.VerifyDeviceManager;

public class TPCloudPinDialog extends Dialog implements DialogInterface {
	
	private static final String CLOSE_BUTTON_TITLE = "Close";
	private static final String SEND_BUTTON_TITLE = "Send";
	private static final String TITLE = "TPCloud PIN";
	public static final String VERIFY_FROM_PIN_DIALOG = "VERIFY_FROM_PIN_DIALOG";
	private Context mContext;
	
	@Override
	public void show() {
		
		// The view is looked up again on each show, so its visibility follows Bar.getColorIndex at
		// that moment: shown when it is non-zero, gone when it is zero.
		View v = findViewById(R.id.button3);
		
		if (v != null) {
			v.setVisibility((Bar.getColorIndex() != 0) ? View.VISIBLE : View.GONE);
		}
		
		super.show();
	}
	
	

	public TPCloudPinDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
		
		// The content view must be set first; every getter below finds its view in this layout,
		// and the PIN layout is inflated into its content area.
		setContentView(R.layout.custom_dialog_layout);
	
	
		LinearLayout v = getContentLayout();
		LayoutInflater layoutInflater;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (v != null && layoutInflater != null) {
			layoutInflater.inflate(R.layout.tpcloud_pin, v);
		}
		
		ImageView icon = getIconView();
		if (icon != null) {
			icon.setImageResource(R.drawable.icon_tpcloud_message);
		}
		
		TextView title = getTitleView();
		if (title != null) {
			title.setText(TITLE);
		}
		
		
		hideProgress();
		
		Button positiveButton = getPositiveButton();
		
		if (positiveButton != null) {
			positiveButton.setText(CLOSE_BUTTON_TITLE);
			// Close does not dismiss directly: it posts dismissDialog to the app handler so the
			// manager also drops its reference to this dialog.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v)
				{
					final TPCloudPinDialogManager dialogManager = TPCloudPinDialogManager.getInstance();
					final AppContext appContext = AppContext.getInstance();
					if (dialogManager != null && appContext != null) {
						appContext.getHandler().post(new Runnable() {
							
							public void run()
							{
								dialogManager.dismissDialog();
							}
						});
						
					}
				}
			});
		}
		
		
		Button negativeButton = getNegativeButton();
		if (negativeButton != null) {
			negativeButton.setText(SEND_BUTTON_TITLE);
		}
		
		RelativeLayout modalBackgroundLayout = (RelativeLayout) findViewById(R.id.modalExternal);
		if (modalBackgroundLayout != null) {
			
			// Consuming every touch on the dark background keeps taps from reaching whatever lies
			// under the dialog.
			modalBackgroundLayout.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			modalBackgroundLayout.setBackgroundColor(Color.BLACK);
			// Alpha runs from 0 to 255, so 125 leaves the black backdrop a little under half
			// opaque.
			modalBackgroundLayout.getBackground().setAlpha(125);
		}
		
		TextView dialogContent = getDialogContent();
		
		if (dialogContent != null) {
			dialogContent.setMovementMethod(new ScrollingMovementMethod());
		}
		
		Button sendButton = getNegativeButton();
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v)
			{
				// An empty PIN does nothing, so startProcess with no PIN also starts nothing and
				// Send stays enabled.
				if (!TextUtils.isEmpty(getPinCode())) {
					Logger.d("SEND ON CLICK");
					AppContext appContext = AppContext.getInstance();
					
					if (appContext != null) {
						
						String pin = getPinCode();
						// The PIN is passed on through the stored preferences; the tag marks the
						// verification request as coming from this dialog.
						AppContext.getsCurrentPreferences().setVerifyPinCode(pin);
						VerifyDeviceManager.getInstance().verifyDevice("TPCloud", VERIFY_FROM_PIN_DIALOG);
						
						// Resets the view for a new attempt: the old status is removed, progress
						// is shown at 0%, the result sign is hidden, and Send is disabled, which
						// marks the process as running until enableSendButton is called.
						clearStatus();
						setProgress(0);
						clearSign();
						disableSendButton();
					}
				}
			}
		});
	}
	
	public void disableSendButton()
	{
		Button negativeButton = getNegativeButton();
		if (negativeButton != null) {
			negativeButton.setEnabled(false);
		}
	}
	
	
	public void enableSendButton()
	{
		Button negativeButton = getNegativeButton();
		if (negativeButton != null) {
			negativeButton.setEnabled(true);
		}
	}
	

	public void clearSign()
	{
		ImageView iv = getSign();
		if (iv != null) {
			iv.setVisibility(View.GONE);
		}
	}
	
	
	private void clearStatus()
	{
		hideProgress();
		
		TextView tvStatus = getStatusTextView();
		if (tvStatus != null) {
			tvStatus.setText("");
		}
	}
	
	
	private LinearLayout getContentLayout()
	{
		return (LinearLayout) findViewById(R.id.contentLayout);
	}
	
	
	private ImageView getIconView()
	{
		return (ImageView) findViewById(R.id.icon);
	}
	
	
	private TextView getTitleView()
	{
		return (TextView) findViewById(R.id.titleText);
	}
	
	
	private Button getPositiveButton()
	{
		return (Button) findViewById(R.id.positiveButton);
	}
	
	
	private Button getNegativeButton()
	{
		return (Button) findViewById(R.id.negativeButton);
	}
	
	
	private ProgressBar getProgressBar()
	{
		return (ProgressBar) findViewById(R.id.progressBar1);
	}
	
	
	private TextView getStatusTextView()
	{
		return (TextView) findViewById(R.id.status);
	}
	
	

	public String getStatus()
	{
		String status = "";
		
		TextView textView = getStatusTextView();
		if (textView != null) {
			status = textView.getText().toString();
		}
		
		return status;
	}
	

	private TextView getProgressNumber()
	{
		return (TextView) findViewById(R.id.progressNumber);
	}
	
	/**
	 * Web addresses in the status become tappable links. Success is shown in green; failure is
	 * shown in red and also hides the progress bar.
	 */
	public void setStatus(String status, boolean isSuccess)
	{
		TextView textView = getStatusTextView();
		if (textView != null) {
			textView.setText(status);
			Linkify.addLinks(textView, Linkify.WEB_URLS);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			
			if (isSuccess) {
				textView.setTextColor(Color.GREEN);
			} else {
				textView.setTextColor(Color.RED);
				hideProgress();
			}
		}
	}

	
	/**
	 * Progress is set only when both the bar and its percent label exist, and setting it also
	 * makes the progress area visible; for example, 40 shows the bar at 40 and the text "40%".
	 */
	public void setProgress(int progress)
	{
		ProgressBar v = getProgressBar();
		TextView percent = getProgressNumber();
		
		if (v != null && percent != null) {
			showProgress();
			
			v.setProgress(progress);
			percent.setText(String.valueOf(progress) + "%");
		}
	}
	
	private LinearLayout getProgressContainer()
	{
		return (LinearLayout) findViewById(R.id.progressContainer);
	}

	private void hideProgress()
	{
		LinearLayout linearLayout = getProgressContainer();
		if (linearLayout != null) {
			linearLayout.setVisibility(View.GONE);
		}
	}

	private void showProgress()
	{
		LinearLayout linearLayout = getProgressContainer();
		if (linearLayout != null) {
			linearLayout.setVisibility(View.VISIBLE);
		}
	}

	public TextView getDialogContent()
	{
		return (TextView) findViewById(R.id.textContent);
	}

	public void setSuccessSign()
	{
		ImageView iv = getSign();
		if (iv != null) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.tick);
		}
	}
	
	public void setFailSign()
	{
		ImageView iv = getSign();
		if (iv != null) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.cross);
		}
	}
	
	private ImageView getSign()
	{
		return (ImageView) findViewById(R.id.sign);
	}

	private EditText getPinCodeView()
	{
		return (EditText) findViewById(R.id.pinCode);
	}
	
	
	private TextView getElapsedTime()
	{
		return (TextView) findViewById(R.id.elapsed_time_for_pin);
	}
	
	private String getPinCode()
	{
		String pinCode = "";
		EditText editText = getPinCodeView();
		if (editText != null) {
			pinCode = editText.getText().toString();
		}
		return pinCode;
	}
	
	/**
	 * True while Send is disabled, the state set by a send and undone by enableSendButton; false
	 * when the button is missing.
	 */
	public boolean isProcessRunning()
	{
		Button sendButton = getNegativeButton();
		return (sendButton != null && !sendButton.isEnabled());
	}

	public void setPin(String pin) {
		EditText pinEditText = getPinCodeView();
		if (pinEditText != null) {
			pinEditText.setText(pin);
		}
	}

	/**
	 * Runs the same path as a user tap on Send, including the empty PIN check.
	 */
	public void startProcess() {
		Button sendButton = getNegativeButton();
		if (sendButton != null) {
			sendButton.performClick();
		}
		
	}

	/**
	 * Window token of the PIN field, used by the manager to hide the soft keyboard; null if the
	 * field is missing.
	 */
	public IBinder getPINToken() {
		IBinder token = null;
		
		EditText et = getPinCodeView();
		if (et != null) {
			token = et.getWindowToken();
		}
		
		return token;
	}

	
	/**
	 * Makes the elapsed time label visible each time text is set; hideElapsedTime hides it again.
	 */
	public void setElapsedTime(String time)
	{
		TextView time_ = getElapsedTime();
		if (time_ != null) {
			time_.setVisibility(View.VISIBLE);
			time_.setText(time);
		}
	}
	
	
	public void hideElapsedTime()
	{
		TextView time = getElapsedTime();
		if (time != null) {
			time.setVisibility(View.GONE);
		}
	}
}
