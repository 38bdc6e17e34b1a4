/*
 * Declares the short codes that the touch-panel manager classes use for setup-port channels,
 * levels and text addresses, so that implementing classes such as SipStatusManager can name them
 * unqualified and use them as switch case labels. Most are grouped by kind (channel, level or
 * address code). Several numbers recur across kinds, so a value identifies a control only together
 * with the kind of code it is compared against.
 */
package com.weltero.tpcontrol.tp4.manager;

/**
 * Every interface field is implicitly public, static and final, so the mixed modifiers below all
 * declare the same kind of compile-time constant; each value has to fit in a short, between -32768
 * and 32767.
 */
public interface PortCodeConstants
{
    // constants for port values

    // setup channel values
    public final short DEFAULT_PORT = 1;
    /**
     * These two are port numbers, not codes; SipStatusManager passes SETUP_PORT to
     * ModelsHelper.createPortCode and compares it with ButtonModel.getAddressPort, so changing it
     * moves every SIP control to another port.
     */
    public final short SETUP_PORT = 0;

    // Setup Channel Codes
    public final short CHANNEL_CODE_CONNECTION_STATUS = 1;

    // Setup Level Codes
    public final short LEVEL_CODE_CONNECTION_STATUS = 8;

    // Custom Commands
    public final short CHANNEL_CODE_PANEL_SETUP_DOCKING_STATUS = 292;


	// xpanel setup commands (setup channels and levels)
    public static final short LEVEL_CODE_PANEL_SETUP_BRIGHTNESS = 1;
    /**
     * The level codes here and above are all distinct from one another, but numbers recur in other
     * kinds: LEVEL_CODE_TEXT_ENTRY (31), for example, has the same value as
     * CHANNEL_CODE_PASSWORD1_SET.
     */
    public static final short LEVEL_CODE_INTERNAL_VOLUME = 4;
    public static final short LEVEL_CODE_TEXT_ENTRY = 31;
    /**
     * The five time levels run consecutively, from 21 for the minute to 25 for the week day, in
     * declaration order.
     */
    public static final short LEVEL_CODE_TIME_LEVEL_MINUTE = 21;
    public static final short LEVEL_CODE_TIME_LEVEL_HOUR = 22;
    public static final short LEVEL_CODE_TIME_LEVEL_DAY = 23;
    public static final short LEVEL_CODE_TIME_LEVEL_MONTH = 24;
    public static final short LEVEL_CODE_TIME_LEVEL_WEEK_DAY = 25;
    public static final short LEVEL_CODE_WIFI_SIGNAL_LEVEL = 81;
    public static final short LEVEL_CODE_INTERCOM_MIC_LEVEL = 10;
    public static final short LEVEL_CODE_INTERCOM_SOUND_LEVEL = 9;
    /**
     * Hue, saturation, brightness and opacity levels use the consecutive values 91 to 94, and the
     * color address codes further down reuse 91 to 93.
     */
    public static final short LEVEL_CODE_HUE_VALUE = 91;
    public static final short LEVEL_CODE_SATURATION_VALUE = 92;
    public static final short LEVEL_CODE_BRIGHTNESS_VALUE = 93;
    public static final short LEVEL_CODE_OPACITY_VALUE = 94;

    /**
     * The battery levels are 74, 76 and 79, and the address group below adds a fourth entry,
     * both-batteries discharge at 243.
     */
    public static final short LEVEL_PORT_BATTERY_ONE_CHARGE = 74;
    public static final short LEVEL_PORT_BOTH_BATTERIES_CHARGE = 76;
    public static final short LEVEL_PORT_BATTERY_ONE_DISCHARGE = 79;


    public static final short ADDRESS_PORT_BATTERY_ONE_CHARGE = 234;
    public static final short ADDRESS_PORT_BOTH_BATTERIES_CHARGE = 235;
    public static final short ADDRESS_PORT_BATTERY_ONE_DISCHARGE = 242;
    public static final short ADDRESS_PORT_BOTH_BATTERIES_DISCHARGE = 243;


    /**
     * These four channel codes are written in hex; in decimal they are 21, 280, 73 and 77, which
     * is what any comparison against them sees.
     */
    public final static short CHANNEL_CODE_PanelSetup_Reboot = 0x0015;
	public final static short CHANNEL_CODE_PanelSetup_Shutdown = 0x0118;
	public final static short CHANNEL_CODE_PageFlip_Setup = 0x0049;
	public final static short CHANNEL_CODE_PageFlip_ProtectedSetup = 0x004D;

