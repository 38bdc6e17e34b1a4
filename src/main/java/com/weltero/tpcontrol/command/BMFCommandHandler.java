/*
 * Handles a command of the form "addresses, states, data", where data holds one or more %-prefixed
 * sub-commands. parseEvent stores the address range on the event and the expanded states and raw
 * data in its parameter map; handleEvent then runs each sub-command against the element through
 * BMFDataCommand.execute and notifies a listener with the combined result.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.command.bmfdatacommand.BMFDataCommand;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMFCommandHandler implements CommandHandler {

    private static Pattern pattern;
    private static Pattern dataPattern;

    static {
        String parameters = "([\\.&0-9]+)\\s*,\\s*([\\.&0-9]+)\\s*,\\s*(.*)";
        pattern = Pattern.compile( parameters );
    }
    static {
        // A sub-command is '%' followed by uppercase letters and everything up to the next '%', so
        // "%TXhello%OP128" gives "%TXhello" and "%OP128"; a '%' not followed by an uppercase
        // letter starts no sub-command.
        String parameters = "(%[A-Z]+[^%]*)";
        dataPattern = Pattern.compile( parameters );
    }
    private final String PARAM_TEXT = "text";
    private final String PARAM_STATES = "states";


    @Override
    public Event createEvent( Object ...args ){
        return null;
    }

    @Override
    public void handleEvent( Event e, Object... args ) {
        try {
            final XMLElement xmlElement = (XMLElement) args[0];
            final List<Short> states = (List<Short>) e.getParams().get( PARAM_STATES );
            final String data = (String) e.getParams().get( PARAM_TEXT );
            if ( states != null && data!= null ) {
                int result = 0;
                Matcher m = dataPattern.matcher( data );
                while ( m.find() ) {
                    String commandString = m.group(1);
                    // Results are OR-ed together, so the listener gets every bit any sub-command
                    // returned and is skipped when all of them returned 0.
                    result |= BMFDataCommand.execute( commandString, xmlElement, states );
                }
                if (args.length > 1 && result !=0 ) {
                    EventListener eventListener = (EventListener) args[1];
                    if (eventListener != null) {
                        eventListener.onEvent(e, result);
                    }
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
            // Group 3 takes the rest of the command unchanged, commas and spaces included.
            e.getParams().put( PARAM_TEXT, m.group(3) );
        }
    }

}
