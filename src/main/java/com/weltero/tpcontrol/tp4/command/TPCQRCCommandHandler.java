/*
 * Passes QR scanner control from NetLinx to the player and sends scan results back. parse keeps
 * the text between the first and second '-'. execute compares that text, ignoring case, with SCAN,
 * CANCEL and END, and posts the matching player call to the application handler. Any other
 * argument does nothing.
 */
package com.weltero.tpcontrol.tp4.command;

import android.app.Activity;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;

/**
 * TPCQRC
 * <pre>
 * Allows the NetLinx program to control the QR code scanner.
 *
 * Example:
 * TPCQRC-SCAN   --Shows the profiles menu and starts scanning.
 * TPCQRC-CANCEL --Stops scanning.
 * TPCQRC-END    --Stops scanning.
 *
 * * Scan results are sent back to NetLinx.
 *
 * Example:
 * TPCQRC-&lt;Hexadecimal Result String&gt;;
 * </pre>
 */

public final class TPCQRCCommandHandler implements CommandHandler {
    private static final String PARAMETER_SCAN = "SCAN";
    private static final String PARAMETER_CANCEL = "CANCEL";
    private static final String PARAMETER_END = "END";
    private String value;
    
    /**
     * Results go back on the default port as "TPCQRC-" followed by the hex form of the result and
     * ';'; a null result or manager sends nothing.
     */
    public static void sendResult(String result, NetLinxManager netLinxManager) {
        if (result != null && netLinxManager != null) {
            netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT,
                    "TPCQRC" + "-" + StringUtils.uniStrToHexStr(result) + ";");
        }
    }
    
    @Override
    public void parse(String commandText, short channelNumber, Tp4Player tp4player) {
        value = null;
        if (commandText != null) {
            // "TPCQRC-SCAN" gives "SCAN"; text after a further '-' is dropped, and a command
            // without '-' leaves value null.
            String[] values = commandText.split("-");
            if (values != null && values.length > 1) {
                value = values[1].trim();
            }
        }
    }
    
    @Override
    public void execute(Tp4Player tp4player) {
        if (value != null) {
            if (value.equalsIgnoreCase(PARAMETER_CANCEL) || value.equalsIgnoreCase(PARAMETER_END)) {
                Application.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        tp4player.fireStopQrc();
                    }
                });
            } else if (value.equalsIgnoreCase(PARAMETER_SCAN)) {
                Activity activity = tp4player.getActivity();
                if (activity != null) {
                    // The profiles menu is shown before scanning starts, both inside one posted
                    // task; with no activity or fragment the scan does not start.
                    final ProfilesFragment profilesFragment = (ProfilesFragment) activity.getFragmentManager().findFragmentById(R.id.profiles);
                    if (profilesFragment != null) {
                        Application.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                profilesFragment.showForce();
                                tp4player.fireStartQrc();
                            }
                        });
                    }
                }
            }
        }
    }
}