	/**
	 * The five password channels are consecutive, so password n uses 30 + n, giving 33 for
	 * password 3.
	 */
	public static final short CHANNEL_CODE_PASSWORD1_SET = 31;
	public static final short CHANNEL_CODE_PASSWORD2_SET = 32;
	public static final short CHANNEL_CODE_PASSWORD3_SET = 33;
	public static final short CHANNEL_CODE_PASSWORD4_SET = 34;
	public static final short CHANNEL_CODE_PASSWORD5_SET = 35;

    // Button Channels
    public static final short CHANNEL_CODE_INTERCOM_SOUND_LEVEL_UP = 171;
    /**
     * Intercom sound uses 171 to 173 and the mic 174 to 176, each as up, down, mute in numeric
     * order, although sound mute (173) is declared before sound down (172).
     */
    public static final short CHANNEL_CODE_INTERCOM_SOUND_LEVEL_MUTE = 173;
    public static final short CHANNEL_CODE_INTERCOM_SOUND_LEVEL_DOWN = 172;
    public static final short CHANNEL_CODE_INTERCOM_MIC_LEVEL_UP = 174;
    public static final short CHANNEL_CODE_INTERCOM_MIC_LEVEL_DOWN = 175;
    public static final short CHANNEL_CODE_INTERCOM_MIC_LEVEL_MUTE = 176;
	/**
	 * The popup drag channels are 70 and 79; 79 also appears as LEVEL_PORT_BATTERY_ONE_DISCHARGE,
	 * which is a level code rather than a channel.
	 */
	public static final short CHANNEL_CODE_PAGE_FLIP_POPUP_DRAG 	= 		70;
	public static final short CHANNEL_CODE_PAGE_FLIP_POPUP_GROUP_DRAG = 79;

	public static final short CHANNEL_CODE_DIRECT_SELECT_COLOR = 193;

    /**
     * Lock and momentary banks are parallel ranges: bank n lock is 219 + n and bank n momentary is
     * its lock code plus 5, so bank 3 is 222 and 227.
     */
    public static final short CHANNEL_CODE_BANK_1_LOCK = 220;
    public static final short CHANNEL_CODE_BANK_2_LOCK = 221;
    public static final short CHANNEL_CODE_BANK_3_LOCK = 222;
    public static final short CHANNEL_CODE_BANK_4_LOCK = 223;
    public static final short CHANNEL_CODE_BANK_5_LOCK = 224;

    public static final short CHANNEL_CODE_BANK_1_MOMENTARY = 225;
    public static final short CHANNEL_CODE_BANK_2_MOMENTARY = 226;
    public static final short CHANNEL_CODE_BANK_3_MOMENTARY = 227;
    public static final short CHANNEL_CODE_BANK_4_MOMENTARY = 228;
    public static final short CHANNEL_CODE_BANK_5_MOMENTARY = 229;
    public static final short CHANNEL_CODE_PAGE_UP = 230;
    public static final short CHANNEL_CODE_PAGE_DOWN = 231;
    public static final short CHANNEL_CODE_FUNCTION = 232;
    public static final short CHANNEL_CODE_CTRL = 237;
    public static final short CHANNEL_CODE_ALT = 238;
    public static final short CHANNEL_CODE_GET_TIME = 0x003F;
    public static final short CHANNEL_CODE_SET_TIME = 0x0040;

    public static final short CHANNEL_CODE_INTERNAL_SOUND_LEVEL_UP = 150;
    public static final short CHANNEL_CODE_INTERNAL_SOUND_LEVEL_DOWN = 151;
    public static final short CHANNEL_CODE_INTERNAL_SOUND_LEVEL_MUTE = 152;


