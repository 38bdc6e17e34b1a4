/*
 * Holds one named border with four fill edge values, four text edge values and an ID derived from
 * the name; BorderMarshaller writes and reads every field.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.enums.BorderID;

import java.io.Serializable;

public final class Border implements Serializable {
    public String name;
    public BorderID borderID;

    public int fillTop;
    public int fillLeft;
    public int fillBottom;
    public int fillRight;

    public int textTop;
    public int textLeft;
    public int textBottom;
    public int textRight;

    /**
     * Leaves borderID null; BorderMarshaller fills every field after constructing with this.
     */
    public Border() { }

    public Border(String name) {
        this.name = name;
        borderID = BorderID.getID(name);
    }

    @Override
    public String toString() {
        return name + ", ID=" + borderID;
    }
}
