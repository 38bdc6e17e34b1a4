/*
 * Handles push command broadcasts by showing a dialog and acting on the user's choice. When the
 * class first loads, a static initializer reads R.xml.pushcommands into the commands map, pairing
 * each key element with the string element that follows it. onReceive reads its fields from the
 * COMMAND_INFO bundle and picks the icon and title from the icon code. Type 1 gets accept and
 * decline handlers; any other type gets only an accept handler. Accepting dispatches the mapped
 * event and any raw NetLinx string. Both choices report feedback to the web service on a
 * background thread. Shown dialogs are tracked in pushDialogs so dismissAllPushDialogs can close
 * them.
 */
package com.weltero.tpcontrol.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventFactory;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.ToastType;
import com.weltero.tpcontrol.view.CustomDialog;
import com.weltero.tpcontrol.view.CustomDialogType;
import com.weltero.tpcontrol.web.ServiceHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ExecutePushCommand extends BroadcastReceiver {

    /**
     * These are the keys read from the COMMAND_INFO bundle; type and icon carry integers as
     * strings.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_MESSAGE = "mesg";
    public static final String EXTRA_TITLE = "button";
    public static final String EXTRA_ICON = "icon";
    public static final String EXTRA_COMMAND_CODE = "I";
    public static final String EXTRA_NI_MESSAGE = "C";
    public static final String EXTRA_MESSAGE_ID = "M";
    public static final String EXTRA_SOUND = "sound";

    public static final String COMMAND_INFO = "COMMAND_INFO";

    public static final String COMMAND_TIME = "COMMAND_TIME";

    public static final String INFO_DIALOG_TITLE = "Info message";
    public static final String WARN_DIALOG_TITLE = "Warn Message";
    public static final String SETTINGS_DIALOG_TITLE = "Settings";
    public static final String TPCLOUD_DIALOG_TITLE = "TPCloud Message";

    /**
     * This marks a type or icon that is absent or could not be parsed; a negative icon leaves
     * toastType null.
     */
    public static final int DEFAUL_TYPE_VALUE = -1;

    /**
     * This maps a push command code to an event string. A key with no following string element
     * stays mapped to null, and sendEvent then dispatches nothing for it.
     */
    private static HashMap<String, String> commands = new HashMap<String, String>();

    /**
     * This holds the dialogs currently shown; the anonymous subclasses in onReceive add to it in
     * show and remove from it in dismiss.
     */
    private static ArrayList<CustomDialog> pushDialogs = new ArrayList<CustomDialog>();

    /**
     * Dispatched events and NetLinx strings are both sent with this address port.
     */
    private static final short PORT = 1;

    // loads the mapping of push command codes to event strings
    static {

        try {
            // AppContext must already hold a context when this class is first loaded. Any failure
            // is only logged, which can leave commands partly filled or empty.
            Context context = AppContext.getInstance().getContext();
            XmlPullParser parser = context.getResources().getXml(R.xml.pushcommands);
            String key = null;

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG: {

                        String name = parser.getName();

                        if (name.equalsIgnoreCase("key")) {
                            // nextText leaves the parser on the end tag, so the next() at the
                            // bottom of the loop moves past it.
                            key = parser.nextText();
                            commands.put(key, null);
                        } else if (name.equalsIgnoreCase("string")) {
                            String value = parser.nextText();
                            // A string element that appears before any key is stored under a null
                            // key, which HashMap permits.
                            commands.put(key, value);
                        }

                        break;
                    }
                    default:
                        break;
                }

                eventType = parser.next();

            }

        } catch (Exception e) {
            Logger.d(e.toString());

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {

            Bundle bundle = intent.getBundleExtra(COMMAND_INFO);

            int type = DEFAUL_TYPE_VALUE;
            try {
                // A missing or non-numeric type keeps -1, which takes the non-1 branch below.
                type = Integer.valueOf(bundle.getString(EXTRA_TYPE));
            } catch (Exception e) {
                Logger.d(e.toString());
            }

            final String title = bundle.getString(EXTRA_TITLE);
            String message = bundle.getString(EXTRA_MESSAGE);
            final String commandCode = bundle.getString(EXTRA_COMMAND_CODE);
            final String niMessage = bundle.getString(EXTRA_NI_MESSAGE);
            final String messageId = bundle.getString(EXTRA_MESSAGE_ID);

            int icon = DEFAUL_TYPE_VALUE;
            try {
                // For example, "4" gives WARNING. "0", "7" or a parse failure leaves toastType
                // null, so initDialog sets no icon or title.
                icon = Integer.valueOf(bundle.getString(EXTRA_ICON));
            } catch (Exception e) {
                Logger.d(e.toString());
            }

            ToastType toastType = null;
            if (icon >= 0) {
                switch (icon) {
                    case 1:
                        toastType = ToastType.INFORMATION;
                        break;
                    case 2:
                        toastType = ToastType.SETTINGS;
                        break;
                    case 3:
                        toastType = ToastType.TPCLOUD;
                        break;
                    case 4:
                        toastType = ToastType.WARNING;
                        break;
                    default:
                        break;
                }
            }

            AppContext appContenxts = AppContext.getInstance();
            // Nothing is shown if AppContext has no instance.
            if (appContenxts != null) {
                Context appContext = AppContext.getInstance().getContext();
                if (type == 1) {
                    // Overriding show and dismiss keeps pushDialogs in step with the dialogs on
                    // screen.
                    final CustomDialog customDialog = new CustomDialog(appContext, CustomDialogType.DEFAULT) {
                        public void show() {
                            pushDialogs.add(this);
                            super.show();
                        }

                        public void dismiss() {
                            pushDialogs.remove(this);
                            super.dismiss();
                        }
                    };
                    initDialog(customDialog, toastType);
                    customDialog.getDialogContent().setText(message);
                    // Only this branch labels the positive button from the push's button field.
                    customDialog.getPositiveButton().setText(title);
                    customDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Accepting dispatches the command before reporting acceptance.
                            sendEvent(commandCode, niMessage);
                            sendC2dmFeedback(messageId, true);
                            customDialog.cancel();
                        }
                    });
                    customDialog.getNegativeButton().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Declining only reports rejection; no event or string is sent.
                            sendC2dmFeedback(messageId, false);
                            customDialog.cancel();
                        }
                    });
                    customDialog.show();
                } else {
                    // This constructor takes an extra argument of 1, and only a positive handler
                    // is wired, so this dialog offers just the accept path.
                    final CustomDialog customDialog = new CustomDialog(appContext, 1,
                            CustomDialogType.DEFAULT) {
                        public void show() {
                            pushDialogs.add(this);
                            super.show();
                        }

                        public void dismiss() {
                            pushDialogs.remove(this);
                            super.dismiss();
                        }
                    };
                    initDialog(customDialog, toastType);
                    customDialog.getDialogContent().setText(message);
                    customDialog.getPositiveButton().setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            sendEvent(commandCode, niMessage);
                            sendC2dmFeedback(messageId, true);
                            customDialog.cancel();
                        }
                    });
                    customDialog.show();
                }
            }
        }
    }

    /**
     * The icon and title both come from toastType; when it is null, the dialog keeps its defaults.
     */
    private void initDialog(CustomDialog customDialog, ToastType toastType) {
        if (toastType != null) {
            customDialog.setIcon(toastType);
        }
        if (toastType != null) {
            switch (toastType) {
                case INFORMATION:
                    customDialog.setTitle(INFO_DIALOG_TITLE);
                    break;
                case WARNING:
                    customDialog.setTitle(WARN_DIALOG_TITLE);
                    break;
                case SETTINGS:
                    customDialog.setTitle(SETTINGS_DIALOG_TITLE);
                    break;
                case TPCLOUD:
                    customDialog.setTitle(TPCLOUD_DIALOG_TITLE);
                    break;
            }
        }
    }

    private void sendEvent(String commandCode, String niMessage) {
        if (commandCode != null) {
            // An unknown code, or one mapped to null, yields no event.
            String command = commands.get(commandCode);
            if (command != null) {
                Event newEvent = EventFactory.createEvent(command);
                // A null result from EventFactory is skipped rather than dispatched.
                if (newEvent != null) {
                    newEvent.setAddressPort(PORT);
                    EventDispatcher.getInstance().dispatchEvent(newEvent);
                }
            }
        }

        // The NetLinx string is sent whether or not a command event was found, and only when it is
        // non-empty.
        if (!TextUtils.isEmpty(niMessage)) {
            NetLinxNetworkManager netLinxNetworkManager = NetLinxNetworkManager.getInstance();
            netLinxNetworkManager.sendPackage(netLinxNetworkManager.getPackageFactory().createString(PORT,
                    niMessage));
        }
    }

    private void sendC2dmFeedback(final String messageId, final boolean isAccepted) {
        // The device id is read on the calling thread. Only the service call runs on a new thread,
        // so the click handler does not wait on the network.
        final String devId = StartUPActivity.getUdid(Application.getContext());
        new Thread(new Runnable() {

            public void run() {
                ServiceHelper.getInstance().sendC2dmFeedback(devId, messageId, isAccepted);
            }
        }).start();
    }

    public static void dismissAllPushDialogs() {
        // dismiss() removes the dialog from pushDialogs, so iterate over a copy
        for (CustomDialog customDialog : new ArrayList<CustomDialog>(pushDialogs)) {
            customDialog.dismiss();
        }
    }

}