    /**
     * The editing key channels fill 201 to 219 with no gaps and no repeats, though they are not
     * declared in numeric order; CHANNEL_CODE_TEXT_ENTRY is the lowest at 201 and
     * CHANNEL_CODE_INSERT the highest at 219.
     */
    public static final short CHANNEL_CODE_ABORT = 211;
    public static final short CHANNEL_CODE_UP = 204;
    public static final short CHANNEL_CODE_DOWN = 205;
    public static final short CHANNEL_CODE_LEFT = 206;
    public static final short CHANNEL_CODE_RIGHT = 207;
    public static final short CHANNEL_CODE_DELETE = 209;
    public static final short CHANNEL_CODE_CLEAR = 210;
    public static final short CHANNEL_CODE_INSERT = 219;
    public static final short CHANNEL_CODE_EXIT = 212;
    public static final short CHANNEL_CODE_NEXT = 213;
    public static final short CHANNEL_CODE_PREVIOUS = 214;
    public static final short CHANNEL_CODE_END = 216;
    public static final short CHANNEL_CODE_HOME = 215;
    public static final short CHANNEL_CODE_TAB = 217;
    public static final short CHANNEL_CODE_ENTER = 203;
    public static final short CHANNEL_CODE_SPACE = 202;
    public static final short CHANNEL_CODE_TEXT_ENTRY = 201;
    public static final short CHANNEL_CODE_ESCAPE = 218;
    public static final short CHANNEL_CODE_BACKSPACE = 208;
    /**
     * The time set channels pair up from 51 to 62 in year, month, day, hour, minute, second order,
     * with the up code odd and the down code one higher, so the hour pair is 57 and 58.
     */
    public static final short CHANNEL_CODE_TIME_YEAR_SET_UP = 51;
    public static final short CHANNEL_CODE_TIME_YEAR_SET_DOWN = 52;
    public static final short CHANNEL_CODE_TIME_MONTH_SET_UP = 53;
    public static final short CHANNEL_CODE_TIME_MONTH_SET_DOWN = 54;
    public static final short CHANNEL_CODE_TIME_DAY_SET_UP = 55;
    public static final short CHANNEL_CODE_TIME_DAY_SET_DOWN = 56;
    public static final short CHANNEL_CODE_TIME_HOUR_SET_UP = 57;
    public static final short CHANNEL_CODE_TIME_HOUR_SET_DOWN = 58;
    public static final short CHANNEL_CODE_TIME_MINUTE_SET_UP = 59;
    public static final short CHANNEL_CODE_TIME_MINUTE_SET_DOWN = 60;
    public static final short CHANNEL_CODE_TIME_SECOND_SET_UP = 61;
    public static final short CHANNEL_CODE_TIME_SECOND_SET_DOWN = 62;
    public static final short CHANNEL_CODE_SELECT_COLOR = 191;
    public static final short CHANNEL_CODE_SET_COLOR = 192;
    public static final short ADDRESS_CODE_WIFI_SECURITY_TYPE = 639;
    public static final short ADDRESS_CODE_WIFI_SECURITY_MODE = 638;

    /**
     * The SIP address codes 418 to 429 are the case labels in SipStatusManager.attach, and Java
     * rejects duplicate case labels at compile time, so these must keep distinct values.
     */
    public static final short ADDRESS_CODE_SIP_PROXY_ADDRESS = 418;
    public static final short ADDRESS_CODE_SIP_PORT_NUMBER = 419;
    public static final short ADDRESS_CODE_SIP_STUN_ADDRESS = 420;
    public static final short ADDRESS_CODE_SIP_LOCAL_DOMAIN = 421;
    public static final short ADDRESS_CODE_SIP_USER_NAME = 422;
    public static final short ADDRESS_CODE_SIP_PASSWORD = 423;
    public static final short ADDRESS_CODE_SIP_SAVE = 424;
    public static final short ADDRESS_CODE_SIP_CANCEL = 425;

    public static final short ADDRESS_CODE_SIP_SELECT = 426;
    public static final short ADDRESS_CODE_SIP_BACK = 427;
    public static final short ADDRESS_CODE_SIP_ENTER = 428;
    public static final short ADDRESS_CODE_SIP_FEEDBACK = 429;

    /**
     * The SIP channel codes reuse the address numbers for 418 to 425, while 416 (enabled) and 417
     * (status) exist only as channels; SipStatusManager sets both of those through createPortCode.
     */
    public static final short CHANNEL_CODE_SIP_ENABLED = 416;
    public static final short CHANNEL_CODE_SIP_STATUS = 417;
    public static final short CHANNEL_CODE_SIP_PROXY_ADDRESS = 418;
    public static final short CHANNEL_CODE_SIP_PORT_NUMBER = 419;
    public static final short CHANNEL_CODE_SIP_STUN_ADDRESS = 420;
    public static final short CHANNEL_CODE_SIP_LOCAL_DOMAIN = 421;
    public static final short CHANNEL_CODE_SIP_USER_NAME = 422;
    public static final short CHANNEL_CODE_SIP_PASSWORD = 423;
    public static final short CHANNEL_CODE_SIP_SAVE = 424;
    public static final short CHANNEL_CODE_SIP_CANCEL = 425;

    public static final short ADDRESS_CODE_TEXT_AREA_SINGLE_LINE = 4;
    public static final short ADDRESS_CODE_TEXT_AREA_MULTI_LINE = 5;
    public static final short ADDRESS_CODE_TEXT_AREA_PROMPT_SINGLE_LINE = 6;
    public static final short ADDRESS_CODE_TEXT_AREA_PROMPT_MULTI_LINE = 7;

