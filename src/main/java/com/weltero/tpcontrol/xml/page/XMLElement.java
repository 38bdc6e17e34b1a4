/*
 * Base for page elements: holds position, size, id, name and optional address and channel port and
 * code, and leaves states, parent page, and level, string and command ports to subclasses. After
 * unmarshalling, postUnmarshal runs the subclass fixes and then reconciles the element with the
 * global maps in AppContext's Tp4Data. There is one map each for address, channel, level, string
 * and command, and each is keyed by the parent page id and the element id. The element's own
 * values win: they overwrite map entries, its missing ones are filled from the map, and new
 * entries are created only when the element has enough values.
 */
package com.weltero.tpcontrol.xml.page;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.PostUnmarshal;
import com.weltero.tpcontrol.xml.map.MapElement;

import java.io.Serializable;
import java.util.List;

/**
 * Base class for elements on a page.
 */
public abstract class XMLElement implements PostUnmarshal, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Width and height also size the cached bitmap of each State through State.getStateBitmap.
     */
    private int width;
    private int height;
    private int id;
    private String name;
    private int x;
    private int y;
    /**
     * Boxed so that null can mean unset; postUnmarshal fills a null one from a matching map entry
     * or leaves it null.
     */
    private Short addressPort;
    private Short addressCode;
    private Short channelPort;
    private Short channelCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Short getAddressPort() {
        return addressPort;
    }

    public void setAddressPort(Short addressPort) {
        this.addressPort = addressPort;
    }

    public Short getAddressCode() {
        return addressCode;
    }

    public void setAddressCode(Short address) {
        this.addressCode = address;
    }

    public Short getChannelPort() {
        return channelPort;
    }

    public void setChannelPort(Short channelPort) {
        this.channelPort = channelPort;
    }

    public Short getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(Short channelCode) {
        this.channelCode = channelCode;
    }

    /**
     * Order matters: the subclass checks run first, then each map is reconciled in turn. On a map
     * miss, an entry is created only when every value that map needs is non-null. On a hit, each
     * null element value is copied from the entry and each non-null one is copied into it.
     * Example: an element with addressPort 2 and addressCode null, against an entry with port 1
     * and code 7, ends with port 2 and code 7 on both.
     */
    @Override
    public void postUnmarshal() {
        checkStateCount();
        correctBordersForBargraph();
        XMLElement button = this;

        MapElement mapElement = AppContext.getInstance().getTp4Data().getMap().getAddressMap().get(new MapElement.EKey(button.getParent(), button.getId()));
        // With only one of port and code set and no entry, nothing is created and the element
        // keeps its partial values.
        if (mapElement == null) {
            if (getAddressPort() != null && getAddressCode() != null) {
                mapElement = new MapElement();
                mapElement.setPageId(button.getParent());
                mapElement.setPageName(button.getParentName());
                mapElement.setButtonId(button.getId());
                mapElement.setPort(button.getAddressPort());
                mapElement.setCode(button.getAddressCode());
                AppContext.getInstance().getTp4Data().getMap().getAddressMap().put(new MapElement.EKey(button.getParent(), button.getId()), mapElement);
            }
        } else {
            if (button.getAddressPort() == null) button.setAddressPort(mapElement.getPort());
            else mapElement.setPort(button.getAddressPort());
            if (button.getAddressCode() == null) button.setAddressCode(mapElement.getCode());
            else mapElement.setCode(button.getAddressCode());
        }

        mapElement = AppContext.getInstance().getTp4Data().getMap().getChannelMap().get(new MapElement.EKey(button.getParent(), button.getId()));
        if (mapElement == null) {
            if (getChannelPort() != null && getChannelCode() != null) {
                mapElement = new MapElement();
                mapElement.setPageId(button.getParent());
                mapElement.setPageName(button.getParentName());
                mapElement.setButtonId(button.getId());
                mapElement.setPort(button.getChannelPort());
                mapElement.setCode(button.getChannelCode());
                AppContext.getInstance().getTp4Data().getMap().getChannelMap().put(new MapElement.EKey(button.getParent(), button.getId()), mapElement);
            }
        } else {
            if (button.getChannelPort() == null) button.setChannelPort(mapElement.getPort());
            else mapElement.setPort(button.getChannelPort());
            if (button.getChannelCode() == null) button.setChannelCode(mapElement.getCode());
            else mapElement.setCode(button.getChannelCode());
        }

        mapElement = AppContext.getInstance().getTp4Data().getMap().getLevelMap().get(new MapElement.EKey(button.getParent(), button.getId()));
        if (mapElement == null) {
            if (getLevelPort() != null && getLevelCode() != null) {
                mapElement = new MapElement();
                mapElement.setPageId(button.getParent());
                mapElement.setPageName(button.getParentName());
                mapElement.setButtonId(button.getId());
                mapElement.setPort(button.getLevelPort());
                mapElement.setCode(button.getLevelCode());
                // The aux code is copied even when null; only port and code must be set to create
                // a level entry.
                mapElement.setAuxCode(button.getLevelAuxCode());
                AppContext.getInstance().getTp4Data().getMap().getLevelMap().put(new MapElement.EKey(button.getParent(), button.getId()), mapElement);
            }
        } else {
            if (button.getLevelPort() == null) button.setLevelPort(mapElement.getPort());
            else mapElement.setPort(button.getLevelPort());
            if (button.getLevelCode() == null) button.setLevelCode(mapElement.getCode());
            else mapElement.setCode(button.getLevelCode());
            // A missing aux code on a JOYSTICK button is set to 1 instead of being taken from the
            // map, and the entry's aux code is left as it was.
            if (button.getLevelAuxCode() == null) {
                if (this instanceof Button && ButtonType.JOYSTICK == ((Button) this).getType())
                    button.setLevelAuxCode((short) 1);
                else
                    button.setLevelAuxCode(mapElement.getAuxCode());
            } else mapElement.setAuxCode(button.getLevelAuxCode());
        }

        mapElement = AppContext.getInstance().getTp4Data().getMap().getStringMap().get(new MapElement.EKey(button.getParent(), button.getId()));
        if (mapElement == null) {
            // String entries need only a port, their code is fixed at 0, and on a hit only the
            // port is reconciled.
            if (getStringPort() != null) {
                mapElement = new MapElement();
                mapElement.setPageId(button.getParent());
                mapElement.setPageName(button.getParentName());
                mapElement.setButtonId(button.getId());
                mapElement.setPort(button.getStringPort());
                mapElement.setCode((short) 0);
                AppContext.getInstance().getTp4Data().getMap().getStringMap().put(new MapElement.EKey(button.getParent(), button.getId()), mapElement);
            }
        } else {
            if (button.getStringPort() == null) button.setStringPort(mapElement.getPort());
            else mapElement.setPort(button.getStringPort());
        }

        mapElement = AppContext.getInstance().getTp4Data().getMap().getCommandMap().get(new MapElement.EKey(button.getParent(), button.getId()));
        if (mapElement == null) {
            // Command entries follow the string rule: a port is required, the code is 0, and only
            // the port is reconciled on a hit.
            if (getCommandPort() != null) {
                mapElement = new MapElement();
                mapElement.setPageId(button.getParent());
                mapElement.setPageName(button.getParentName());
                mapElement.setButtonId(button.getId());
                mapElement.setPort(button.getCommandPort());
                mapElement.setCode((short) 0);
                AppContext.getInstance().getTp4Data().getMap().getCommandMap().put(new MapElement.EKey(button.getParent(), button.getId()), mapElement);
            }
        } else {
            if (button.getCommandPort() == null) button.setCommandPort(mapElement.getPort());
            else mapElement.setPort(button.getCommandPort());
        }
    }

    /**
     * Subclass hooks run at the start of postUnmarshal, before any map is touched.
     */
    public abstract void checkStateCount();

    public abstract void correctBordersForBargraph();

    /**
     * Page id that, with getId(), forms every map key; getParentName only labels new entries.
     */
    public abstract Integer getParent();

    public abstract String getParentName();

    public abstract State getStateByIndex(int index);

    public abstract int getStateCount();

    public abstract List<State> getStates();

    /**
     * Accessors that postUnmarshal uses to read and fill the string, command and level values, in
     * the same way as the address and channel fields held here.
     */
    public abstract Short getStringPort();

    public abstract Short getCommandPort();

    public abstract void setCommandPort(Short commandPort);

    public abstract void setStringPort(Short stringPort);

    public abstract void setLevelPort(Short levelPort);

    public abstract void setLevelCode(Short levelCode);

    public abstract void setLevelAuxCode(Short levelAuxCode);

    public abstract Short getLevelAuxCode();

    public abstract Short getLevelCode();

    public abstract Short getLevelPort();
}
