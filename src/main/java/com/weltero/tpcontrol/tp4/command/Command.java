/*
 * Maps each command prefix to the one handler object that parses and runs it. CommandExecutor
 * loads every constant into a prefix-matching map and, for each incoming command, calls parse and
 * then execute on the handler of the matching constant. Each constant builds its handler once,
 * when the enum is initialised. That one object is reused for every occurrence of its command and
 * keeps whatever fields the last parse set. Several constants share a handler class but still get
 * separate instances.
 */
package com.weltero.tpcontrol.tp4.command;

public enum Command {

    /**
     * The prefix strings are literal text, compared without regard to case against the start of an
     * incoming command. Characters such as ^, ?, @ and ! are plain characters here, not regex
     * syntax, so "^ssh-1,2" selects SSH.
     */
    SSH("^SSH-", new SBPCommandHandler()),
    SHA("^SHA-", new SBPCommandHandler()),
    SPD("^SPD-", new SBPCommandHandler()),
    SDR("^SDR-", new SBPCommandHandler()),
    SHD("^SHD-", new SBPCommandHandler()),
    STG("^STG-", new SBPCommandHandler()),
    SCE("^SCE-", new SCECommandHandler()),

    /**
     * The @-forms and the bare keyword forms here all use AKBCommandHandler. parse receives only
     * the raw text, hId and player, so only the command text tells these entries apart.
     */
    AKB("@AKB", new AKBCommandHandler()),
    AKP("@AKP", new AKBCommandHandler()),
    PKP("@PKP", new AKBCommandHandler()),
    EKP("@EKP", new AKBCommandHandler()),
    TKP("@TKP", new AKBCommandHandler()),
    AKEYB("AKEYB", new AKBCommandHandler()),
    AKEYP("AKEYP", new AKBCommandHandler()),
    PKEYP("PKEYP", new AKBCommandHandler()),

    AKR("@AKR", new AKRCommandHandler()),
    AKEYR("AKEYR", new AKRCommandHandler()),

    BSM("^BSM-", new BSMCommandHandler()),
    BSF("^BSF-", new BSFCommandHandler()),

    /**
     * The ?-prefixed entries have their own handler classes, separate from the ^-prefixed commands
     * with the same three letters further down, for example ?TXT- and ^TXT-.
     */
    CETXT("?TXT-", new CETXTCommandHandler()),
    CEBCB("?BCB-", new CEBCBCommandHandler()),
    CEBCF("?BCF-", new CEBCFCommandHandler()),
    CEBCT("?BCT-", new CEBCTCommandHandler()),
    CEBMP("?BMP-", new CEBMPCommandHandler()),
    CEBOP("?BOP-", new CEBOPCommandHandler()),
    CEBRD("?BRD-", new CEBRDCommandHandler()),
    CEBWW("?BWW-", new CEBWWCommandHandler()),
    CEFON("?FON-", new CEFONCommandHandler()),
    CEICO("?ICO-", new CEICOCommandHandler()),
    CEJSB("?JSB-", new CEJSBCommandHandler()),
    CEJSI("?JSI-", new CEJSICommandHandler()),
    CEJST("?JST-", new CEJSTCommandHandler()),
    CETEC("?TEC-", new CETECCommandHandler()),
    CETEF("?TEF-", new CETEFCommandHandler()),

    ABEEP("ABEEP", new ABEEPCommandHandler()),
    ADBEEP("ADBEEP", new ADBEEPCommandHandler()),

    ABMP("@BMP", new ABMPCommandHandler()),

    APG("@APG-", new APGCommandHandler()),
    CPG("@CPG-", new CPGCommandHandler()),
    DPG("@DPG-", new DPGCommandHandler()),
    APF("^APF-", new APFCommandHandler()),
    CPF("^CPF-", new CPFCommandHandler()),
    DPF("^DPF-", new DPFCommandHandler()),

    /**
     * BEEP and DBEEP reuse the handler classes of ABEEP and ADBEEP, each with its own instance.
     */
    BEEP("BEEP", new ABEEPCommandHandler()),
    DBEEP("DBEEP", new ADBEEPCommandHandler()),

