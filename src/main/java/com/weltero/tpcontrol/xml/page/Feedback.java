/*
 * Lists feedback modes, each with a lowercase name used for parsing and a capitalized title used
 * for lookup by find. parse matches names ignoring case and falls back to CHANNEL for empty input;
 * find matches titles exactly. Both return null when nothing matches.
 */
package com.weltero.tpcontrol.xml.page;

import com.weltero.tpcontrol.utils.StringUtils;

import java.io.Serializable;

public enum Feedback implements Serializable
    {
    NONE("none", "None"),
    CHANNEL("channel", "Channel"),
    INVERT("inverted", "Invert"),
    ON("on", "On"),
    MOMENTARY("momentary", "Momentary"), 
    BLINK("blink", "Blink");
    
    private final String name;
    private final String title;
    
    private Feedback(String name, String title)
        {
        this.name = name;
        this.title = title;
        }

    public static Feedback parse(String name)
        {
        // Input that StringUtils.isEmpty accepts, such as "", gives CHANNEL, the same default a
        // new Button has. "INVERTED" gives INVERT and "flash" gives null.
        if (StringUtils.isEmpty(name))
            {
            return Feedback.CHANNEL;
            }
        for (Feedback feedback : values())
            {
            if (feedback.name.equalsIgnoreCase(name))
                {
                return feedback;
                }
            }
        return null;
        }
    
    public static Feedback find(String title)
        {
        for (Feedback feedback : values())
            {
            // Case-sensitive: "Invert" finds INVERT but "invert" gives null.
            if (feedback.title.equals(title))
                {
                return feedback;
                }
            }
        return null;
        }
    }
