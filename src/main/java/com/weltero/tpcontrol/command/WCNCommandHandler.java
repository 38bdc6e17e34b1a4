/*
 * Answers the WCN query with the panel's name. handleEvent builds a "^WCN-" reply holding the
 * device name through the network manager's package factory and sends it, and parseEvent needs no
 * parameters.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * ~WCN
 * Returns the Name of the touch panel.
 * Response: ^WCN-<touch panel name>
 */
public class WCNCommandHandler extends AbstractCommandHandler
{

    @Override
    public void handleEvent(Event event, Object... args)
    {
        try
        {
            // The reply is addressed with the event's own address port; any failure in building or
            // sending is only logged.
            byte[] package_ = NetLinxNetworkManager.getInstance().getPackageFactory().createCommand(event.getAddressPort(), "^WCN-" + AnswerSearchV1.getDeviceWCName());
            NetLinxNetworkManager.getInstance().sendPackage(package_);
        } catch (Exception e) {
            Logger.d(e.toString());
        }
    }

    @Override
    public void parseEvent(Event event, String params)
    {
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement)
    {

    }

    @Override
    public Event createEvent(Object... args)
    {
        return null;
    }

}
