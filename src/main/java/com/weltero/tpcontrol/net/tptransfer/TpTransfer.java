/*
 * Links the current profile to the transfer servers. The device ID and name are pushed into
 * AnswerSearchV1's static state, and a UDP server and a TCP server are started on the same
 * configured port. The port is read once in the constructor, so a changed preference only takes
 * effect after applySettings re-reads it and restarts both servers. stopCommunication stops both
 * servers.
 */
package com.weltero.tpcontrol.net.tptransfer;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.net.tptransfer.socket.TCPSocketServer;
import com.weltero.tpcontrol.net.tptransfer.socket.UDPSocketServer;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;
import com.weltero.tpcontrol.utils.Logger;

public final class TpTransfer {
    private TCPSocketServer tcpSocketServer = new TCPSocketServer();
    private UDPSocketServer udpSocketServer = new UDPSocketServer();

    private final Preferences preferences;
    private int tptPort;

    public TpTransfer() {
        this.preferences = Application.getPreferences();
        this.tptPort = this.preferences.getTptPort();
    }

    public void startCommunication(final TasksFragment tasksFragment) {
        Logger.i("startCommunication");
        Profile profile = this.preferences.getCurrentProfile();

        AnswerSearchV1.setDeviceID(profile.deviceId);
        AnswerSearchV1.setDeviceWCName(profile.deviceName);
        // Must come after setDeviceWCName, because it reads the name back through getDeviceWCName.
        AnswerSearchV1.makeDeviceName(AnswerSearchV1.getDeviceWCName(), this.preferences.getVersion());

        // UDP and TCP both use the cached tptPort, so they always listen on the same port number.
        this.udpSocketServer.start(this.tptPort);

        // The TCP server is the only one that receives the fragment.
        this.tcpSocketServer.start(this.tptPort, tasksFragment);
    }

    public void stopCommunication() {
        this.udpSocketServer.stop();
        this.tcpSocketServer.stop();
    }

    public void applySettings(){
        Profile profile = this.preferences.getCurrentProfile();

        AnswerSearchV1.setDeviceID(profile.deviceId);
        AnswerSearchV1.setDeviceWCName(profile.deviceName);
        AnswerSearchV1.makeDeviceName(AnswerSearchV1.getDeviceWCName(), this.preferences.getVersion());

        // Refreshes the cached port so that later startCommunication calls also use the new value.
        this.tptPort = this.preferences.getTptPort();
        this.udpSocketServer.restart(this.tptPort);
        this.tcpSocketServer.restart(this.tptPort);
    }
}
