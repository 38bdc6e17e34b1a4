/*
 * Mutable description of a named resource with connection fields and a refresh value; equality and
 * hashing depend on name alone.
 */
package com.weltero.tpcontrol.tp4.model.info;

import java.io.Serializable;

public final class Resource implements Serializable {
    public String name;

    public String type;

    /**
     * Defaults to http for objects built here, though unmarshalling overwrites it with whatever
     * string was stored.
     */
    public String protocol = "http";
    public String user;

    public String password;

    public String host;
    public String file;
    public String path;

    public int refresh;

    /**
     * A resource whose name is null equals only itself.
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
        if (other.getClass() != this.getClass())
            return false;

        //field comparison
        return (((Resource) other).name != null && ((Resource) other).name.equals(name));
    }

    @Override
    public int hashCode() {
        if (name == null)
            return super.hashCode();
        else
            return name.hashCode();
    }
}
