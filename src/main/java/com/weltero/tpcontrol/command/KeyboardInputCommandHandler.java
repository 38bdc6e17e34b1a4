/*
 * Commands routed here change no event params and no view state.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * Stub command handler; all of its methods do nothing.
 */
public class KeyboardInputCommandHandler extends AbstractCommandHandler {
  @Override
  public void handleEvent(Event e, Object... args) {

  }

  @Override
  public void parseEvent(Event e, String cmd) {

  }

  @Override
  public Event createEvent(Object... args) {
    // Callers must cope with a null event.
    return null;
  }

  @Override
  public void handleEvent(Event e, XMLElement xmlElement) {

  }
}
