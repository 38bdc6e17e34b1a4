/*
 * Holds the port number and the channel (CP_), level (LP_), address (AP_) and keyboard codes for
 * port 0. Interface fields are implicitly public static final, so implementing classes such as
 * KeyboardDispatcher use them unqualified and as switch case labels. The prefixes are separate
 * number spaces, since a Key keeps address, channel and level fields apart, so one value may
 * appear under two prefixes, as 8 does for LP_ConnectionStatus and AP_ConnectionStatus. kAlt is
 * 238 and kCtrl 237, so a range check up to kAlt also takes in kCtrl and the undeclared values 233
 * to 236.
 */
package com.weltero.tpcontrol.event;

public interface Port0Manager {
	/** 端口0的id */
	Short PORT_0 = 0;

	/**
	 * 通道码 (CP)
	 */

	/** 连接状态 */
	public static short CP_ConnectionStatus = 1;
	/** 通道密码1 */
	public static short CP_Password1_Set = 31;
	/** 通道密码2 */
	public static short CP_Password2_Set = 32;
	/** 通道密码3 */
	public static short CP_Password3_Set = 33;
	/** 通道密码4 */
	public static short CP_Password4_Set = 34;
	/** 通道密码5 */
	public static short CP_Password5_Set = 35;
	/**
	 * These channel codes share a number space with the CP_ codes above, so each must differ from
	 * them to get its own channel Key.
	 */
	public static short CP_PageFlip_PopupDrag = 70;
	public static short CP_PageFlip_Setup = 73;
	public static short CP_PageFlip_Keyboard = 74;
	public static short CP_PageFlip_Keypad = 75;
	public static short CP_PageFlip_ProtectedSetup = 77;

	/**
	 * 级别码 (LP)
	 */
	/** 连接状态 */
	public static short LP_ConnectionStatus = 8;
	/**
	 * Level codes 21 to 25 run one per name; because level keys never equal channel keys, they may
	 * share numbers with channel codes.
	 */
	public static short LP_TimeLevel_Minute = 21;
	public static short LP_TimeLevel_Hour = 22;
	public static short LP_TimeLevel_Day = 23;
	public static short LP_TimeLevel_Month = 24;
	public static short LP_TimeLevel_WeekDay = 25;
	/** 一个充电电量 */
	public static short LP_Battery_OneCharge = 74;
	/** 一个电池放电 */
	public static short LP_Battery_OneDischarge = 79;
	/** 色调值 */
	public static short LP_HueValue = 91;
	/** 饱和值 */
	public static short LP_SaturationValue = 92;
	/** 亮度值 */
	public static short LP_BrightnessValue = 93;
	/** 不透明值 */
	public static short LP_OpacityValue = 94;

	/**
	 * 地址码 (AP)
	 */

	/** 连接状态 */
	public static short AP_ConnectionStatus = 8;
	/**
	 * Address codes: three time formats at 141 to 143 and eight date formats at 151 to 158.
	 */
	public static short AP_TimeDisplay_Standard = 141;
	public static short AP_TimeDisplay_StandardAMPM = 142;
	public static short AP_TimeDisplay_24hour = 143;
	public static short AP_DateDisplay_01 = 151;
	public static short AP_DateDisplay_02 = 152;
	public static short AP_DateDisplay_03 = 153;
	public static short AP_DateDisplay_04 = 154;
	public static short AP_DateDisplay_05 = 155;
	public static short AP_DateDisplay_06 = 156;
	public static short AP_DateDisplay_07 = 157;
	public static short AP_DateDisplay_08 = 158;
	/** 一次电池充电 */
	public static short AP_Battery_OneCharge = 234;
	/** 一次电池放电 */
	public static short AP_Battery_OneDischarge = 242;
	/**
	 * These reuse 91 to 93, the values of LP_HueValue to LP_BrightnessValue, and stay distinct
	 * because one builds an address Key and the other a level Key.
	 */
	public static short AP_BrightnessLevelColor = 91;
	public static short AP_OpacityLevelColor = 92;
	public static short AP_FinalColor = 93;

	/**
	 * Keyboard Addresses
	 */

	/** 文字输入 */
	public static short kTextEntry = 201;
	/** 键盘空格 */
	public static short kSpace = 202;
	/** 键盘回车 */
	public static short kEnter = 203;
	/** 键盘上箭头 */
	public static short kUpArrow = 204;
	/** 键盘向下的箭头 */
	public static short kDownArrow = 205;
	/** 键盘向左的箭头 */
	public static short kLeftArrow = 206;
	/** 键盘向右的箭头 */
	public static short kRightArrow = 207;
	/** 键盘退格 */
	public static short kBackSpace = 208;
	/** 键盘删除 */
	public static short kDelete = 209;
	/** 键盘清除 */
	public static short kClear = 210;
	/** 键盘中止 */
	public static short kAbort = 211;
	/** 键盘退出 */
	public static short kExit = 212;
	/** 键盘下一个 */
	public static short kNext = 213;
	/** 键盘先前 */
	public static short kPrevious = 214;
	/** 键盘首页 */
	public static short kHome = 215;
	/** 键盘结束 */
	public static short kEnd = 216;
	/** 键盘Tab */
	public static short kTab = 217;
	/** 键盘转义 */
	public static short kEscape = 218;
	/** 键盘插入 */
	public static short kInsert = 219;
	/** 键盘bank1锁定选择 */
	public static short kBank1LockSelect = 220;
	/** 键盘bank2锁定选择 */
	public static short kBank2LockSelect = 221;
	/** 键盘bank3锁定选择 */
	public static short kBank3LockSelect = 222;
	/** 键盘bank4锁定选择 */
	public static short kBank4LockSelect = 223;
	/** 键盘bank5锁定选择 */
	public static short kBank5LockSelect = 224;
	/** 键盘bank1瞬间选择 */
	public static short kBank1MomentarySelect = 225;
	/** 键盘bank2瞬间选择 */
	public static short kBank2MomentarySelect = 226;
	/** 键盘bank3瞬间选择 */
	public static short kBank3MomentarySelect = 227;
	/** 键盘bank4瞬间选择 */
	public static short kBank4MomentarySelect = 228;
	/** 键盘bank5瞬间选择 */
	public static short kBank5MomentarySelect = 229;
	/** 键盘向上翻页 */
	public static short kPageUp = 230;
	/** 键盘向下翻页 */
	public static short kPageDown = 231;
	/** 键盘功能 */
	public static short kFunction = 232;
	/** 键盘ALT */
	public static short kAlt = 238;
	/** 键盘控制 */
	public static short kCtrl = 237;
	/** 键盘单行文本区域 */
	public static short kTextAreaSingleLine = 4;
	/** 键盘多行文本区域 */
	public static short kTextAreaMultiLine = 5;
	/** 键盘提示单行文本区域 */
	public static short kTextAreaPromptSingleLine = 6;
	/** 键盘提示多行文本区域 */
	public static short kTextAreaPromptMultiLine = 7;

}
