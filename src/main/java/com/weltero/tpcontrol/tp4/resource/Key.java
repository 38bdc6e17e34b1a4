package com.weltero.tpcontrol.tp4.resource;

import android.text.TextUtils;

/**
 * ResourceManager's bitmap cache key. One key is reused for every lookup and each setter
 * overwrites all of it, so a stored entry must always be a clone().
 * A key is either a button or page buffer (parent page, id and size), or a named project image,
 * dynamic image or asset; a name never equals a buffer, nor an image of another kind.
 */
final class Key implements Cloneable {
    private static final int BUFFER = 0;
    private static final int IMAGE = 1;
    private static final int DYNAMIC = 2;
    private static final int ASSET = 3;

    private int type;
    private int parent;
    private int id;
    private int width;
    private int height;
    private String name;

    void setBuffer(int parent, int id, int width, int height) {
        set(BUFFER, null);
        this.parent = parent;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    void setImage(String name) {
        set(IMAGE, name);
    }

    void setDynamic(String name) {
        set(DYNAMIC, name);
    }

    void setAsset(String name) {
        set(ASSET, name);
    }

    private void set(int type, String name) {
        this.type = type;
        this.name = name;
        parent = id = width = height = 0;
    }

    @Override
    public Key clone() {
        try {
            return (Key) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int hashCode() {
        int hash = (((type * 31 + parent) * 31 + id) * 31 + width) * 31 + height;
        return name == null ? hash : hash * 31 + name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Key)) {
            return false;
        }
        Key k = (Key) o;
        return k.type == type && k.parent == parent && k.id == id && k.width == width
                && k.height == height && TextUtils.equals(k.name, name);
    }
}
