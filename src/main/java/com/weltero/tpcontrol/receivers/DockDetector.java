/*
 * Reports the panel's docking state when external power is connected or disconnected, treating
 * power as the dock signal. onReceive maps the two power actions to sendDockingState, which does
 * nothing unless the docking notification preference is on. When it is on, it sends the text
 * "dock" or "undock" to the master. Then, if the loaded project defines a cradle channel port and
 * code, it sends a cradle on/off package and dispatches a matching local channel event. Last, it
 * dispatches the same kind of event for the fixed port 0, channel 292.
 */
package com.weltero.tpcontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.net.PackageFactory;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.TP4Data;
import com.weltero.tpcontrol.xml.prj.Project;

public class DockDetector extends BroadcastReceiver {
    /**
     * Also lists the dock event action, but onReceive acts only on the two power actions, so any
     * other action is ignored.
     */
    public static final IntentFilter INTENT_FILTER;
    private static final String DOCKED_STATE = "dock";
    private static final String UNDOCKED_STATE = "undock";

    static {
        INTENT_FILTER = new IntentFilter();
        INTENT_FILTER.addAction(Intent.ACTION_POWER_CONNECTED);
        INTENT_FILTER.addAction(Intent.ACTION_POWER_DISCONNECTED);
        INTENT_FILTER.addAction(Intent.ACTION_DOCK_EVENT);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            sendDockingState(true);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            sendDockingState(false);
        }
    }

    /**
     * Static, so it can be called without a receiver instance. Each event it dispatches carries
     * state 2 for docked and 1 for undocked.
     */
    public static void sendDockingState(final boolean isDocked) {
        if (AppContext.getsCurrentPreferences().isDockingNotif()) {
            final String status = isDocked ? DOCKED_STATE : UNDOCKED_STATE;
            Logger.i("Sending dock state [" + status + "]");
            byte[] data;
            final NetLinxNetworkManager manager = NetLinxNetworkManager.getInstance();
            final PackageFactory factory = manager.getPackageFactory();
            // The dock text goes out as a string package on port 1 before any cradle handling, so
            // it is sent even when no project is loaded.
            data = factory.createString((short)1, status);
            manager.sendPackage(data);

            final AppContext ctx = AppContext.getInstance();
            if (ctx != null) {
                final TP4Data tpData = ctx.getTp4Data();
                if (tpData != null) {
                    final Project project = tpData.getProject();
                    // Boxed values: null means the project has no cradle channel, and then neither
                    // the cradle package nor its event is sent.
                    final Short port = project.getCradleChannelPort();
                    final Short channel = project.getCradleChannelCode();
                    if (port != null && channel != null) {
                        Logger.d("Docking to [%s:%s]", port, channel);
                        if (isDocked) {
                            data = factory.createCradleOn(port, channel);
                        } else {
                            data = factory.createCradleOff(port, channel);
                        }
                        manager.sendPackage(data);
                        final Event event = EventDispatcher.getInstance().getEvent();
                        event.setChannelPort(port);
                        event.setChannelCode(channel);
                        event.getParams().put("state", isDocked ? 2 : 1);
                        event.setCommand(isDocked ? Command.CHANNEL_ON : Command.CHANNEL_OFF);
                        EventDispatcher.getInstance().dispatchEvent(event);
                    }
                }

            }

            // Dispatched on every call that passes the preference check, whether or not a project
            // or cradle channel exists.
            final Event event = EventDispatcher.getInstance().getEvent();
            event.setChannelPort((short)0);
            event.setChannelCode(((short)292));
            event.getParams().put("state", isDocked ? 2 : 1);
            event.setCommand(isDocked ? Command.CHANNEL_ON : Command.CHANNEL_OFF);
            EventDispatcher.getInstance().dispatchEvent(event);
        }
    }
}
