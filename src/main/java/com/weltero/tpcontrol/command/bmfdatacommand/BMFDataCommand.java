/*
 * Maps each data-command prefix to the handler class that applies it to an XML element. execute
 * scans the constants in declaration order and takes the first one whose prefix starts the
 * incoming command. It strips that prefix and passes the remainder to a freshly built handler as
 * its parameter string. The handler's int result is returned as a set of flag bits, and 0 comes
 * back when no prefix matches.
 */
package com.weltero.tpcontrol.command.bmfdatacommand;

import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.List;

public enum BMFDataCommand {
    B("%B", BDataCommandHandler.class),
    CB("%CB", CBDataCommandHandler.class),
    CF("%CF", CFDataCommandHandler.class),
    CT("%CT", CTDataCommandHandler.class),
    DO("%DO", DODataCommandHandler.class),
    EC("%EC", ECDataCommandHandler.class),
    EF("%EF", EFDataCommandHandler.class),
    EN("%EN", ENDataCommandHandler.class),
    F("%F", FDataCommandHandler.class),
    GC("%GC", GCDataCommandHandler.class),
    GD("%GD", GDDataCommandHandler.class),
    GG("%GG", GGDataCommandHandler.class),
    GH("%GH", GHDataCommandHandler.class),
    GI("%GI", GIDataCommandHandler.class),
    GL("%GL", GLDataCommandHandler.class),
    GN("%GN", GNDataCommandHandler.class),
    GU("%GU", GUDataCommandHandler.class),
    I("%I", IDataCommandHandler.class),
    JB("%JB", JBDataCommandHandler.class),
    JI("%JI", JIDataCommandHandler.class),
    JT("%JT", JTDataCommandHandler.class),
    /**
     * Must stay after JB, JI and JT, because %J is a prefix of all three. It reuses the
     * text-alignment handler, so %J and %JT run the same code.
     */
    J("%J", JTDataCommandHandler.class),
    MI("%MI", MIDataCommandHandler.class),
    ML("%ML", MLDataCommandHandler.class),
    MK("%MK", MKDataCommandHandler.class),
    OP("%OP", OPDataCommandHandler.class),
    OT("%OT", OTDataCommandHandler.class),
    P("%P", PDataCommandHandler.class),
    R("%R", RDataCommandHandler.class),
    SF("%SF", SFDataCommandHandler.class),
    SM("%SM", SMDataCommandHandler.class),
    SO("%SO", SODataCommandHandler.class),
    SW("%SW", SWDataCommandHandler.class),
    T("%T", TDataCommandHandler.class),
    UN("%UN", UNDataCommandHandler.class),
    WW("%WW", WWDataCommandHandler.class);

    private final String commandName;
    private final Class<? extends BMFHandler> handler;

    BMFDataCommand(String commandName, Class<? extends BMFHandler> handler) {
        this.commandName = commandName;
        this.handler = handler;
    }

    public BMFHandler getHandler() {
        try {
            // Builds a new handler on every call by reflection, which needs a public no-argument
            // constructor. Any failure is rethrown as an unchecked exception.
            return handler.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static int execute(String commandName, XMLElement element, List<Short> states) {
        int result = 0;
        // Only the first command whose prefix matches is run
        for (BMFDataCommand b : BMFDataCommand.values()) {
            if (commandName.startsWith(b.commandName)) {
                // For example, "%JT5" fails %JB and %JI, matches %JT, and passes "5" as the
                // parameters. A null command name throws from startsWith.
                String params = commandName.substring(b.commandName.length());
                result |= b.getHandler().handle(element, states, params);
                break;
            }
        }
        return result;
    }

    public static String getParamString(BMFDataCommand cmd) {
        return null;
    }
}
