/*
 * Lists the button kinds, each tied to the text that names it in page XML. parse maps that text
 * back by exact, case-sensitive comparison.
 */
package com.weltero.tpcontrol.xml.page;

public enum ButtonType
    {
    GENERAL("general"),
    MULTISTATE_GENERAL("multiGeneral"),
    BARGRAPH("bargraph"),
    MULTISTATE_BARGRAPH("multiBargraph"),
    JOYSTICK("joystick"),
    TEXT_INPUT("textArea");
    
    private final String name;
    
    private ButtonType(String name)
        {
        this.name = name;
        }

    public static ButtonType parse(String name)
        {
        for (ButtonType buttonType : values())
            {
            if (buttonType.name.equals(name))
                {
                return buttonType;
                }
            }
        // Reached for unknown text, for differently cased text such as "Bargraph", and for null.
        return null;
        }
    }
