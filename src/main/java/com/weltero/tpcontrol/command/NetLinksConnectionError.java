/*
 * Reacts to a connection-error event. It sets the static NonConnectionView.showView flag from the
 * event's "result" param, then asks the current page to show its connection view through a
 * runnable posted to the app handler. The flag is written before the post, so it is already
 * updated when the runnable runs.
 */
package com.weltero.tpcontrol.command;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.PageManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.view.NonConnectionView;
import com.weltero.tpcontrol.view.PageLayout;
import com.weltero.tpcontrol.xml.page.XMLElement;

public class NetLinksConnectionError extends AbstractCommandHandler {
      /**
       * Evaluates to "NETLINKSCONNECTIONERROR", the class's simple name in upper case.
       */
      public static final String COMMAND = NetLinksConnectionError.class.getSimpleName().toUpperCase();

      private Boolean result;

      @Override
      public void parseEvent(Event e, String cmd) {

      }

      @Override
      public Event createEvent(Object... args) {
           return null;
      }

      @Override
      public void handleEvent(Event e, Object... args) {
           try {
                result = (Boolean) e.getParams().get("result");
                // A missing result counts as false. A non-Boolean one throws at the cast above and
                // is caught before showView changes.
                if(result==null)result=false;
                NonConnectionView.showView=result;
                if (args[0] instanceof PageManager) {
                     final PageManager pManager = (PageManager) args[0];
                     PageLayout page = pManager.getCurrentPage();
                     if (page != null) {
                      AppContext.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                          page.showConnectionView();
                        }
                      });
                     }
                }
           } catch (Exception ex) {
                ex.printStackTrace();
           }
      }

      @Override
      public void handleEvent(Event e, XMLElement xmlElement){}
 }
