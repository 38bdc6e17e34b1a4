/*
 * Takes the text after the first seven characters, cut at any '/TPC' marker, and on execution
 * opens it in one of two ways. With no ':' it is started through an installed app's launch intent;
 * otherwise it is a URI viewed by whatever activity handles it. When no launch intent can be
 * found, a warning toast naming the value is posted through the application handler.
 */
package com.weltero.tpcontrol.tp4.command;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;

public final class TPCURLCommandHandler implements CommandHandler {
    private static final String TPC_COMMAND_TERMINATOR = "/TPC";
    private String value;

    @Override
    public void parse(String commandText, short noParamter,
                      Tp4Player player) {
        this.value = null;

        if (commandText != null) {
            String param = commandText.substring(7).trim();

            if (param.contains(TPC_COMMAND_TERMINATOR)) {
                // cut the parameter at the /TPC terminator
                int indPos = param.indexOf(TPC_COMMAND_TERMINATOR);
                // Everything from the marker on is dropped, so 'a.b /TPC' becomes 'a.b'; a
                // remainder that is empty after trimming leaves value null and execute does
                // nothing.
                param = param.substring(0, indPos).trim();
            }

            if (param.length() > 0) {
                this.value = param;
            }
        }
    }

    @Override
    public void execute(Tp4Player player) {
        if (value != null) {
            Intent launchIntent;

            int indPos = this.value.indexOf(":");

            Context context = Application.getContext();

            // No ':' means the value is treated as a package name, e.g. 'a.b'; 'tel:123' has ':'
            // at index 3 and takes the URI branch.
            if (indPos < 0) {
                launchIntent = null;

                PackageManager pm = context.getPackageManager();

                if (pm != null) {
                    launchIntent = pm.getLaunchIntentForPackage(this.value);
                    if (launchIntent != null) {
                        context.startActivity(launchIntent);
                    }
                }
            } else {
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.value));
                // Needed because the activity is started from the application context rather than
                // from an activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(launchIntent);
                } catch (ActivityNotFoundException e) {
                    Logger.d("Error " + e);
                }
            }

            // Only a missing package launch intent triggers the toast; a URI with no handler has a
            // non-null intent and is only logged.
            if (launchIntent == null)
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        String message = context.getResources().getString(R.string.cannot_launch_tpcurl) + " " + TPCURLCommandHandler.this.value;
                        ToastMaker.construct(message, ToastMaker.ToastType.WARNING, Toast.LENGTH_SHORT).show();
                    }
                });
        }
    }
}