    /**
     * The eight date display address codes are consecutive, so display n is 150 + n.
     */
    public static final short ADDRESS_CODE_DATE_DISPLAY_01 = 151;
    public static final short ADDRESS_CODE_DATE_DISPLAY_02 = 152;
    public static final short ADDRESS_CODE_DATE_DISPLAY_03 = 153;
    public static final short ADDRESS_CODE_DATE_DISPLAY_04 = 154;
    public static final short ADDRESS_CODE_DATE_DISPLAY_05 = 155;
    public static final short ADDRESS_CODE_DATE_DISPLAY_06 = 156;
    public static final short ADDRESS_CODE_DATE_DISPLAY_07 = 157;
    public static final short ADDRESS_CODE_DATE_DISPLAY_08 = 158;

    public static final short ADDRESS_CODE_TIME_DISPLAY_STANDARD = 141;
    public static final short ADDRESS_CODE_TIME_DISPLAY_STANDARD_AM_PM = 142;
    public static final short ADDRESS_CODE_TIME_DISPLAY_24_HOUR = 143;

    public static final short ADDRESS_CODE_PANEL_SETUP_BRIGHTNESS = 33;

    /**
     * The panel info address codes fill 14 to 25 without gaps, in declaration order.
     */
    public static final short ADDRESS_CODE_PANEL_INFO_DESIGNER_ID = 14;
    public static final short ADDRESS_CODE_PANEL_INFO_FILE_REVISION = 15;
    public static final short ADDRESS_CODE_PANEL_INFO_DEALER_ID = 16;
    public static final short ADDRESS_CODE_PANEL_INFO_JOB_NAME = 17;
    public static final short ADDRESS_CODE_PANEL_INFO_SALES_ORDER = 18;
    public static final short ADDRESS_CODE_PANEL_INFO_PURCHASE_ORDER = 19;
    public static final short ADDRESS_CODE_PANEL_INFO_JOB_COMMENT = 20;
    public static final short ADDRESS_CODE_PANEL_INFO_BUILD_NUMBER = 21;
    public static final short ADDRESS_CODE_PANEL_INFO_CREATION_DATE = 22;
    public static final short ADDRESS_CODE_PANEL_INFO_REVISION_DATE = 23;
    public static final short ADDRESS_CODE_PANEL_INFO_LAST_SAVE_DATE = 24;
    public static final short ADDRESS_CODE_PANEL_INFO_FILE_NAME = 25;

    public static final short ADDRESS_CODE_PANEL_INFO_BLINK_RATE = 36;

    public static final short ADDRESS_CODE_PANEL_ID_DEVICE_NUMBER = 111;
    public static final short ADDRESS_CODE_PANEL_ID_DEVICE_NAME = 128;

    public static final short ADDRESS_CODE_INTERNAL_VOLUME = 43;
    public static final short ADDRESS_CODE_INTERCOM_SOUND = 46;
    public static final short ADDRESS_CODE_INTERCOM_MIC = 47;

    public static final short ADDRESS_CODE_WIFI_SSID = 270;
    public static final short ADDRESS_CODE_WIFI_CHANNEL = 281;
    public static final short ADDRESS_CODE_WIFI_ACCESS_POINT_MAC = 282;

    /**
     * This has the same value, 220, as CHANNEL_CODE_BANK_1_LOCK, but this one is an address code
     * and that one a channel code.
     */
    public static final short ADDRESS_CODE_WIFI_MAC = 220;

    public static final short ADDRESS_CODE_WIFI_SIGNAL_LEVEL_VALUE = 307;

    /**
     * The time set address codes 131 to 136 follow the same year-to-second order as the time set
     * channels 51 to 62.
     */
    public static final short ADDRESS_CODE_TIME_SET_YEAR = 131;
    public static final short ADDRESS_CODE_TIME_SET_MONTH = 132;
    public static final short ADDRESS_CODE_TIME_SET_DAY = 133;
    public static final short ADDRESS_CODE_TIME_SET_HOUR = 134;
    public static final short ADDRESS_CODE_TIME_SET_MINUTE = 135;
    public static final short ADDRESS_CODE_TIME_SET_SECOND = 136;

    public static final short ADDRESS_CODE_BRIGHTNESS_LEVEL_COLOR = 91;
    public static final short ADDRESS_CODE_OPACITY_LEVEL_COLOR = 92;
    public static final short ADDRESS_CODE_FINAL_COLOR = 93;

    public static final short ADDRESS_CODE_MASTER_IP_ADDRESS = 122;
    public static final short ADDRESS_CODE_MASTER_SYSTEM_ID = 123;

    /**
     * DEFAULT_CODE has the same value, 0, as SETUP_PORT.
     */
    public static final short DEFAULT_CODE = 0;
}
