package com.weltero.tpcontrol.event;

/**
 * 事件监听器
 * 
 */
public interface EventListener {

	/** 空 */
	int EMPTY = 0;
	/** 默认 */
	int DEFAULT = 1 << 0;
	/** 级别 */
	int LEVEL = 1 << 1;
	/** 开关 */
	int CHANNEL = 1 << 2;
	/** feedback 变化 */
	int FEEDBACK = 1 << 3;
	/** 动画相关 */
	int ANIMATION = 1 << 4;
	/** 文字相关 */
	int TEXT = 1 << 5;
	/** 矩形相关 */
	int RECTANGLE = 1 << 6;

	/** 是否相对 */
	int PARAM_RELATIVE = 1 << 16;

	/**
	 * 事件处理。event表示事件对象；flags为事件标志
	 */
	void onEvent(Event event, int flags);
}
