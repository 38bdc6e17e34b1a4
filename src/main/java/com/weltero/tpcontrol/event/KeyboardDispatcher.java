/*
 * Handles port-0 keyboard buttons. Bank buttons change a bank selection held in this single
 * instance, and all other keys are forwarded to the page that owns the button. Bank changes are
 * shown by building channel and level events and pushing them straight to
 * EventDispatcher.pushEvent on the caller's thread, bypassing the event queue. A momentary choice
 * takes precedence over a locked one and is dropped by the next non-bank key.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.AbstractElement;
import com.weltero.tpcontrol.view.PageLayout;

/** 键盘事件分发 */
public class KeyboardDispatcher implements Port0Manager {

	/**
	 * Params key under which forwardToPage passes the button's current text.
	 */
	public static final String kTextParameter = "text";

	private static volatile KeyboardDispatcher INSTANCE = null;
	/** tp4记录text的通道码*/
	private static final short[] kTextAreas = { kTextAreaSingleLine, kTextAreaMultiLine, kTextAreaPromptSingleLine,
			kTextAreaPromptMultiLine };
	/** bank锁定选择的通道码 */
	private static final short[] kBankLockSelects = { kBank1LockSelect, kBank2LockSelect, kBank3LockSelect,
			kBank4LockSelect, kBank5LockSelect };
	/** bank瞬间选择的通道码 */
	private static final short[] kBankMomentarySelects = { kBank1MomentarySelect, kBank2MomentarySelect,
			kBank3MomentarySelect,  kBank4MomentarySelect, kBank5MomentarySelect };

	/** 设置当前bank的级别码 */
	public static final Short levelCodeTextEntry = 31;

	// 0表示未选择
	private int bankLockSelectedIndex = 0;
	/**
	 * 0 means no bank; 1 to 5 name the selected bank.
	 */
	private int bankMomentarySelectedIndex = 0;

	/** 对应code为201~238 */
	public static boolean isKeyboardEvent(AbstractElement ele) {
		Short port = ele.getXMLModel().getChannelPort();
		Short code = ele.getXMLModel().getChannelCode();

		// Codes kTextEntry to kAlt inclusive, 201 to 238, which also covers the bank codes 220 to
		// 229.
		return port != null && port.shortValue() == PORT_0 && code != null && code.shortValue() >= kTextEntry
				&& code.shortValue() <= kAlt;
	}

	/** code 220~229 */
	public static boolean isBankManipulator(AbstractElement ele) {
		Short port = ele.getXMLModel().getChannelPort();
		Short code = ele.getXMLModel().getChannelCode();
		return port != null && port.shortValue() == PORT_0 && code != null && code.shortValue() >= kBank1LockSelect
				&& code.shortValue() <= kBank5MomentarySelect;
	}

