package com.weltero.tpcontrol.tp4.model;

import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;

import java.util.HashMap;

/**
 * Port and code assignments from the project's map file, keyed by page id and button id. The map
 * file only backs up the page files: process() gives a button an address, channel or level from
 * the map only when its page file left that code unset (0). A value set in the page file wins.
 */
public final class MapStorage {

  private final HashMap<Long, PortCode> addresses = new HashMap<>();
  private final HashMap<Long, PortCode> channels = new HashMap<>();
  private final HashMap<Long, PortCode> levels = new HashMap<>();

  /**
   * A later entry for the same page and button replaces the earlier one. The same applies to
   * addChannel and addLevel.
   */
  public void addAddress(int pageId, int buttonId, short port, short code) {
    addresses.put(createKey(pageId, buttonId), new PortCode(port, code));
  }

  public void addChannel(int pageId, int buttonId, short port, short code) {
    channels.put(createKey(pageId, buttonId), new PortCode(port, code));
  }

  public void addLevel(int pageId, int buttonId, short port, short code) {
    levels.put(createKey(pageId, buttonId), new PortCode(port, code));
  }

  /**
   * Fills the unset codes of the page's buttons. A changed button is corrected again, so its
   * combined port codes follow the new values.
   */
  public void process(PageModel pageModel) {
    final int pageId = pageModel.getId();
    for (ButtonModel buttonModel : pageModel.getChildren()) {
      final Long key = createKey(pageId, buttonModel.getId());
      boolean changed = false;

      PortCode portCode = addresses.get(key);
      if (portCode != null && !buttonModel.hasAddress()) {
        buttonModel.setAddressPort(portCode.port);
        buttonModel.setAddressCode(portCode.code);
        changed = true;
      }

      portCode = channels.get(key);
      if (portCode != null && !buttonModel.hasChannel()) {
        buttonModel.setChannelPort(portCode.port);
        buttonModel.setChannelCode(portCode.code);
        changed = true;
      }

      portCode = levels.get(key);
      if (portCode != null && !buttonModel.hasLevel()) {
        buttonModel.setLevelPort(portCode.port);
        buttonModel.setLevelCode(portCode.code);
        changed = true;
      }

      if (changed) {
        buttonModel.correct();
      }
    }
  }

  /**
   * The page id goes into the high 32 bits and the button id into the low 32 bits.
   */
  private static Long createKey(int pageId, int buttonId) {
    return ((long) pageId << 32) | (buttonId & 0xFFFFFFFFL);
  }

  private static final class PortCode {
    final short port;
    final short code;

    PortCode(short port, short code) {
      this.port = port;
      this.code = code;
    }
  }
}
