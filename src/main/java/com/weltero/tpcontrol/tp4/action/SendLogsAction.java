/*
 * Asks the user in a dialog whether to send collected logs; choosing send closes the dialog and
 * then calls Application.sendLogsByEmail, while choosing ignore only closes it.
 */
package com.weltero.tpcontrol.tp4.action;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;

public final class SendLogsAction implements Runnable {
    private final MainActivity activity;

    public SendLogsAction(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The held activity is both the dialog's context and the source of the title, message and
        // button labels, all read from its string resources.
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.log_collect_title)).setMessage(activity.getString(R.string.log_collect_message)).setPositiveButton(activity.getString(R.string.send_logs), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The dialog is cancelled first, so it is already closed when sending the logs by
                // email begins.
                dialog.cancel();
                Application.sendLogsByEmail();
            }
        }).setNegativeButton(activity.getString(R.string.ignore_logs), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Ignoring only cancels the dialog; nothing is collected or sent.
                dialog.cancel();
            }
        }).create().show();
    }
}
