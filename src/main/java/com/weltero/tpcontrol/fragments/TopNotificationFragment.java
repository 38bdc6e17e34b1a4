/*
 * Top bar that renders the sticky NotifEvent held by greenrobot EventBus. initUi styles the bar by
 * state: CALL shows the three buttons, ERROR shows a close cross, and the other states schedule a
 * hide after five seconds on the application handler. The buttons post a NotifFeedEvent and drop
 * the sticky event. The actual hiding goes through TasksFragment.hideNotif and happens only when
 * no button panel is visible.
 */
package com.weltero.tpcontrol.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.bus.NotifEvent;
import com.weltero.tpcontrol.bus.NotifFeedEvent;

import de.greenrobot.event.EventBus;

public class TopNotificationFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Milliseconds before notices other than CALL and ERROR hide themselves.
	 */
	private static final int HIDE_TIMEOUT = 5000;

	private final EventBus eventBus = EventBus.getDefault();
	private LinearLayout buttonsPanel;
	private ImageView icon;
	private View mainView;
	private View crossBtn;
	private TextView textMessage;

	/**
	 * A single instance, so hide and stopHideTimeout can cancel a pending timeout with
	 * removeCallbacks.
	 */
	private Runnable hideRunnable = new Runnable() 
	{
		@Override
		public void run()
		{
			hide();
		}
	};

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.top_notif_bar, container, false);
		textMessage = (TextView) rootView.findViewById(R.id.notif_text_message);
		textMessage.setOnClickListener(this);
		buttonsPanel = (LinearLayout) rootView.findViewById(R.id.notif_buttons);
		icon = (ImageView) rootView.findViewById(R.id.sip_icon_image);
		mainView = rootView.findViewById(R.id.main_layout);
		crossBtn = rootView.findViewById(R.id.top_bar_close);
		crossBtn.setOnClickListener(this);

		// Set listeners for buttons
		View btn1 = rootView.findViewById(R.id.notif_btn_one);
		btn1.setOnClickListener(this);
		View btn2 = rootView.findViewById(R.id.notif_btn_two);
		btn2.setOnClickListener(this);
		View btn3 = rootView.findViewById(R.id.notif_btn_three);
		btn3.setOnClickListener(this);

		rootView.setOnClickListener(this);

		// Renders whatever notification is currently sticky; when there is none, the layout is
		// left as inflated.
		initUi(eventBus.getStickyEvent(NotifEvent.class));

		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		// Removing the sticky event keeps a later onCreateView from rendering this notification
		// again.
		case R.id.notif_btn_one:
			eventBus.post(new NotifFeedEvent(NotifFeedEvent.Button.ONE));
			eventBus.removeStickyEvent(NotifEvent.class);
			hide();
			break;

		case R.id.notif_btn_two:
			eventBus.post(new NotifFeedEvent(NotifFeedEvent.Button.TWO));
			eventBus.removeStickyEvent(NotifEvent.class);
			hide();
			break;

		case R.id.notif_btn_three:
			eventBus.post(new NotifFeedEvent(NotifFeedEvent.Button.THREE));
			eventBus.removeStickyEvent(NotifEvent.class);
			hide();
			break;

		// Taps on the text, cross or background dismiss only bars without buttons, so a call
		// notice stays until a button is pressed.
		default:
			hide();
			break;
		}
	}

	/**
	 * Cancels any pending auto-hide. A bar with visible buttons is left in place; otherwise the
	 * sticky event is cleared and TasksFragment removes the bar.
	 */
	private void hide()
	{
		Application.getHandler().removeCallbacks(hideRunnable);
		if (buttonsPanel.getVisibility() == View.GONE)
		{
			eventBus.removeStickyEvent(NotifEvent.class);
			Application.getTasksFragment().hideNotif();
		}
	}

	/**
	 * Lets callers keep the current notice up past its timeout.
	 */
	public void stopHideTimeout()
	{
		Application.getHandler().removeCallbacks(hideRunnable);
	}

	/**
	 * Called with the sticky event from onCreateView and may be called again with a newer event.
	 * Each call first hides the cross, and a timed state queues another hide even if an earlier
	 * one is still pending.
	 */
	public void initUi(NotifEvent notifEvent)
	{
		if (notifEvent != null)
		{
			boolean hasButtons = false;
			crossBtn.setVisibility(View.GONE);

			switch (notifEvent.getState())
			{
			// Only calls show the button panel, and they never time out.
			case CALL:
				mainView.setBackgroundResource(R.drawable.bg_top_bar);
				icon.setImageResource(R.drawable.icon_phone);
				hasButtons = true;
				break;

			case SUCCESS:
				// Background colours are opaque ARGB values.
				mainView.setBackgroundColor(0xFF8AB46B);
				icon.setImageResource(R.drawable.icon_telephone);
				Application.getHandler().postDelayed(hideRunnable, HIDE_TIMEOUT);
				break;

			case ERROR:
				// Errors have no timeout and stay until the cross or the bar is tapped.
				crossBtn.setVisibility(View.VISIBLE);
				mainView.setBackgroundColor(0xFFC24B4B);
				icon.setImageResource(R.drawable.icon_error);
				break;

			case WAIT:
				mainView.setBackgroundColor(0xFFD9AA1B);
				icon.setImageResource(R.drawable.icon_connecting);
				Application.getHandler().postDelayed(hideRunnable, HIDE_TIMEOUT);
				break;

			default:
				Application.getHandler().postDelayed(hideRunnable, HIDE_TIMEOUT);
				break;
			}

			// The text is parsed as HTML, so markup in the event text is rendered.
			textMessage.setText(Html.fromHtml(notifEvent.getText()));
			buttonsPanel.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
		}
	}
}
