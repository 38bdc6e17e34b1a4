/*
 * Wakes the panel when the command arrives. If the loaded project defines a wake-up string, it is
 * sent to the network as a string package. A WAKE_SLEEP broadcast with "wake" set to true then
 * goes out through the app context. The event and arguments are not read, and parsing only logs.
 */
package com.weltero.tpcontrol.command;

import android.content.Intent;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Project;

public class WAKECommandHandler implements CommandHandler {

    private final String TAG = this.getClass().getSimpleName();

    public WAKECommandHandler() {
    }

    public void handleEvent(Event e, Object... args) {
        Log.i(TAG, "public void handleEvent()....");
        Intent intent = new Intent();
        intent.setAction("com.weltero.tpcontrol.action.WAKE_SLEEP");
        intent.putExtra("wake", true);

        Project prj = AppContext.getInstance().getTp4Data().getProject();
        String wakeString = prj.getWakeupString();
        if (wakeString != null) {
            // The string is built and sent before the broadcast; without a wake-up string, only
            // the broadcast is sent.
            byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory().createString((short) 1, wakeString);
            NetLinxNetworkManager.getInstance().sendPackage(pkg);
        }
        AppContext.getInstance().getContext().sendBroadcast(intent);
    }

    public void handleEvent(Event e, XMLElement xmlElement) {
        //this is dummy
    }

    public void parseEvent(Event e, String cmd) {
        Log.i(TAG, "public void parseEvent()....");
    }

    public Event createEvent(Object... args) {
        return null;
    }
}
