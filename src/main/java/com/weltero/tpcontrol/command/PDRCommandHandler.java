/*
 * Sets a popup page's reset position from a "popup;value" command. parseEvent splits the text into
 * popup and reset params. handleEvent decodes the value and stores it on the page that
 * TP4DataHelper finds by name.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class PDRCommandHandler extends AbstractCommandHandler {
     private final String TAG = getClass().getSimpleName();

     private String POPUP = "popup";
     private String RESET_FLAG = "reset";

     @Override
     public void handleEvent(Event e, Object... args) {
          Log.i(TAG, "public void handleEvent()....");
          try {
               final String popupName = (String) e.getParams().get(POPUP);
               final String resetValue = (String) e.getParams().get(RESET_FLAG);
               // A command without a reset part leaves nothing to set.
               if (resetValue == null) {
                    return;
               }
               // Integer.decode reads decimal, 0x or # hex, and leading-zero octal, so "0x10"
               // gives 16 and "010" gives 8, while "08" fails. Decoding comes before the popup
               // check, so a bad value is logged even when the popup is missing.
               int resetPos = Integer.decode(resetValue);
               if (popupName != null) {
                    Page page = TP4DataHelper.getPageByName(popupName);
                    if (page != null) {
                         page.setResetPos(resetPos);
                    }
               }
          } catch (NumberFormatException ex) {
               Log.w(TAG,ex.getMessage());
          }
     }

     @Override
     public void parseEvent(Event e, String cmd) {
          Log.i(TAG, "public void parseEvent()....");
          Log.i(TAG, "cmd is - " + cmd);
          String[] result = cmd.split(";");
          if (result.length > 0) {
               e.getParams().put(POPUP, result[0]);

               if (result.length == 2) {
                    e.getParams().put(RESET_FLAG, result[1]);
               }
          }
     }

     @Override
     public Event createEvent(Object... args) {
          return null;
     }

     @Override
     public void handleEvent(Event e, XMLElement xmlElement) {

     }
}