	/** 代码是在指定code范围内 */
	public static boolean isTextAreaAddressCode(Short addressCode) {
		// Null counts as no text area; otherwise the code must equal one of the four kTextAreas
		// codes, 4 to 7.
		if (addressCode != null) {
			final short code = addressCode.shortValue();
			for (short addr : kTextAreas) {
				if (addr == code) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/*
	 * Utility Functions
	 * ----------------------------------------------------------------------------
	 * -----------------------------------
	 */

	private void pushEvent(Event event) {
		// 取得对应事件的映射
		Key key = new Key(event.getAddressPort(), event.getAddressCode(), event.getChannelPort(),
				event.getChannelCode(), event.getLevelPort(), event.getLevelCode());
		// 使用对应事件 ，向事件分发器推送事件
		EventDispatcher.getInstance().pushEvent(key, event);
	}

	private void bankLockSelect(int bank) {
		bankMomentarySelectedIndex = 0;
		// Pressing the locked bank again unlocks it, and every lock press clears the momentary
		// choice; lock 3 followed by lock 3 leaves index 0 and ends in setBank(1).
		bankLockSelectedIndex = bankLockSelectedIndex == bank ? 0 : bank;
		bankSelection();
	}

	private void bankMomentarySelect(int bank) {
		// Same toggle, but the lock index is kept, so releasing the momentary choice brings the
		// locked bank back.
		bankMomentarySelectedIndex = bankMomentarySelectedIndex == bank ? 0 : bank;
		bankSelection();
	}

	/** 如果有瞬间按下事件，放掉瞬间选定 */
	private void dropMomentaryIfNeeds() {
		if (bankMomentarySelectedIndex != 0) {
			bankMomentarySelectedIndex = 0;
			bankSelection();
		}
	}

	private void bankSelection() {
		// Momentary wins over lock; each branch first dims the other group, then lights the chosen
		// button, then sends the level.
		if (bankMomentarySelectedIndex != 0) {// 瞬间选择
			// 第一步，锁按键都变灭
			bankControlsLowlight(kBankLockSelects);
			// 第二步，瞬间选择按键点亮
			bankControlsHighlight(kBankMomentarySelects, bankMomentarySelectedIndex, 2);
			// 第三步，操作bank
			setBank(bankMomentarySelectedIndex);
		} else if (bankLockSelectedIndex != 0) {// 锁定选择
			// 第一步，瞬间选择按键都变灭
			bankControlsLowlight(kBankMomentarySelects);
			// 第二步，锁选择按键点亮
			bankControlsHighlight(kBankLockSelects, bankLockSelectedIndex, 2);
			// 第三步，操作bank
			setBank(bankLockSelectedIndex);
		} else {// 无选择
			// 第一步，锁选择按键都变灭
			bankControlsLowlight(kBankLockSelects);
			// 第二步，瞬间选择按键都变灭
			bankControlsLowlight(kBankMomentarySelects);
			// 第三步，操作bank
			setBank(1);
		}
	}

	/** 设置第几个bank */
	private void setBank(int bank) {
		// Bank n becomes level (n - 1) * 2 on port 0 under levelCodeTextEntry, so bank 1 gives 0
		// and bank 5 gives 8.
		Event event1 = new Event();
		event1.setLevelPort(PORT_0);
		event1.setLevelCode(levelCodeTextEntry);
		// level值为(bank-1)*2
		event1.getParams().put("level", (bank - 1) * 2);

		event1.setCommand(Command.LEVEL_VALUE);

		pushEvent(event1);
	}


	private void bankControlsHighlight(short[] channels, int active, int highlightStatus) {
		for (int i = 0; i < channels.length; i++) {
			Event event = new Event();
			event.setChannelPort(PORT_0);
			event.setChannelCode(channels[i]);
			event.setCommand(Command.CHANNEL_ON);
			// The button at 1-based position active gets highlightStatus and each other one state
			// 1; with active 2 and status 2 on the momentary list, kBank2MomentarySelect gets 2
			// and the other four get 1.
			event.getParams().put("state", active == i + 1 ? highlightStatus : 1);

			pushEvent(event);
		}
	}

	private void bankControlsLowlight(short[] channels) {
		// With status 1 as the highlight, every button gets state 1 whatever active is.
		bankControlsHighlight(channels, 1, 1);
	}

	private void forwardToPage(AbstractComponent ele) {
		// Only buttons whose parent is a PageLayout are forwarded; others are ignored.
		if (ele.getParent() instanceof PageLayout) {
			Event event2 = new Event();
			event2.setPageIndex(ele.getButton().getParent());
			event2.setAddressPort(PORT_0);
			// The button's channel code becomes the address code of the forwarded event.
			event2.setAddressCode(ele.getXMLModel().getChannelCode());
			event2.getParams().put(kTextParameter, ele.getCurrentState().getText());
			((PageLayout) ele.getParent()).handleKeyboardEvent(event2);
		}
	}

	/** 处理键盘事件 */
	public void handleKeyboardEvent(AbstractComponent ele) {
		Short code = ele.getXMLModel().getChannelCode();
		// The switch unboxes the Short, so the element must have a channel code; interface fields
		// are constants, which lets them serve as case labels.
		switch (code) {
		case kBank1LockSelect:
			bankLockSelect(1);
			break;
		case kBank2LockSelect:
			bankLockSelect(2);
			break;
		case kBank3LockSelect:
			bankLockSelect(3);
			break;
		case kBank4LockSelect:
			bankLockSelect(4);
			break;
		case kBank5LockSelect:
			bankLockSelect(5);
			break;
		case kBank1MomentarySelect:
			bankMomentarySelect(1);
			break;
		case kBank2MomentarySelect:
			bankMomentarySelect(2);
			break;
		case kBank3MomentarySelect:
			bankMomentarySelect(3);
			break;
		case kBank4MomentarySelect:
			bankMomentarySelect(4);
			break;
		case kBank5MomentarySelect:
			bankMomentarySelect(5);
			break;
		default:
			// Any other key goes to the page first and then ends a momentary bank choice.
			forwardToPage(ele);

			dropMomentaryIfNeeds();
			break;
		}
	}

	/** 返回该单例 */
	public static KeyboardDispatcher getInstance() {
		if (INSTANCE == null) {
			synchronized (KeyboardDispatcher.class) {
				if (INSTANCE == null) {
					INSTANCE = new KeyboardDispatcher();
				}
			}
		}
		return INSTANCE;
	}

}
