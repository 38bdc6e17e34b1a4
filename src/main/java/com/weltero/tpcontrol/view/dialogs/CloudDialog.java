/*
 * Shows the stages of an update run in a retained dialog fragment that the user cannot cancel.
 * Each UpdateDialog callback sets the icon, title and content fields, and formatView copies them
 * to the views only while a view exists. The settings-applied and Tp4-started flags build up over
 * a run and decide the summary in onFinishUpdate. Dismissing or cancelling calls clearDialog on
 * the tasks fragment.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;

public final class CloudDialog
        extends DialogFragment
        implements UpdateDialog,
                   View.OnClickListener {

  /**
   * Taken from the application context in the constructor, so the callbacks can resolve strings
   * whether or not the fragment is attached to an activity.
   */
  private final Resources resources;

  private       ImageView icon;
  private       TextView  titleView;
  private       TextView  contentView;
  private       Button    positiveButton;
  /**
   * True only between onCreateView and onDestroyView; formatView checks it so callbacks arriving
   * without a view never touch null widgets.
   */
  private       boolean   isContentVisible;

  private int     iconResId;
  private String  title;
  private String  content;
  /**
   * Both flags are cleared by onStartUpdate and onErrorOccurred, set by their own stage callbacks,
   * and read only by onFinishUpdate.
   */
  private boolean isTp4DownloadStarted;
  private boolean areSettingsApplied;

  public CloudDialog() {
    super();
    resources = Application.getContext().getResources();
    iconResId = R.drawable.icon_tpcloud_message;
  }

  /**
   * Without a view, the callbacks only update the fields; onCreateView later calls this again so
   * the latest stage is shown.
   */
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
    // Retaining the instance keeps the stage fields through activity recreation; with cancelling
    // off, only the positive button closes the dialog.
    setStyle(STYLE_NO_FRAME, R.style.CustomFragment);
    setCancelable(false);
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.cloud_dialog, container, false);

    icon = (ImageView) view.findViewById(R.id.icon);
    titleView = (TextView) view.findViewById(R.id.titleText);
    contentView = (TextView) view.findViewById(R.id.content_text);
    positiveButton = (Button) view.findViewById(R.id.positiveButton);

    contentView.setMovementMethod(new ScrollingMovementMethod());
    positiveButton.setOnClickListener(this);

    // Set before formatView, otherwise the stored stage would not be copied into the new views.
    isContentVisible = true;
    formatView();

    return view;
  }

  @Override
  public void onDestroyView() {
    final Dialog dialog = getDialog();
    if (dialog != null && getRetainInstance()) {
      // The old dialog is torn down with the view; clearing its dismiss message keeps that
      // teardown from dismissing the retained fragment.
      dialog.setDismissMessage(null);
    }
    // The view references are dropped so the retained fragment does not keep the old view alive,
    // and the flag goes false so later callbacks only store values.
    positiveButton.setOnClickListener(null);
    icon = null;
    titleView = null;
    contentView = null;
    positiveButton = null;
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
    // onDismiss and onCancel both notify the tasks fragment that its dialog is gone.
    Application.getTasksFragment().clearDialog();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    Application.getTasksFragment().clearDialog();
  }

  @Override
  public void onStartUpdate() {
    iconResId = R.drawable.icon_tpcloud_message;
    title = resources.getString(R.string.tpcloud_notification_title);
    content = resources.getString(R.string.tpcloud_initiating);
    // A new run starts with no recorded changes.
    isTp4DownloadStarted = false;
    areSettingsApplied = false;
    formatView();
  }

  @Override
  public void onServerChecking() {
    iconResId = R.drawable.icon_tpcloud_message;
    title = resources.getString(R.string.tpcloud_notification_title);
    content = resources.getString(R.string.checking_server);
    formatView();
  }

  @Override
  public void onProcessSettings() {
    iconResId = R.drawable.icon_tpcloud_message;
    title = resources.getString(R.string.tpcloud_notification_title);
    content = resources.getString(R.string.processing_tpcloud_settings);
    formatView();
  }

  @Override
  public void onSettingsApplied() {
    iconResId = R.drawable.icon_tpcloud_message;
    title = resources.getString(R.string.tpcloud_notification_title);
    content = resources.getString(R.string.settings_were_applied);
    areSettingsApplied = true;
    formatView();
  }

  @Override
  public void onApplyTp4File() {
    iconResId = R.drawable.icon_tpcloud_message;
    title = resources.getString(R.string.tpcloud_notification_title);
    content = resources.getString(R.string.processing_tpcloud_tp4);
    isTp4DownloadStarted = true;
    formatView();
  }

  @Override
  public void onErrorOccurred(final String errorMessage) {
    iconResId = R.drawable.icon_warn_message;
    title = resources.getString(R.string.tpcloud_notification_title);
    // An empty or null message gives the generic error text; otherwise the message is formatted
    // into cloud_update_error2.
    if (TextUtils.isEmpty(errorMessage)) {
      content = resources.getString(R.string.cloud_update_error);
    } else {
      content = resources.getString(R.string.cloud_update_error2, errorMessage);
    }
    // After an error, a later onFinishUpdate reports no changes unless a stage sets a flag again.
    isTp4DownloadStarted = false;
    areSettingsApplied = false;
    formatView();
  }

  @Override
  public void onFinishUpdate() {
    iconResId = R.drawable.icon_tpcloud_message;
    title = resources.getString(R.string.tpcloud_update_complete);
    // Both flags false gives tpcloud_no_changes; settings only gives new_settings_applied; both
    // give new_settings_applied, a newline, then tpcloud_tp4_started.
    if (!areSettingsApplied && !isTp4DownloadStarted) {
      content = resources.getString(R.string.tpcloud_no_changes);
    } else {
      // Starting from null lets the isEmpty check choose between assigning and appending the Tp4
      // text.
      content = null;
      if (areSettingsApplied) {
        content = resources.getString(R.string.new_settings_applied);
      }
      if (isTp4DownloadStarted) {
        final String text = resources.getString(R.string.tpcloud_tp4_started);
        if (TextUtils.isEmpty(content)) {
          content = text;
        } else {
          content += "\n" + text;
        }
      }
    }
    formatView();
  }
}
