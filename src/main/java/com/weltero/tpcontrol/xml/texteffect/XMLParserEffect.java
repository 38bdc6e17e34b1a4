/*
 * Reads an XML stream with an Android pull parser and builds one TextEffect for each effect
 * element, filling it from the text of that element's child tags. All parsing state is static and
 * shared across calls, so parse must run before getTextEffects returns anything other than null.
 * Each call to parse replaces the earlier list, and concurrent calls would overwrite each other's
 * state.
 */
package com.weltero.tpcontrol.xml.texteffect;

import android.util.Log;

import com.weltero.tpcontrol.view.texteffect.TextEffect;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParserEffect {

    private static final String effectTag = "effect";
    /**
     * Holds the most recent start tag. It is not cleared at end tags, so any text event is routed
     * to the setter of the last child opened.
     */
    private static String tagName;
    /**
     * True only between an effect start tag and its end tag. Text outside an effect is ignored
     * even when its tag name matches.
     */
    private static boolean isEffect = false;
    private static final String TAG = XMLParserEffect.class.getSimpleName();
    private static TextEffect textEffect;

    public static List<TextEffect> textEffects;

    public static void parse(InputStream in) {
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = parserFactory.newPullParser();
            InputStreamReader isr = new InputStreamReader(in);
            xmlPullParser.setInput(isr);
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // After setInput the first event is START_DOCUMENT, so each parse starts
                        // from an empty list.
                        textEffects = new ArrayList<TextEffect>(); //Initialise the list
                        break;
                    case XmlPullParser.START_TAG://Check which Tag we have
                        tagName = xmlPullParser.getName();
                        if (xmlPullParser.getName().equals(effectTag)) {
                            textEffect = new TextEffect(); //At the start of an effect we create a new TextEffect object
                            isEffect = true; //Is the Tag an effect
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlPullParser.getName().equals(effectTag)) {
                            textEffects.add(textEffect);//At the end of an effect we add the object to the list
                            isEffect = false; //Is the Tag not an effect
                        }
                        break;
                    // For example, given effect containing name A and width 5, the result is one
                    // TextEffect with name "A" and width "5". Values are passed on as raw strings.
                    case XmlPullParser.TEXT:
                        if (isEffect) {
                            if ("name".equals(tagName)) {
                                textEffect.setName(xmlPullParser.getText());
                            } else if ("number".equals(tagName)) {
                                textEffect.setNumber(xmlPullParser.getText());
                            } else if ("startX".equals(tagName)) {
                                textEffect.setStartX(xmlPullParser.getText());
                            } else if ("startY".equals(tagName)) {
                                textEffect.setStartY(xmlPullParser.getText());
                            } else if ("height".equals(tagName)) {
                                textEffect.setHeight(xmlPullParser.getText());
                            } else if ("width".equals(tagName)) {
                                textEffect.setWidth(xmlPullParser.getText());
                            } else if ("pixelMap".equals(tagName)) {
                                textEffect.setPixelMap(xmlPullParser.getText());
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Skipping indentation matters because tagName still names the closed child.
                // Without the skip, whitespace after a closing name tag would overwrite the name.
                eventType = xmlPullParser.next();
                //Skip whitespaces
                if (eventType == XmlPullParser.TEXT && xmlPullParser.isWhitespace())
                    eventType = xmlPullParser.next();
            }
            // Closing the reader also closes the stream passed in; this runs only when parsing
            // finishes without an exception.
            isr.close();
        } catch (XmlPullParserException exception) {
            // On a parse or read error the list keeps the effects completed so far.
            Log.w(TAG, exception.getMessage());
        } catch (IOException ioException) {
            Log.w(TAG, ioException.getMessage());
        }
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<TextEffect> getTextEffects() {
        return textEffects;
    }
}
