/*
 * Mutable holder for an icon's number, name and dynamic flag, serialized by IconMarshaller.
 */
package com.weltero.tpcontrol.tp4.model.info;

import java.io.Serializable;

public final class Icon implements Serializable {

    public Icon() {
    }

    public Icon(int number, String name, boolean isDynamic) {
        this.isDynamic = isDynamic;
        this.name = name;
        this.number = number;
    }

    public int number;

    public boolean isDynamic;
    public String name;

    /**
     * Equality and hash use number only, so icons that share a number but differ in name or flag
     * count as duplicates in sets and maps.
     */
    @Override
    public int hashCode() {
        return number;
    }

    @Override
    public boolean equals(Object other) {
        //self check
        if (this == other)
            return true;

        //null check
        if (other == null)
            return false;

        //type check and cast
        if (other.getClass() != this.getClass())
            return false;

        //field comparison
        return ((Icon) other).number == this.number;
    }
}
