/*
 * Maps each command prefix string to the handler that parses and runs it. parse looks a prefix up
 * ignoring case and returns its constant, and getHandler gives that constant's handler. Each
 * constant builds its own handler instance once, when the enum loads, and that instance is reused
 * for every command of that kind. The shown handlers therefore pass data from parseEvent to
 * handleEvent inside the Event rather than in fields. Several constants reuse the same handler
 * class under different prefixes.
 */
package com.weltero.tpcontrol.command;

public enum Command {
    /**
     * Dash and bare forms are distinct keys because parse compares whole strings; all sixteen
     * AKB-family entries use AKBCommandHandler, each with its own instance.
     */
    AKB_("@AKB-", new AKBCommandHandler()),
    AKP_("@AKP-", new AKBCommandHandler()),
    PKP_("@PKP-", new AKBCommandHandler()),
    EKP_("@EKP-", new AKBCommandHandler()),
    TKP_("@TKP-", new AKBCommandHandler()),
    AKEYB_("AKEYB-", new AKBCommandHandler()),
    AKEYP_("AKEYP-", new AKBCommandHandler()),
    PKEYP_("PKEYP-", new AKBCommandHandler()),

    AKB("@AKB", new AKBCommandHandler()),
    AKP("@AKP", new AKBCommandHandler()),
    PKP("@PKP", new AKBCommandHandler()),
    EKP("@EKP", new AKBCommandHandler()),
    TKP("@TKP", new AKBCommandHandler()),
    AKEYB("AKEYB", new AKBCommandHandler()),
    AKEYP("AKEYP", new AKBCommandHandler()),
    PKEYP("PKEYP", new AKBCommandHandler()),


    /**
     * AKR and AKEYR share one handler class.
     */
    AKR("@AKR", new AKRCommandHandler()),
    AKEYR("AKEYR", new AKRCommandHandler()),

    BSM("^BSM-", new BSMCommandHandler()),
    BSF("^BSF-", new BSFCommandHandler()),

    /**
     * The ?-prefixed keys differ from the ^ ones below, so "?TXT-" and "^TXT-" resolve to
     * different handlers.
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
     * Bare BEEP and DBEEP reuse the handler classes of ABEEP and ADBEEP.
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
    BRD("^BRD-", new BRDCommandHandler()),
    BOR("^BOR-", new BORCommandHandler()),
    aBOR("@BOR", new ABORCommandHandler()),

    BSO("^BSO-", new BSOCommandHandler()),
    BSP("^BSP-", new BSPCommandHandler()),
    /**
     * Both use ChannelCommandHandler, which reads only the Event's params, port and code, so the
     * on/off difference has to arrive in PARAM_STATE.
     */
    CHANNEL_ON("CHANNELON", new ChannelCommandHandler()),
    CHANNEL_OFF("CHANNELOFF", new ChannelCommandHandler()),
    ENA("^ENA-", new ENACommandHandler()),
    FON("^FON-", new FONCommandHandler()),
    AFON("@FON", new AFONCommandHandler()),
    /**
     * toUpperCase gives "LEVEL VALUE"; since parse ignores case, the casing does not affect
     * lookup.
     */
    LEVEL_VALUE("Level Value".toUpperCase(), new LevelCommandHandler()),
    KEYBOARD_INPUT("Keyboard Input".toUpperCase(), new KeyboardInputCommandHandler()),

    BBR("^BBR-", new BBRCommandHandler()),
    BCB("^BCB-", new BCBCommandHandler()),
    BCF("^BCF-", new BCFCommandHandler()),
    BCT("^BCT-", new BCTCommandHandler()),
    BWW("^BWW-", new BWWCommandHandler()),
    BOP("^BOP-", new BOPCommandHandler()),
    ICO("^ICO-", new ICOCommandHandler()),
    JSB("^JSB-", new JSBCommandHandler()),
    JSI("^JSI-", new JSICommandHandler()),
    JST("^JST-", new JSTCommandHandler()),
    GDI("^GDI-", new GDICommandHandler()),
    GRD("^GRD-", new GRDCommandHandler()),
    GLH("^GLH-", new GLHCommandHandler()),
    GLL("^GLL-", new GLLCommandHandler()),
    GSC("^GSC-", new GSCCommandHandler()),
    GSN("^GSN-", new GSNCommandHandler()),

    T("!T", new TCommandHandler()),
    TXT("^TXT-", new TXTCommandHandler()),
    aPWD("@PWD-", new APWDCommandHandler()),
    aTXT("@TXT", new TCommandHandler()),
    TEXT("TEXT", new TEXTCommandHandler()),
    TEC("^TEC-", new TECCommandHandler()),
    TEF("^TEF-", new TEFCommandHandler()),

