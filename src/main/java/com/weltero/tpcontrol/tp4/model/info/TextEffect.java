/*
 * Holds one text effect's pixel map, placement, size, number, cut-out flag and name, and lazily
 * turns the pixel map into a RenderScript Allocation.
 */
package com.weltero.tpcontrol.tp4.model.info;

import android.renderscript.Allocation;

import com.weltero.tpcontrol.Application;

import java.io.Serializable;

public final class TextEffect implements Serializable {

    public int[] pixelMap;

    public int startX;
    public int startY;

    public int width;
    public int height;

    public int number;

    public boolean isCutOut;

    public String name;

    /**
     * Equality and hashing use number alone.
     */
    @Override
    public boolean equals(Object other) {
        //self check
        if (this == other)
            return true;

        //null check
        if (other == null)
            return false;

        //type check and cast
        if (other.getClass() != TextEffect.class)
            return false;

        //field comparison
        return ((TextEffect) other).number == this.number;
    }

    @Override
    public int hashCode() {
        return number;
    }

    private Allocation allocation;

    /**
     * The first call creates the allocation from pixelMap through Application.getScripts and
     * copies the pixels in; later calls return the same cached object, so changes made to pixelMap
     * afterwards are not reflected.
     */
    public Allocation getAllocation() {
        if (allocation == null) {
            allocation = Application.getScripts().createAllocation(pixelMap);
            allocation.copyFrom(pixelMap);
        }

        return allocation;
    }
}
