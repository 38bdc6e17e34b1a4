/*
 * Wraps an NLConnection so that opening it can be posted or scheduled as a Runnable; each run
 * calls connect on the held connection.
 */
package com.weltero.tpcontrol.tp4.action;

import com.weltero.tpcontrol.net.nl.NLConnection;

public final class CreateNLConnectionAction implements Runnable {
    private final NLConnection connection;

    public CreateNLConnectionAction(final NLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        connection.connect();
    }
}
