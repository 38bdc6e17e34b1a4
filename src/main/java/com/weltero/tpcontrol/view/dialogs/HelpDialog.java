/*
 * Shows a dialog the user cannot cancel, whose text prepare picks from the stored response code
 * and the state returned by Lic.create. prepare both decides whether the dialog should appear and
 * sets the title and content resource ids. formatView pushes them to the views only while a view
 * exists. Each of the three buttons opens the tasks fragment's register or pin dialog or shows a
 * toast, then closes the dialog, and dismiss or cancel calls cleanDialog on the tasks fragment.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.tp4.manager.Lic;
import com.weltero.tpcontrol.view.ToastMaker;

public final class HelpDialog
        extends DialogFragment
        implements View.OnClickListener {

  /**
   * String resource ids, s1 and s8 by default, replaced by prepare when it decides to show.
   */
  private int title;
  private int content;
  private TextView contentView;
  private TextView titleView;
  /**
   * True only while the views exist, so formatView never writes to released views.
   */
  private boolean  isContentVisible;

  public HelpDialog() {
    super();
    title = R.string.s1;
    content = R.string.s8;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.CustomFragment);
    setCancelable(false);
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.help_dialog, container, false);

    contentView = (TextView) view.findViewById(R.id.textContent);
    titleView = (TextView) view.findViewById(R.id.titleText);

    contentView.setMovementMethod(new ScrollingMovementMethod());

    // One listener handles all three buttons and tells them apart by id.
    view.findViewById(R.id.negativeButton).setOnClickListener(this);
    view.findViewById(R.id.button3).setOnClickListener(this);
    view.findViewById(R.id.positiveButton).setOnClickListener(this);

    isContentVisible = true;
    formatView();

    return view;
  }

  private void formatView() {
    if (isContentVisible) {
      titleView.setText(title);
      contentView.setText(content);
    }
  }

  @Override
  public void onDestroyView() {
    final Dialog dialog = getDialog();
    // Keeps the teardown of the old dialog from dismissing the retained fragment.
    if (dialog != null && getRetainInstance()) {
      dialog.setDismissMessage(null);
    }
    contentView = null;
    titleView = null;
    isContentVisible = false;
    super.onDestroyView();
  }

  @Override
  public void onClick(final View view) {
    TasksFragment tasks = Application.getTasksFragment();

    switch (view.getId()) {
      case R.id.positiveButton:
        tasks.showRegisterDialog();
        break;
      case R.id.negativeButton:
        tasks.showPinDialog();
        break;
      case R.id.button3:
        toast();
        break;
    }

    // Runs for every click, including an unmatched id, so the dialog always closes after its
    // action.
    dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    Application.getTasksFragment().cleanDialog();
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    Application.getTasksFragment().cleanDialog();
  }

  /**
   * Prepares dialog view content depending on server response code.
   *
   * @return {@code true} if the licence name is empty or its indicator is -1, {@code false} otherwise
   */
  public boolean prepare() {

    // A local copy, so the 511 remapping below never changes the stored preference.
    int responseCode = Application.getPreferences().getResponseCode();
    final Lic licenceStatus = Lic.create();
    // Shows the dialog when the licence name is null or empty, or when the indicator is -1.
    boolean show = TextUtils.isEmpty(licenceStatus.name) || licenceStatus.indicator == -1;
    if (show) {
      // a successful response without a valid licence is treated as code 511
      if (responseCode == HttpURLConnection.HTTP_OK && licenceStatus.indicator == -1) {
        responseCode = 511;
      }
      // For example, code 200 with indicator -1 becomes 511, giving s3 and s2; code 200 with an
      // empty name and another indicator falls to the default, giving s1 and s8.
      switch (responseCode) {
        case 0:
          title = R.string.s1;
          content = R.string.s2;
          break;
        case 511:
          title = R.string.s3;
          content = R.string.s2;
          break;
        case 512:
          title = R.string.s1;
          content = R.string.s10;
          break;
        case 529:
          title = R.string.s1;
          content = R.string.s12;
          break;
        default:
          title = R.string.s1;
          content = R.string.s8;
      }
      // Without a view this only keeps the ids, which onCreateView shows later.
      formatView();
    }
    // When false, the title and content fields keep their earlier values.
    return show;
  }

  /**
   * Builds and shows a short information toast with the s4 text.
   */
  public void toast() {
    ToastMaker.construct(R.string.s4,
                         ToastMaker.ToastType.INFORMATION,
                         ToastMaker.ToastDuration.SHORT).show();
  }
}
