/*
 * Parses a command carrying an address range and four numbers, then moves and resizes the targeted
 * Button. parseEvent stores the range on the Event and the four numbers as strings under the x, y,
 * width and height keys of its parameter map. handleEvent reads them back from that map, so
 * parseEvent must first run on the same Event. The last two numbers are inclusive right and bottom
 * edges, not sizes. The optional listener is told with EventListener.RECTANGLE only when the
 * geometry really changes.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventListener;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets position and size of {@link Button} objects.
 */
public class BSPCommandHandler implements CommandHandler {

    /**
     * A range is digits joined by '.' and '&', as read by AbstractCommandHandler.getRange; DIGIT
     * accepts only unsigned integers.
     */
    protected static final String RANGE = "([\\.&0-9]+)";
    protected static final String DIGIT	= "([0-9]+)";

    /**
     * Fields are separated by bare commas with no whitespace, and find() lets the match start
     * anywhere in the command.
     */
    private static Pattern pattern = Pattern.compile(RANGE + "," + DIGIT + "," + DIGIT +
                                                        "," + DIGIT + "," + DIGIT);

    /**
     * Map keys shared by parseEvent, which writes them, and handleEvent, which reads them.
     */
    private static final String X	     	= "x";
    private static final String Y	     	= "y";
    private static final String WIDTH      	= "width";
    private static final String HEIGHT     	= "height";


    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(Event e, Object... args) {
        try {
            XMLElement xmlElement = (XMLElement)args[0];
            if (xmlElement instanceof Button) {
                // The width and height parameters carry the right and bottom edges
                String leftStr = (String)e.getParams().get(X);
                String topStr = (String)e.getParams().get(Y);
                String rightStr = (String)e.getParams().get(WIDTH);
                String bottomStr = (String)e.getParams().get(HEIGHT);
                // A missing value, for example after parseEvent found no match, leaves the button
                // untouched.
                if(leftStr != null && topStr != null && rightStr != null && bottomStr != null) {
                    // A number too large for int makes parseInt throw; the catch below swallows it
                    // and nothing changes.
                    int left = Integer.parseInt(leftStr);
                    int top =Integer.parseInt(topStr);
                    int right = Integer.parseInt(rightStr);
                    int bottom =Integer.parseInt(bottomStr);
                    // Negative coordinates are clamped to 0 before the size is computed.
                    if(left < 0) {
                       left = 0;
                    }
                    if(top < 0) {
                        top = 0;
                    }
                    if(right < 0) {
                        right = 0;
                    }
                    if(bottom < 0) {
                        bottom = 0;
                    }
                    // Edges are inclusive: left 10 and right 109 give width 100; top 0 and bottom
                    // 49 give height 50.
                    int width = right + 1 - left;
                    int height = bottom + 1 - top;
                    // Rectangles under 4 in either direction are ignored; left 10 and right 12
                    // give width 3, so nothing changes.
                    if(width >= 4 && height >= 4) {
                        Button b = (Button)xmlElement;
                        // Sending the same geometry again neither updates the button nor calls the
                        // listener.
                        if (b.getX() != left || b.getY() != top || b.getWidth() != width || b.getHeight() != height) {
                            b.setX(left);
                            b.setY(top);
                            b.setWidth(width);
                            b.setHeight(height);
                            // The listener is an optional second argument and may also be null.
                            if(args.length > 1){
                                EventListener eventListener = (EventListener)args[1];
                                if(eventListener != null){
                                    eventListener.onEvent(e, EventListener.RECTANGLE);
                                }
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Any failure, such as a non-String value in the parameter map, is printed and
            // swallowed, so the caller never sees it.
            ex.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEvent(Event e, String cmd) {
        // cmd must not be null, since Pattern.matcher throws on null; a command that does not
        // match leaves the event unchanged.
        Matcher m = pattern.matcher(cmd);

        if(m.find()){
            // This pattern has exactly five groups, so each branch runs once: group 1 is the
            // range, groups 2 to 5 the coordinates.
            for(int i = 1; i <= m.groupCount(); i++){
                if(i==1){
                    Iterator<Short> it = AbstractCommandHandler.getRange(m.group(i));
                    e.setAddressCodeRange(it);
                } else if(i == 2) {
                    e.getParams().put(X, m.group(i));
                } else if(i == 3) {
                    e.getParams().put(Y, m.group(i));
                } else if(i == 4) {
                    e.getParams().put(WIDTH, m.group(i));
                } else if(i == 5) {
                    e.getParams().put(HEIGHT, m.group(i));
                }
            }
        }
    }

    /**
     * This method is not supported. Do not use it.
     * @param args commands
     * @return null
     */
    @Override
    public Event createEvent(Object...args) {
        return null;
    }

    /**
     * This method is not supported. Do not use it.
     * @param e not supported
     * @param xmlElement not supported
     */
    @Override
    public void handleEvent(Event e, XMLElement xmlElement) {

    }

}