    PAGE("PAGE-", new PAGECommandHandler()),
    PDR("@PDR-", new PDRCommandHandler()),
    PHE("@PHE-", new PHECommandHandler()),
    PHP("@PHP-", new PHPCommandHandler()),
    PST("@PST-", new PSTCommandHandler()),
    PHT("@PHT-", new PHTCommandHandler()),
    PSE("@PSE-", new PSECommandHandler()),
    PSP("@PSP-", new PSPCommandHandler()),
    /**
     * PPA_ and PPA differ only by the trailing dash; both use PPACommandHandler.
     */
    PPA_("@PPA-", new PPACommandHandler()),
    PPA("@PPA", new PPACommandHandler()),
    PPF("@PPF-", new PPFCommandHandler()),
    PPT("PPT-", new PPTCommandHandler()),
    /**
     * PPOF, PPOG and PPON reuse the handler classes of PPF, PPG and PPN.
     */
    PPOF("PPOF-", new PPFCommandHandler()),
    PPG("@PPG-", new PPGCommandHandler()),
    PPOG("PPOG-", new PPGCommandHandler()),
    PPK("@PPK-", new PPKCommandHandler()),
    PPN("@PPN-", new PPNCommandHandler()),
    PPM("@PPM-", new PPMCommandHandler()),
    PPON("PPON-", new PPNCommandHandler()),
    PPX("@PPX", new PPXCommandHandler()),

    PWD("^PWD-", new PWDCommandHandler()),
    WAKE("WAKE", new WAKECommandHandler()),

    RAF("^RAF-", new RAFCommandHandler()),
    RFR("^RFR-", new RFRCommandHandler()),
    RMF("^RMF-", new RMFCommandHandler()),
    RSR("^RSR-", new RSRCommandHandler()),

    SLEEP("SLEEP", new SLEEPCommandHandler()),
    SHOW_NEXT_PAGE("SHOW_NEXT_PAGE-", new ShowPageCommandHandler()),
    SHOW_PREVIOUS_PAGE("SHOW_PREVIOUS_PAGE-", new ShowPreviousPageCommandHandler()),
    HIDE_POPUP_GROUP("HIDE_POPUP_GROUP-", new HidePopupGroupCommandHandler()),
    FORGET_PAGE_FLIP("FORGET_PAGE_FLIP-", new ForgetPageFlipCommandHandler()),


    SOU("@SOU-", new SOUCommandHandler()),
    SHO("^SHO-", new SHOCommandHandler()),
    UNI("^UNI-", new UNICommandHandler()),
    GIV("^GIV-", new GIVCommandHandler()),
    BFB("^BFB-", new BFBCommandHandler()),
    BML("^BML", new BMLCommandHandler()),
    BIM("^BIM", new BIMCommandHandler()),

    TPAGEON("TPAGEON", new TPAGEONCommandHandler()),
    TPAGEOFF("TPAGEOFF", new TPAGEOFFCommandHandler()),
    /**
     * TOGGLE_POPUP also uses PPGCommandHandler.
     */
    TOGGLE_POPUP("TOGGLE_POPUP", new PPGCommandHandler()),    

    /**
     * Its key comes from NetLinksConnectionError.COMMAND, and that same class serves as its
     * handler.
     */
    NetLinksConnectionERROR(NetLinksConnectionError.COMMAND, new NetLinksConnectionError());


    private static final String CMDCHANNELON = "CHANNELON";
    private static final String CMDCHANNELOFF = "CHANNELOFF";
    private static final String CMDLEVELVALUE = "Level Value";
    private static final String CMDBFB = "^BFB-";

    /**
     * This is the key that parse compares against.
     */
    private final String cmd;
    private final CommandHandler handler;

    Command(String cmd, CommandHandler handler){
        this.cmd = cmd;
        this.handler = handler;
    }

    public String getCmd(){
        return cmd;
    }

    public CommandHandler getHandler(){
        return handler;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key equals
     * commandName ignoring case. It returns null when none matches or when commandName is null.
     * The argument must be the whole prefix: parse("?txt-") gives CETXT, while parse("?TXT") gives
     * null.
     */
    public static Command parse(String commandName){
        for(Command _cmd : values()){
            if(_cmd.cmd.equalsIgnoreCase(commandName)){
                return _cmd;
            }
        }

        return null;
    }

}