    ANI("^ANI-", new ANICommandHandler()),

    BAT("^BAT-", new BATCommandHandler()),
    BPP("^BPP-", new BPPCommandHandler()),
    BAU("^BAU-", new BAUCommandHandler()),
    BDO("^BDO-", new BDOCommandHandler()),
    BMF("^BMF-", new BMFCommandHandler()),
    ABMF("@BMF", new ABMFCommandHandler()),
    BMC("^BMC-", new BMCCommandHandler()),
    BMI("^BMI-", new BMICommandHandler()),
    BMP("^BMP-", new BMPCommandHandler()),
    STF("^STF-", new STFCommandHandler()),
    BRD("^BRD-", new BRDCommandHandler()),
    BOR("^BOR-", new BORCommandHandler()),
    aBOR("@BOR", new ABORCommandHandler()),
    BSO("^BSO-", new BSOCommandHandler()),
    BSP("^BSP-", new BSPCommandHandler()),

    ENA("^ENA-", new ENACommandHandler()),
    FON("^FON-", new FONCommandHandler()),
    AFON("@FON", new AFONCommandHandler()),

    BBR("^BBR-", new BBRCommandHandler()),
    BCB("^BCB-", new BCBCommandHandler()),
    BCF("^BCF-", new BCFCommandHandler()),
    BCT("^BCT-", new BCTCommandHandler()),
    BWW("^BWW-", new BWWCommandHandler()),
    BOP("^BOP-", new BOPCommandHandler()),
    BOS("^BOS-", new BOSCommandHandler()),

    ICO("^ICO-", new ICOCommandHandler()),
    aICO("@ICO", new AICOCommandHandler()),
    JSB("^JSB-", new JSBCommandHandler()),
    JSI("^JSI-", new JSICommandHandler()),
    JST("^JST-", new JSTCommandHandler()),
    JUS("@JUS", new AJUSCommandHandler()),

    GDI("^GDI-", new GDICommandHandler()),
    GRD("^GRD-", new GRDCommandHandler()),
    GRU("^GRU-", new GRUCommandHandler()),
    GLH("^GLH-", new GLHCommandHandler()),
    GLL("^GLL-", new GLLCommandHandler()),
    GSC("^GSC-", new GSCCommandHandler()),
    GSN("^GSN-", new GSNCommandHandler()),

    /**
     * T and aTXT share TCommandHandler but pass different constructor arguments, 2 and 4, so the
     * two instances are built differently.
     */
    T("!T", new TCommandHandler(2)),
    TXT("^TXT-", new TXTCommandHandler()),
    aPWD("@PWD", new APWDCommandHandler()),
    aTXT("@TXT", new TCommandHandler(4)),
    TEXT("TEXT", new TEXTCommandHandler()),

    TEC("^TEC-", new TECCommandHandler()),
    TEF("^TEF-", new TEFCommandHandler()),

    PAGE("PAGE", new PAGECommandHandler()),
    PDR("@PDR-", new PDRCommandHandler()),
    PHE("@PHE-", new PHECommandHandler()),
    PHP("@PHP-", new PHPCommandHandler()),
    PST("@PST-", new PSTCommandHandler()),
    PHT("@PHT-", new PHTCommandHandler()),
    PSE("@PSE-", new PSECommandHandler()),
    PSP("@PSP-", new PSPCommandHandler()),
    PPA("@PPA", new PPACommandHandler()),
    PPF("@PPF-", new PPFCommandHandler()),
    PPT("@PPT-", new PPTCommandHandler()),
    /**
     * PPOF- and PPOFF- both use PPFCommandHandler. They don't match each other, because their
     * first five characters differ at the fifth, F against -.
     */
    PPOF("PPOF-", new PPFCommandHandler()),
    PPOFF("PPOFF-", new PPFCommandHandler()),
    PPG("@PPG-", new PPGCommandHandler()),
    PPOG("PPOG-", new PPGCommandHandler()),
    PPK("@PPK-", new PPKCommandHandler()),
    PPN("@PPN-", new PPNCommandHandler()),
    PPM("@PPM-", new PPMCommandHandler()),
    PPON("PPON-", new PPNCommandHandler()),
    PPX("@PPX", new PPXCommandHandler()),

