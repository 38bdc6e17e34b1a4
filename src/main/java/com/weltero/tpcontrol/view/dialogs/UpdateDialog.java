/*
 * Callbacks through which update progress stages, settings application, completion and errors
 * reach a dialog.
 */
package com.weltero.tpcontrol.view.dialogs;

public interface UpdateDialog {
    void onApplyTp4File();

    void onFinishUpdate();

    void onErrorOccurred(final String message);

    void onStartUpdate();

    void onServerChecking();

    void onProcessSettings();

    void onSettingsApplied();
}
