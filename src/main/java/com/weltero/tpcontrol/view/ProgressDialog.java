/*
 * Keeps one shared progress dialog with a blank title and message, which callers show or hide
 * through a lazily created single instance. Both calls post their work to the handler held by
 * AppContext, so the dialog field is read and replaced only inside those posted runnables.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;

public class ProgressDialog {
    /**
     * Volatile lets the unlocked null check in getInstance see a fully built instance.
     */
    private static volatile ProgressDialog instance = null;
    private android.app.ProgressDialog dialog = null;

    protected ProgressDialog() {

    }

    public synchronized void showProgressDialog(final Context context) {
        Log.i("ProgressDialog", "Thread: " + Thread.currentThread());
        AppContext.getInstance().getHandler().post(new Runnable() {
            public void run() {
                try {
                    // A new dialog is made only when none exists or the last one is no longer
                    // showing, so repeated show calls never stack dialogs.
                    if ( dialog == null ) {
                        dialog = android.app.ProgressDialog.show(context, "", "");
                        dialog.setCancelable(true);
                    }
                    else {
                        if ( !dialog.isShowing() ) {
                            dialog = android.app.ProgressDialog.show(context, "", "");
                            dialog.setCancelable(true);
                        }
                    }
                }
                catch ( RuntimeException ex ) {
                    Log.w("ProgressDialog", ex);
                }
            }
        });
    }

    public synchronized void hideProgressDialog() {
        AppContext.getInstance().getHandler().post(new Runnable() {
            public void run() {
                if( dialog != null ) {
                    if(dialog.isShowing()) {
                        // The dismissed dialog stays in the field; the next show sees it not
                        // showing and replaces it.
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    public static ProgressDialog getInstance() {
        if (instance == null) {
            synchronized (ProgressDialog.class) {
                if (instance == null) {
                    instance = new ProgressDialog();
                }
            }
        }

        return instance;
    }
}
