/*
 * Plain mutable holder for one font's numeric attributes and name strings, filled field by field
 * and written or read by FontMarshaller.
 */
package com.weltero.tpcontrol.tp4.model.info;

import java.io.Serializable;

public final class Font implements Serializable {


    public Font(int number) {
        this.number = number;
    }

    public Font() {
    }


    public int number;

    public int fileSize;

    public int faceIndex;

    public int size;

    public int usageCount;

    public String file;

    public String name;

    public String subfamilyName;

    public String fullName;
}