    PWD("^PWD", new PWDCommandHandler()),

    WAKE("WAKE", new WAKECommandHandler()),

    /**
     * RAF passes true to ResourceCommandHandler, while RMF uses its no-argument constructor.
     */
    RAF("^RAF-", new ResourceCommandHandler(true)),
    RFR("^RFR-", new RFRCommandHandler()),
    RMF("^RMF-", new ResourceCommandHandler()),
    RSR("^RSR-", new RSRCommandHandler()),

    SLEEP("SLEEP", new SLEEPCommandHandler()),

    SOU("@SOU", new SOUCommandHandler()),

    SHO("^SHO-", new SHOCommandHandler()),
    SDM("^SDM-", new SDMCommandHandler()),
    DMM("^DMM-", new DMMCommandHandler()),
    ASHO("@SHO", new ASHOCommandHandler()),
    AENA("@ENA", new AENACommandHandler()),

    UNI("^UNI-", new UNICommandHandler()),
    GIV("^GIV-", new GIVCommandHandler()),
    BFB("^BFB-", new BFBCommandHandler()),
    /**
     * Prefixes without a trailing dash, such as ^BML, ^BIM, ^PWD and ^ICE, match any command that
     * merely begins with those characters. ^ICS- and ^ICM- still need their dash.
     */
    BML("^BML", new BMLCommandHandler()),
    BIM("^BIM", new BIMCommandHandler()),

    TPAGEON("TPAGEON", new TPAGEONCommandHandler()),
    TPAGEOFF("TPAGEOFF", new TPAGEOFFCommandHandler()),

    TOGGLE_POPUP("TOGGLE_POPUP", new PPGCommandHandler()),

    TPCS("TPCS-", new TPCSCommandHandler()),

    TOP("^TOP-", new TOPCommandHandler()),
    SKT("^SKT-", new SKTCommandHandler()),
    /**
     * WCN and MODEL end in a literal ? rather than -, so only text with that exact character after
     * the name matches.
     */
    WCN("^WCN?", new WCNCommandHandler()),
    GCE("^GCE-", new GCECommandHandler()),
    SETUP("SETUP", new SETUPCommandHandler()),
    MODEL("^MODEL?", new MODELCommandHandler()),

    ICE("^ICE", new ICECommandHandler()),
    ICS("^ICS-", new ICSCommandHandler()),
    ICM("^ICM-", new ICMCommandHandler()),

    TPCNOTIFY("TPCNOTIFY", new TPCNOTIFYCommandHandler()),
    TPCWarn_Intercom("TPCWARN_INTERCOM-", new TPCWarnIntercomCommandHandler()),
    TPCURL("TPCURL-", new TPCURLCommandHandler()),
    TPCCMD("TPCCMD-", new TPCCMDCommandHandler()),
    TPCCUP("TPCCUP-", new TPCCUPCommandHandler()),
    TPCQRC("TPCQRC-", new TPCQRCCommandHandler()),

    AFP("^AFP", new AFPCommandHandler()),

    TPCSTT("TPCSTT", new TPCSTTCommandHandler()),
    TPCTTS("TPCTTS-", new TPCTTSCommandHandler()),

    PHN("^PHN-",new PHNCommandHandler()),
    QPHN("?PHN-",new QPHNCommandHandler()),

    TPCSIP("TPCSIP-", new TPCSIPCommandHandler()),


    ;

    Command(String string, CommandHandler handler) {
        this.string = string;
        this.handler = handler;
    }

    public String getString() {
        return string;
    }
    public CommandHandler getHandler() {
        return handler;
    }

    /**
     * Key in CommandExecutor's map. Matching compares only as many leading characters of an
     * incoming command as this string has.
     */
    private final String string;
    /**
     * Long-lived handler: parse writes its fields and execute reads them, so the two calls must
     * run back to back for one command.
     */
    private final CommandHandler handler;
}
