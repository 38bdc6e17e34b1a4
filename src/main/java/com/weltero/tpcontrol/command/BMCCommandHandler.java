/*
 * Copies chosen properties from the states of one button to the matching states of the target
 * element. The event text names the source as "port,code,states" followed by property codes such
 * as "%BM%CT"; the source button is found by looking up that port and code among EventDispatcher's
 * map elements, then resolving its page name and button id through TP4DataHelper.
 * changeStateParameter does the per-state copy, and the inherited action hook is called afterwards
 * but does nothing here.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.border.Border;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.event.Key;
import com.weltero.tpcontrol.view.texteffect.TextEffectHandler;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.map.MapElement;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.State;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BMCCommandHandler extends TextCommandHandlerBase {


    /**
     * Port, code, then a source state list such as "2&3" or "1.4"; no spaces are allowed around
     * the commas.
     */
    private static Pattern patternCode = Pattern.compile("([0-9]+),([0-9]+),([\\.&0-9]+)");

    @Override
    public void handleEvent( Event e, Object... args ) {
        try {
            final XMLElement buttonDst = (XMLElement) args[0];
            // This states parameter is only handed to action at the end; the states to copy come
            // from the text itself.
            final List< Short > states = (List< Short >) e.getParams().get( "states" );
            final String text = (String) e.getParams().get( "text" );


            Iterator<Short> srcStates= null;

            int i=0;
            short port=0;
            short code=0;
            short k = (short) text.indexOf( "%" );
            Matcher matcher = patternCode.matcher(text);

            if ( matcher.find() && matcher.groupCount()==3 ) {
                for ( i = 1; i <= matcher.groupCount(); i++ ) {
                    if (i==1) {
                        port = Short.decode(matcher.group(i));
                    }
                    else if (i==2) {
                        code = Short.decode(matcher.group(i));
                    }
                    else if (i==3) {
                        srcStates = AbstractCommandHandler.getRange(matcher.group(i));
                    }
                }

                // Everything after the matched source address is the property list: for
                // "1,50,2&3%BM%CT" that is "%BM%CT", which the split below turns into "", "BM" and
                // "CT", the empty piece matching no code.
                k=(short) matcher.end();
                String sourceData = text.substring(k);

                Key key = new Key();
                key.setAddressCode(code);
                key.setAddressPort(port);

                List< MapElement > elements = EventDispatcher.getInstance().getMapElements( key );

                if (elements!=null) {
                    // Only the first map element for this port and code serves as the source.
                    final MapElement mapElement = elements.get( 0 );
                    final Page page = TP4DataHelper.getPageByName( mapElement.getPageName() );
                    Button buttonSrc = page.getButtonById( mapElement.getButtonId() );

                    String [] parameters = sourceData.split("[%,]");

                    if (buttonSrc!=null && parameters!=null && srcStates!=null) {
                        while (srcStates.hasNext()) {
                            short st = srcStates.next();
                            // A nonzero index copies one state pair and is skipped if either
                            // button lacks it; index 0 copies every state from 1 to the source's
                            // state count and ends the loop, so later indexes are ignored.
                            if (st!=0) {
                                State stateSrc = buttonSrc.getStateByIndex( st );
                                State stateDst = buttonDst.getStateByIndex( st );

                                if (stateSrc!=null && stateDst!=null) {
                                    changeStateParameter(stateSrc, stateDst, parameters);
                                }
                            }
                            else {
                                for (i=1; i<= buttonSrc.getStateCount(); i++) {
                                    State stateSrc = buttonSrc.getStateByIndex( i );
                                    State stateDst = buttonDst.getStateByIndex( i );

                                    if (stateSrc!=null && stateDst!=null) {
                                        changeStateParameter(stateSrc, stateDst, parameters);
                                    }
                                }
                                break;
                            }
                        }
                        // The listener is told whenever the source button was found, whether or
                        // not any state pair existed on both buttons.
                        if ( args.length > 1 ) {
                            EventListener eventListener = (EventListener) args[1];
                            if ( eventListener != null ) {
                                eventListener.onEvent( e, EventListener.DEFAULT );
                            }
                        }
                    }
                }
            }



            // Runs on every path that did not throw, including when the text did not match or no
            // source was found.
            action(buttonDst, states, text);

        } catch ( Exception ex ) {
            ex.printStackTrace();
        }

    }


    /**
     * Walks the codes in order, matching case-insensitively, and copies one property per known
     * code; unknown codes and empty pieces are ignored and the result is true in every case.
     * Strings are copied as new String objects, while border and text effect are looked up again
     * from the source's names through Border.parse and TextEffectHandler.getTextEffect.
     */
    boolean changeStateParameter(State stateSrc, State stateDst, String [] parameters)
    {
        for (String p : parameters) {
            if (p.equalsIgnoreCase("BM")) {
                if ( stateSrc.getBitmapName() != null) {
                    stateDst.setBitmapName( new String(stateSrc.getBitmapName()) );
                } else {
                    stateDst.setBitmapName(null);
                }
                // The dynamic flag travels with the bitmap, so BM copies both.
                stateDst.setDynamic(stateSrc.isDynamic());
            } else if (p.equalsIgnoreCase("BR")) {
                if ( stateSrc.getBorder() != null) {
                    stateDst.setBorder( Border.parse( stateSrc.getBorder().getBorderName() ));
                } else {
                    stateDst.setBorder(null);
                }
            } else if (p.equalsIgnoreCase("CB")) {
                stateDst.setBorderColor( stateSrc.getBorderColor() );
            } else if (p.equalsIgnoreCase("CF")) {
                stateDst.setFillColor( stateSrc.getFillColor() );
            } else if (p.equalsIgnoreCase("CT")) {
                stateDst.setTextColor( stateSrc.getTextColor() );
            } else if (p.equalsIgnoreCase("EC")) {
                stateDst.setTextEffectColor( stateSrc.getTextEffectColor() );
            } else if (p.equalsIgnoreCase("EF")) {
                if ( stateSrc.getTextEffect() != null) {
                    stateDst.setTextEffect( TextEffectHandler.getTextEffect( stateSrc.getTextEffect().getName() ));
                } else {
                    stateDst.setTextEffect(null);
                }
            } else if (p.equalsIgnoreCase("FT")) {
                stateDst.setFontIndex( stateSrc.getFontIndex() );
            } else if (p.equalsIgnoreCase("IC")) {
                stateDst.setIconSlot( stateSrc.getIconSlot() );
            } else if (p.equalsIgnoreCase("JB")) {
                // Justifications go through State.Justification.parse by ordinal rather than being
                // assigned directly.
                stateDst.setBitmapJustification( State.Justification.parse(stateSrc.getBitmapJustification().ordinal()) );
            } else if (p.equalsIgnoreCase("JI")) {
                stateDst.setIconJustification( State.Justification.parse(stateSrc.getIconJustification().ordinal()) );
            } else if (p.equalsIgnoreCase("JT")) {
                stateDst.setTextJustification( State.Justification.parse(stateSrc.getTextJustification().ordinal()) );
            } else if (p.equalsIgnoreCase("OP")) {
                stateDst.setOverallOpacity( stateSrc.getOverallOpacity() );
            } else if (p.equalsIgnoreCase("SO")) {
                if ( stateSrc.getSound() != null) {
                    stateDst.setSound( new String(stateSrc.getSound()) );
                } else {
                    stateDst.setSound(null);
                }
            } else if (p.equalsIgnoreCase("TX")) {
                if ( stateSrc.getText() != null) {
                    stateDst.setText( new String(stateSrc.getText() ));
                } else {
                    stateDst.setText(null);
                }
            } else if (p.equalsIgnoreCase("WW")) {
                stateDst.setTextWordWrap( stateSrc.isTextWordWrap() );
            }
        }
        return true;
    }

    /**
     * Does nothing and returns false; handleEvent discards the value.
     */
    @Override
    protected boolean action( XMLElement element, List< Short > states, String text ) {
        return false;
    }
}
