/*
 * Handles a draw-order command of the form "addresses, states, order": parseEvent splits the text
 * into the event's address range and parameter map, and handleEvent later applies the order to an
 * element through InternalCommand.setXMLElementDrawOrder. parseEvent must run first, since
 * handleEvent only reads what it stored.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BDOCommandHandler implements CommandHandler {

    /**
     * Exactly five digits, each from 1 to 5; the pattern does not forbid a digit appearing twice.
     */
    protected final static String DRAW_ORDER = "([1-5]{5})";
    private static Pattern pattern;

    static {
        String parameters = "([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*" + DRAW_ORDER;
        pattern = Pattern.compile( parameters );
    }

    private final String PARAM_STATES = "States";
    private final String PARAM_DRAWORDER = "DrawOrder";


    @Override
    public Event createEvent( Object ...args ){
        return null;
    }

    @Override
    public void handleEvent( Event e, Object... args ) {
        try {
            // args[0] must be the target element; args[1], when present, is a listener notified
            // only if the draw order was applied.
            final XMLElement xmlElement = (XMLElement) args[0];
            final List<Short> states = (List<Short>) e.getParams().get( PARAM_STATES );
            final String text = (String) e.getParams().get( PARAM_DRAWORDER );
            boolean result = InternalCommand.setXMLElementDrawOrder(xmlElement,states, text);
            if (args.length > 1 && result ) {
                EventListener eventListener = (EventListener) args[1];
                if (eventListener != null) {
                    eventListener.onEvent(e, EventListener.DEFAULT);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void handleEvent( final Event e, XMLElement xmlElement ) {
    }

    @Override
    public void parseEvent( final Event e, final String cmd ) {
        final Matcher m = pattern.matcher( cmd );
        // Find the start of a command:
        if ( m.find() && (m.groupCount()==3) ) {
            Iterator<Short> it = AbstractCommandHandler.getRange( m.group( 1 ) );
            e.setAddressCodeRange( it );
            it = AbstractCommandHandler.getRange( m.group( 2 ) );
            final ArrayList< Short > states = new ArrayList<>();
            while ( it.hasNext() )
                states.add( it.next() );
            e.getParams().put( PARAM_STATES, states );
            e.getParams().put( PARAM_DRAWORDER, m.group(3) );
        }
    }

}
