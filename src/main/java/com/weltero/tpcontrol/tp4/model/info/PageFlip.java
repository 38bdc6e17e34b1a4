/*
 * Pairs a PageFlipType with a string value; both fields are public and stay null when the
 * no-argument constructor is used.
 */
package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.tp4.model.enums.PageFlipType;

import java.io.Serializable;

public final class PageFlip implements Serializable {
    public PageFlip() {
    }

    public PageFlip(PageFlipType type, String value) {
        this.type = type;
        this.value = value;
    }

    public PageFlipType type;

    public String value;
}
