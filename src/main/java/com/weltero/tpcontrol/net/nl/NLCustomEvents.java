/*
 * Declares the custom event codes as short constants; as interface fields they are implicitly
 * public, static and final, so callers read them as NLCustomEvents.CUSTOM_EVENT_CODE_TXT and
 * similar.
 */
package com.weltero.tpcontrol.net.nl;

/**
 * Custom event codes
 */
public interface NLCustomEvents {
    short CUSTOM_EVENT_CODE_GCE = 600;
    short CUSTOM_EVENT_CODE_TXT = 1001;
    /**
     * The codes from 1001 to 1015 run consecutively, one per constant.
     */
    short CUSTOM_EVENT_CODE_BMP = 1002;
    short CUSTOM_EVENT_CODE_ICO = 1003;
    short CUSTOM_EVENT_CODE_JST = 1004;
    short CUSTOM_EVENT_CODE_JSB = 1005;
    short CUSTOM_EVENT_CODE_JSI = 1006;
    short CUSTOM_EVENT_CODE_FON = 1007;
    short CUSTOM_EVENT_CODE_TEF = 1008;
    short CUSTOM_EVENT_CODE_TEC = 1009;
    short CUSTOM_EVENT_CODE_BWW = 1010;
    short CUSTOM_EVENT_CODE_BCB = 1011;
    short CUSTOM_EVENT_CODE_BCF = 1012;
    short CUSTOM_EVENT_CODE_BCT = 1013;
    short CUSTOM_EVENT_CODE_BRD = 1014;
    short CUSTOM_EVENT_CODE_BOP = 1015;
    short CUSTOM_EVENT_CODE_COL = 1101;
}
