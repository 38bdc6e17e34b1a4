/*
 * Maps each percent-prefixed command code to the handler class that applies it, and dispatches a
 * command string to the first code it starts with. execute strips that code, passes the rest as
 * params to a new handler and returns the handler's bitmask.
 */
package com.weltero.tpcontrol.command.abmfdatacommand;

import com.weltero.tpcontrol.xml.page.XMLElement;

public enum ABMFDataCommand {
    B("%B", BDataCommandHandler.class),
    F("%F", FDataCommandHandler.class),
    T("%T", TDataCommandHandler.class),
    P("%P", PDataCommandHandler.class),
    I("%I", IDataCommandHandler.class),
    JB("%JB", JBDataCommandHandler.class),
    JI("%JI", JIDataCommandHandler.class),
    /**
     * JT, JB and JI must stay above J because matching takes the first code that is a prefix; with
     * J first, "%JT5" would go to J with params "T5".
     */
    JT("%JT", JDataCommandHandler.class),
    J("%J", JDataCommandHandler.class),
    C1("%C1", C1DataCommandHandler.class),
    C2("%C2", C2DataCommandHandler.class),
    C3("%C3", C3DataCommandHandler.class),
    C4("%C4", C4DataCommandHandler.class),
    C5("%C5", C5DataCommandHandler.class),
    C6("%C6", C6DataCommandHandler.class),
    EN("%EN", ENDataCommandHandler.class),
    GC("%GC", GCDataCommandHandler.class),
    GD("%GD", GDDataCommandHandler.class),
    GH("%GH", GHDataCommandHandler.class),
    GI("%GI", GIDataCommandHandler.class),
    GL("%GL", GLDataCommandHandler.class),
    GN("%GN", GNDataCommandHandler.class),
    GU("%GU", GUDataCommandHandler.class),
    OT("%OT", OTDataCommandHandler.class),
    R("%R", RDataCommandHandler.class),
    SF("%SF", SFDataCommandHandler.class),
    SO("%SO", SODataCommandHandler.class),
    SW("%SW", SWDataCommandHandler.class),
    WW("%WW", WWDataCommandHandler.class);

    private final String commandName;
    private final Class<? extends ABMFHandler> handler;

    private ABMFDataCommand(String commandName, Class<? extends ABMFHandler> handler) {
        this.commandName = commandName;
        this.handler = handler;
    }

    public ABMFHandler getHandler() {
        try {
            // Builds a new handler by reflection on every call; any failure is rethrown as an
            // unchecked exception.
            return handler.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int execute(String commandName, XMLElement element) {
        int result = 0;
        for (ABMFDataCommand b : values()) {
            // With no match the result stays 0; the break lets at most one handler run, so the OR
            // only copies its value.
            if (commandName.startsWith(b.commandName)) {
                String params = commandName.substring(b.commandName.length());
                result |= b.getHandler().handle(element, params);
                break;
            }
        }
        return result;
    }

}
