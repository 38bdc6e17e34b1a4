/*
 * Registration dialog that collects an email and an uppercase token, hands them to the tasks
 * fragment, and then switches between form, confirmation, error and success views as the fragment
 * calls start, lock, showConfirm, showError or showSuccess. Those calls only set state fields, and
 * formatView copies the fields onto the widgets. It does so only while the dialog is resumed, so
 * state set while paused is applied by the next onResume. The instance is retained across
 * configuration changes, so the state fields outlive the views, which are rebuilt in onCreateView
 * and released in onDestroyView. Dismissing or cancelling the dialog calls clearDialog on the
 * tasks fragment.
 */
package com.weltero.tpcontrol.view.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.prefs.Preferences;

public final class RegisterDialog extends DialogFragment implements View.OnClickListener {

    private final Preferences preferences;
    private TextView devIdText;
    private TextView mainText;
    private View regForm;
    private EditText emailField;
    private EditText tokenField;

    /**
     * Set by the text watchers and true while the matching field is non-empty; they drive the
     * check icons and gate the submit in onClick.
     */
    private boolean emailEntered;
    private boolean tokenEntered;
    private ImageView emailCheck;
    private ImageView tokenCheck;
    private Button cancelButton;
    private Button confirmButton;

    /**
     * The fields below describe what formatView should show. They are written by the public state
     * methods and survive view recreation because the instance is retained.
     */
    private String cancelButtonTitle;
    private boolean isRegFormVisible;
    private String submitButtonTitle;
    private boolean isConfirmButtonVisible;
    private String content;
    private boolean resetFields;
    private boolean useConfirm;
    private boolean isContentVisible;
    private boolean isLocked;
    private boolean showSuccess;

    public RegisterDialog() {
        preferences = Application.getPreferences();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomFragment);
        // Back press and outside touches do not close the dialog, so the cancel button's dismiss
        // is the user's way out.
        setCancelable(false);

