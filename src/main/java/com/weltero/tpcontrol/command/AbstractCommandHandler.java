/*
 * Shared helpers for command handlers: expanding index text such as "1.3&5" into a lazy stream of
 * Short values, wrapping one value as a single-step iterator, sending a custom-event packet
 * through the NetLinxNetworkManager singleton, and turning state indexes of a component's button
 * into its State objects. Handlers in this package call the static getRange methods while parsing
 * command text, both for address ranges and for state lists.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.xml.page.State;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractCommandHandler implements CommandHandler {

    /**
     * Values come lazily from RangeIterator, so a number too large for a short only fails when the
     * iterator is advanced, not here.
     */
    public static Iterator< Short > getRange( String seq ) {
        return new RangeIterator( seq );
    }

    /**
     * Yields the given value exactly once; a null value is yielded as null rather than skipped.
     */
    public static Iterator< Short > getRange( Short value ) {
        return new Iterator< Short >() {
            boolean done = false;

            @Override
            public boolean hasNext() {
                return !done;
            }

            @Override
            public Short next() {
                done = true;
                return value;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException( "Not implemented yet." );
            }
        };
    }

    /**
     * Building and sending share one try block, so any failure, including one in the package
     * factory, is printed and swallowed and the caller gets no sign that nothing was sent.
     */
    public void sendCustomEvent( short eventCode, short addressCode, short addressPort, short channelCode,
                                 int p1Len, int p2Len, int p3Len, String params ) {
        try {
            byte[] pkg = NetLinxNetworkManager.getInstance().getPackageFactory()
                    .customEvent( eventCode, addressCode, addressPort, channelCode, p1Len, p2Len, p3Len, params );
            NetLinxNetworkManager.getInstance().sendPackage( pkg );
        }
        catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * Indexes are looked up with getStateByIndex on the component's button; once a 0 is present
     * the other indexes in the collection are ignored entirely.
     */
    protected Iterator< State > getButtonStateIterator( final AbstractComponent button,
                                                     final Collection< Short > states ) {
        return new Iterator< State >() {

            Iterator< Short > stateIndexIterator;

            {
                if ( states.contains( ( short ) 0 ) ) {
                    // state 0 stands for all states: iterate over every state index of the button
                    stateIndexIterator = new Iterator< Short >() {
                        short count;
                        short current;

                        {
                            // The count is read once when the iterator is built, so states added
                            // to the button afterwards are not visited.
                            count = ( short ) button.getButton().getStates().size();
                            current = 1;
                        }

                        @Override
                        public boolean hasNext() {
                            return current <= count;
                        }

                        @Override
                        public Short next() {
                            return current++;
                        }

                        @Override
                        public void remove() {
                            throw new UnsupportedOperationException( "Not implemented yet." );
                        }
                    };
                }
                else
                    stateIndexIterator = states.iterator();
            }

            @Override
            public boolean hasNext() {
                return stateIndexIterator.hasNext();
            }

            @Override
            public State next() {
                return button.getButton().getStateByIndex( stateIndexIterator.next() );
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException( "Not implemented yet." );
            }
        };
    }

    /**
     * Scans seq for runs of digits, treating "a.b" as the inclusive range a..b and a lone number
     * as one value; any other character, such as '&', only separates items, so "1.3&5" yields 1,
     * 2, 3, then 5. hasNext advances the matcher and next reads its latest match, so exactly one
     * hasNext call must precede each next.
     */
    static class RangeIterator implements Iterator< Short > {

        private static final Pattern PATTERN = Pattern.compile( "([0-9]+\\.[0-9]+)|([0-9]+)" );
        /**
         * i is the next value of the range in progress and j its end; the range is exhausted once
         * i passes j.
         */
        Short i;
        Integer j;
        private Matcher m;
        private String seq;

        public RangeIterator( String seq ) {
            this.m = PATTERN.matcher( seq );
            this.seq = seq;
        }

        @Override
        public boolean hasNext() {
            if ( i != null && j != null && i <= j )
                return true;
            // parse for a new sequence;
            while ( m.find() ) {
                String str = seq.substring( m.start(), m.end() );
                int l = str.indexOf( "." );
                // indexOf gives -1 for a lone number, which is left for next() to decode from the
                // matched text.
                if ( l <= 0 )
                    return true;
                // parse range:
                i = Short.decode( str.substring( 0, l ) );
                j = Integer.parseInt( str.substring( l + 1 ) );
                if ( i <= j )
                    return true;
            }
            return false;
        }

        @Override
        public Short next() {
            if ( i != null && j != null && i <= j )
                return i++;
            // Reached for a lone number: the range fields are exhausted, so the value is the
            // matcher's latest match.
            return Short.decode( seq.substring( m.start(), m.end() ) );
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException( "Not implemented yet." );
        }
    }
}
