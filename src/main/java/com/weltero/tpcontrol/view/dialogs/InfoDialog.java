/*
 * Shows a retained, non-cancelable dialog with an icon, title and text supplied by the caller
 * through display. It reuses the cloud_dialog layout. Values set before the view exists are kept
 * in fields and applied by formatView once onCreateView runs. The positive button dismisses it,
 * and dismiss or cancel calls clearDialog on the tasks fragment.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;

public final class InfoDialog
        extends DialogFragment
        implements View.OnClickListener {

  private ImageView icon;
  private TextView  titleView;
  private TextView  contentView;
  private Button    positiveButton;
  private boolean   isContentVisible;

  /**
   * The icon starts as icon_tpcloud_message; title and content stay null, so the text views are
   * blank until display is called.
   */
  private int    iconResId;
  private String title;
  private String content;

  public InfoDialog() {
    super();
    iconResId = R.drawable.icon_tpcloud_message;
  }

  private void formatView() {
    if (isContentVisible) {
      icon.setImageResource(iconResId);
      titleView.setText(title);
      contentView.setText(content);
    }
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.CustomFragment);
    setCancelable(false);
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Shares the cloud_dialog layout, so that layout must keep the icon, titleText, content_text
    // and positiveButton ids.
    final View view = inflater.inflate(R.layout.cloud_dialog, container, false);

    icon = (ImageView) view.findViewById(R.id.icon);
    titleView = (TextView) view.findViewById(R.id.titleText);
    contentView = (TextView) view.findViewById(R.id.content_text);
    positiveButton = (Button) view.findViewById(R.id.positiveButton);

    contentView.setMovementMethod(new ScrollingMovementMethod());
    positiveButton.setOnClickListener(this);

    isContentVisible = true;
    formatView();

    return view;
  }

  @Override
  public void onDestroyView() {
    final Dialog dialog = getDialog();
    if (dialog != null && getRetainInstance()) {
      // Keeps the teardown of the old dialog from dismissing the retained fragment.
      dialog.setDismissMessage(null);
    }
    positiveButton.setOnClickListener(null);
    icon = null;
    titleView = null;
    contentView = null;
    positiveButton = null;
    // Later display calls only store values until a new view is created.
    isContentVisible = false;
    super.onDestroyView();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.positiveButton:
        dismiss();
        break;
    }
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Application.getTasksFragment().clearDialog();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    Application.getTasksFragment().clearDialog();
  }

  /**
   * icon is a drawable resource id; the values are stored first, so a call made before the view
   * exists still shows once the view is created.
   */
  public void display(final int icon, final String title, final String content) {
    this.iconResId = icon;
    this.title = title;
    this.content = content;
    formatView();
  }
}