        // keep this instance across configuration changes, so onDestroy()
        // and onCreate() are not called again
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.register_dialog, container, false);

        mainText = (TextView) rootView.findViewById(R.id.reg_info);
        regForm = rootView.findViewById(R.id.reg_form);
        emailField = (EditText) rootView.findViewById(R.id.user_id);
        tokenField = (EditText) rootView.findViewById(R.id.token);
        emailCheck = (ImageView) rootView.findViewById(R.id.user_id_check);
        tokenCheck = (ImageView) rootView.findViewById(R.id.token_check);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        confirmButton = (Button) rootView.findViewById(R.id.confirm_btn);
        devIdText = (TextView) rootView.findViewById(R.id.dev_id);


        tokenField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String value = editable.toString();
                // Forces uppercase. setText fires this watcher again, and on that pass the value
                // already equals its uppercase form, so the rewrite stops after one extra call;
                // typing "ab1" becomes "AB1" and the second call leaves it alone.
                if (!value.equals(value.toUpperCase())) {
                    value = value.toUpperCase();
                    tokenField.setText(value);
                }
                tokenEntered = !TextUtils.isEmpty(value);
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // TextUtils.isEmpty treats null or zero-length text as empty, so clearing the
                // field hides its check icon on the next formatView.
                emailEntered = !TextUtils.isEmpty(editable);
            }
        });

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // Loading the saved values fires both watchers, which sets tokenEntered and emailEntered
        // before the first formatView in onResume.
        tokenField.setText(preferences.getToken());
        emailField.setText(preferences.getEmail());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keeps a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        // Listeners and view references are dropped so the retained fragment does not hold the old
        // view hierarchy. formatView cannot touch the nulled views because isContentVisible is
        // false from onPause until the next onResume, which follows onCreateView.
        cancelButton.setOnClickListener(null);
        confirmButton.setOnClickListener(null);

        devIdText = null;
        mainText = null;
        regForm = null;
        emailField = null;
        tokenField = null;
        emailCheck = null;
        tokenCheck = null;
        cancelButton = null;
        confirmButton = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the views as live and applies whatever state was set while paused.
        isContentVisible = true;
        formatView();
    }

    @Override
    public void onPause() {
        super.onPause();
        isContentVisible = false;
    }

    private void formatView() {
        // Skipped while paused or before the first resume; state set meanwhile is kept and shown
        // later.
        if (isContentVisible) {
            mainText.setText(content);
            regForm.setVisibility(isRegFormVisible ? View.VISIBLE : View.GONE);
            confirmButton.setVisibility(isConfirmButtonVisible ? View.VISIBLE : View.GONE);
            // isLocked disables submit and, outside success mode, both fields, as after lock().
            confirmButton.setEnabled(!isLocked);

            cancelButton.setText(cancelButtonTitle);
            confirmButton.setText(submitButtonTitle);

            // One-shot reload: start sets resetFields so the fields are refilled from preferences
            // once, discarding any edits. The flag is cleared first so later formatView calls keep
            // the user's input.
            if (resetFields) {
                resetFields = false;
                String token = preferences.getToken();
                String email = preferences.getEmail();

                tokenField.setText(token, TextView.BufferType.EDITABLE);
                tokenField.invalidate();
                emailField.setText(email, TextView.BufferType.EDITABLE);
                emailField.invalidate();
            }

            if (showSuccess) {
                // Success mode shows the registered values as read-only text: a fixed color, no
                // input background, fields disabled and check icons hidden.
                final int res = 0xffbae261;
                tokenField.setTextColor(res);
                tokenField.setBackgroundDrawable(null);
                tokenField.setEnabled(false);
                tokenCheck.setVisibility(View.GONE);

                emailField.setTextColor(res);
                emailField.setBackgroundDrawable(null);
                emailCheck.setVisibility(View.GONE);
                emailField.setEnabled(false);

            } else {
                // Normal mode restores the input look, and the check icons follow the watcher
                // flags.
                final int res = Application.getContext().getResources().getColor(R.color.reg_text_input_color);
                tokenField.setTextColor(res);
                tokenField.setBackgroundResource(R.drawable.input);
                tokenField.setEnabled(!isLocked);
                tokenCheck.setVisibility(tokenEntered ? View.VISIBLE : View.GONE);

                emailField.setTextColor(res);
                emailField.setBackgroundResource(R.drawable.input);
                emailField.setEnabled(!isLocked);
                emailCheck.setVisibility(emailEntered ? View.VISIBLE : View.GONE);
            }

            String devId = preferences.getHrDeviceId();
            // The device id label appears only when preferences hold a non-empty id, which is
            // uppercased inside the dev_id_label format.
            if (!TextUtils.isEmpty(devId)) {
                devIdText.setVisibility(View.VISIBLE);
                devIdText.setText(getString(R.string.dev_id_label, devId.toUpperCase()));
            } else {
                devIdText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final TasksFragment tasksFragment = Application.getTasksFragment();
        switch (v.getId()) {
            case R.id.cancel_btn:
                dismiss();
                break;

            case R.id.confirm_btn:

                // In confirm mode the form is hidden and submit calls confirmRegistration instead
                // of registering again.
                if (useConfirm) {
                    tasksFragment.confirmRegistration();

                } else {

                    final Editable token = tokenField.getText();
                    final Editable email = emailField.getText();

                    // Submit does nothing unless both fields are non-empty. formatView then
                    // re-applies the current state, including any state method the fragment called
                    // from inside register.
                    if (emailEntered && tokenEntered) {
                        tasksFragment.register(token.toString(), email.toString());
                        formatView();
                    }
                }
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final TasksFragment tasksFragment = Application.getTasksFragment();
        // clearDialog on the tasks fragment runs for a dismiss, including the cancel button's
        // dismiss; onCancel below does the same for a cancel.
        tasksFragment.clearDialog();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final TasksFragment tasksFragment = Application.getTasksFragment();
        tasksFragment.clearDialog();
    }

    /**
     * Resets every mode flag to the initial entry form, clears success mode and requests a
     * one-time reload of the fields from preferences.
     */
    public void start() {
        resetFields = true;
        showSuccess = false;
        useConfirm = false;
        isConfirmButtonVisible = true;
        isLocked = false;
        isRegFormVisible = true;
        submitButtonTitle = Application.getContext().getString(R.string.reg_submit);
        cancelButtonTitle = Application.getContext().getString(R.string.reg_cancel);
        content = Application.getContext().getString(R.string.reg_info_text);
        formatView();
    }

    /**
     * Only disables input and submit; the mode and texts stay as they were.
     */
    public void lock() {
        isLocked = true;
        formatView();
    }

    /**
     * Error mode hides the form and the submit button, leaving only the message and a close
     * button.
     */
    public void showError(String message) {
        useConfirm = false;
        isLocked = false;
        isConfirmButtonVisible = false;
        isRegFormVisible = false;
        content = message;
        cancelButtonTitle = Application.getContext().getString(R.string.reg_close);
        formatView();
    }

    /**
     * Confirm mode hides the form and turns submit into a register button that useConfirm routes
     * to confirmRegistration.
     */
    public void showConfirm() {
        useConfirm = true;
        isLocked = false;
        isConfirmButtonVisible = true;
        isRegFormVisible = false;
        content = "This Token is currently registered to another device, would you like to overwrite the current licensing information to this new device?";
        submitButtonTitle = Application.getContext().getString(R.string.reg_register);
        cancelButtonTitle = Application.getContext().getString(R.string.reg_cancel);
        formatView();
    }

    /**
     * Keeps the form visible but locked, so the registered email and token show read-only under
     * the success text; only start clears showSuccess.
     */
    public void showSuccess() {
        showSuccess = true;
        useConfirm = false;
        isConfirmButtonVisible = false;
        isRegFormVisible = true;
        isLocked = true;
        content = "Device successfully registered to";
        cancelButtonTitle = Application.getContext().getString(R.string.reg_close);
        formatView();
    }
}
