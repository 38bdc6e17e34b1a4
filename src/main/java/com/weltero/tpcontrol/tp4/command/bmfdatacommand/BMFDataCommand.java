package com.weltero.tpcontrol.tp4.command.bmfdatacommand;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;

import java.util.Collection;

/**
 * The %-codes of ^BMF and @BMF. Each constant pairs a code with the handler that applies it. A
 * code is found by the longest code the data starts with, so "%JB2" goes to JB, not to J.
 */
public enum BMFDataCommand {
    B("%B", new BDataCommandHandler(), true),
    C1("%C1", new C1DataCommandHandler(), true, true),
    C2("%C2", new C2DataCommandHandler(), true, true),
    C3("%C3", new C3DataCommandHandler(), true, true),
    C4("%C4", new C4DataCommandHandler(), true, true),
    C5("%C5", new C5DataCommandHandler(), true, true),
    C6("%C6", new C6DataCommandHandler(), true, true),
    CB("%CB", new CBDataCommandHandler()),
    CF("%CF", new CFDataCommandHandler()),
    CT("%CT", new CTDataCommandHandler()),
    DO("%DO", new DODataCommandHandler()),
    EC("%EC", new ECDataCommandHandler()),
    EF("%EF", new EFDataCommandHandler()),
    EN("%EN", new ENDataCommandHandler()),
    F("%F", new FDataCommandHandler(), true),
    GC("%GC", new GCDataCommandHandler()),
    GD("%GD", new GDDataCommandHandler()),
    GG("%GG", new GGDataCommandHandler()),
    GH("%GH", new GHDataCommandHandler()),
    GI("%GI", new GIDataCommandHandler()),
    GL("%GL", new GLDataCommandHandler()),
    GN("%GN", new GNDataCommandHandler()),
    GU("%GU", new GUDataCommandHandler()),
    I("%I", new IDataCommandHandler(), true),
    JB("%JB", new JBDataCommandHandler()),
    JI("%JI", new JIDataCommandHandler()),
    JT("%JT", new JTDataCommandHandler()),
    /**
     * Plain %J is the text justification too.
     */
    J("%J", new JTDataCommandHandler()),
    MI("%MI", new MIDataCommandHandler()),
    MK("%MK", new MKDataCommandHandler()),
    ML("%ML", new MLDataCommandHandler()),
    OP("%OP", new OPDataCommandHandler()),
    OT("%OT", new OTDataCommandHandler()),
    P("%P", new PDataCommandHandler()),
    R("%R", new RDataCommandHandler()),
    SF("%SF", new SFDataCommandHandler()),
    SM("%SM", new SMDataCommandHandler()),
    SO("%SO", new SODataCommandHandler()),
    SW("%SW", new SWDataCommandHandler()),
    T("%T", new TDataCommandHandler()),
    UN("%UN", new UNDataCommandHandler()),
    VI("%VI", new VIDataCommandHandler()),
    WW("%WW", new WWDataCommandHandler());

    BMFDataCommand(String code, BMFHandler handler) {
        this(code, handler, false, false);
    }

    BMFDataCommand(String code, BMFHandler handler, boolean isByteValue) {
        this(code, handler, isByteValue, false);
    }

    BMFDataCommand(String code, BMFHandler handler, boolean isByteValue, boolean isCharAddressOnly) {
        this.code = code;
        this.handler = handler;
        this.isByteValue = isByteValue;
        this.isCharAddressOnly = isCharAddressOnly;
    }

    /**
     * Runs one "%&lt;code&gt;&lt;parameter&gt;" part, e.g. "%CFRed", on a model. In the @BMF form
     * (isCharAddressed) the border, font, icon and C1..C6 color values are one character whose
     * code is the number, and C1..C6 exist only there. Parts with no known code are ignored.
     */
    public static void execute(String part, BaseModel model, Collection<Short> states, Tp4Player player,
                               boolean isCharAddressed) {
        BMFDataCommand found = null;
        for (BMFDataCommand command : values()) {
            if ((isCharAddressed || !command.isCharAddressOnly) && part.startsWith(command.code)
                    && (found == null || command.code.length() > found.code.length())) {
                found = command;
            }
        }

        if (found != null) {
            String parameter = part.substring(found.code.length());
            if (isCharAddressed && found.isByteValue && parameter.length() > 0) {
                // The low byte of the character as decimal text, e.g. '\u0005' gives "5".
                parameter = String.valueOf(parameter.charAt(0) & 0xFF);
            }
            found.handler.handle(model, states, parameter, player);
        }
    }

    private final String code;
    private final BMFHandler handler;
    private final boolean isByteValue;
    private final boolean isCharAddressOnly;
}
