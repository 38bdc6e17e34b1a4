/*
 * Runs a background loop that, roughly every ten seconds, probes the host and port from the
 * current preferences in three ways: an InetAddress.isReachable check on the host, the same check
 * on the loopback address, and a TCP connect with a 5-second timeout. Success and failure counts,
 * plus counts of connect exceptions grouped by message, build up in fields and are logged at most
 * once every three minutes. start() zeroes the counters, sets the running flag and launches a
 * minimum-priority thread that runs run(). stop() clears the flag so the loop ends after its
 * current pass.
 */
package com.weltero.tpcontrol;

import android.os.SystemClock;

import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class PingThread implements Runnable
{
    /**
     * Volatile so that a write from stop() on another thread is seen by the loop, which reads the
     * flag once per pass.
     */
    private volatile boolean isRunning = false;
    private long tries = 0, failedTries = 0, succeededTries = 0, lastLogTime = 0, selfSucceededTries = 0, selfFailedTries = 0;
    /**
     * Keyed by the exception's toString(), so failures with different messages are counted
     * separately.
     */
    private HashMap<String, Long> exceptionStats = new HashMap<String, Long>();

    @Override
    public void run()
    {
        while (isRunning)
        {
            // Looked up on every pass; with no instance or no preferences the pass skips all
            // probing but still logs and sleeps.
            AppContext tpc = AppContext.getInstance();
            if (tpc != null)
            {
                CurrentPreferences currentPreferences = tpc.getCurrentPreferences();
                if (currentPreferences != null)
                {
                    String host = currentPreferences.getHost();
                    int port = currentPreferences.getPort();
                    try
                    {
                        // An unresolvable host throws UnknownHostException, which is an
                        // IOException and so counts as a host failure.
                        InetAddress inetAddress = InetAddress.getByName(host);

                        // Blocks for up to 5000 ms.
                        boolean isReached = inetAddress.isReachable(5000);
                        if (isReached)
                        {
                            succeededTries++;
                        }
                        else
                        {
                            failedTries++;
                        }
                    }
                    catch (IOException e)
                    {
                        failedTries++;
                    }

                    try
                    {
                        InetAddress inetAddress = InetAddress.getByName("127.0.0.1");

                        boolean isReached = inetAddress.isReachable(5000);
                        if (isReached)
                        {
                            selfSucceededTries++;
                        }
                        else
                        {
                            selfFailedTries++;
                        }
                    }
                    catch (IOException e)
                    {
                        selfFailedTries++;
                    }

                    // Counts passes that had preferences, so each pass adds one host result and
                    // one self result.
                    tries++;

                    // Resolves the host name here; if it cannot be resolved, connect throws and
                    // the message is recorded in exceptionStats.
                    InetSocketAddress isa = new InetSocketAddress(host, port);
                    Socket socketConn = new Socket();
                    try
                    {
                        // Successful connects are not counted anywhere; only failures are
                        // recorded, grouped by message.
                        socketConn.connect(isa, 5000);
                        socketConn.close();
                    }
                    catch (IOException e)
                    {
                        String exString = e.toString();
                        Long count = exceptionStats.get(exString);
                        // The first occurrence of a message stores 1, and a second identical
                        // timeout makes it 2.
                        exceptionStats.put(exString, count == null ? 1 : count + 1);
                    }
                }
            }
            long now = System.currentTimeMillis();
            // 180000 ms is three minutes; lastLogTime starts at 0, so the first pass always logs.
            if (now - lastLogTime > 180000)
            {
                Logger.v("Ping statistics Host T/S/F: %d/%d/%d, Self T/S/F: %d/%d/%d", tries, succeededTries, failedTries, tries, selfSucceededTries, selfFailedTries);
                for (String key : exceptionStats.keySet())
                {
                    Logger.v("Ping failure reason: %s, count: %d", key, exceptionStats.get(key));
                }
                lastLogTime = now;
            }

            // With three 5-second timeouts plus this sleep, one pass can take about 25 seconds or
            // longer.
            SystemClock.sleep(10000);
        }
    }

    /**
     * Resets the counters before the thread is started, so the new thread sees them zeroed; every
     * call creates and starts another thread.
     */
    public void start()
    {
        isRunning = true;
        selfSucceededTries = 0;
        selfFailedTries = 0;
        failedTries = 0;
        succeededTries = 0;
        tries = 0;
        exceptionStats.clear();

        Thread thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void stop()
    {
        // The loop sees this only at its next check, so it can finish one more full pass,
        // including timeouts and the sleep.
        isRunning = false;
    }
}
