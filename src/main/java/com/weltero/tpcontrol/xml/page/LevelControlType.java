/*
 * Maps level control text to NONE, ABSOLUTE or RELATIVE by exact match, and null also gives NONE.
 */
package com.weltero.tpcontrol.xml.page;

public enum LevelControlType
    {
    NONE(""), 
    ABSOLUTE("abs"),
    RELATIVE("rel");
    
    private final String name;
    
    private LevelControlType(String name)
        {
        this.name = name;
        }

    public static LevelControlType parse(String name)
        {
        for (LevelControlType levelControlType : values())
            {
            if (levelControlType.name.equals(name))
                {
                return levelControlType;
                }
            }
        // Checked after the loop because equals(null) never matches. As a result "" and null both
        // give NONE, while unknown text such as "ABS" gives null.
        if (name == null)
            {
            return NONE;
            }
        return null;
        }
    }
