/*
 * Applies a channel state: handleEvent narrows the Integer under PARAM_STATE to a byte, stores it
 * in ChannelManager for the Event's channel port and code, then notifies the EventListener in
 * args[1] with CHANNEL.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.channel.ChannelManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class ChannelCommandHandler implements CommandHandler {
    public static final String PARAM_STATE = "state";


    @Override
    public void handleEvent(Event e, Object... args) {
        try {
            // At least two args are needed, though args[0] is never read. parseEvent adds nothing,
            // so PARAM_STATE must already be in params.
            if(args.length>1){
                Byte channelOn = ((Integer)e.getParams().get(PARAM_STATE)).byteValue();
                ChannelManager.getInstance().setChannel(e.getChannelPort(), e.getChannelCode(), channelOn);
                EventListener eventListener = (EventListener)args[1];
                if(eventListener != null) {
                    eventListener.onEvent(e, EventListener.CHANNEL);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void parseEvent(Event e, String cmd) {
    }

    @Override
    public Event createEvent(Object... args) {
        return null;
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {
    }

}
