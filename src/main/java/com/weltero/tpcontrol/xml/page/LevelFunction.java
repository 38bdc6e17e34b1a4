/*
 * Maps level function text to a constant by exact match. The empty string and null both give
 * DISPLAY_ONLY, which is also the default a Button starts with.
 */
package com.weltero.tpcontrol.xml.page;

public enum LevelFunction
    {
    DISPLAY_ONLY(""),
    ACTIVE("active"),
    ACTIVE_CENTERING("center"),
    DRAG("drag"),
    DRAG_CENTERING("dragCenter");
    
    private final String name;
    
    private LevelFunction(String name)
        {
        this.name = name;
        }

    public static LevelFunction parse(String name)
        {
        for (LevelFunction levelFunction : values())
            {
            if (levelFunction.name.equals(name))
                {
                return levelFunction;
                }
            }
        // Needed after the loop because equals(null) never matches. Unknown or differently cased
        // text such as "Drag" still gives null.
        if (name == null)
            {
            return DISPLAY_ONLY;
            }
        return null;
        }
    }
