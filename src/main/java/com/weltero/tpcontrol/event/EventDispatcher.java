/*
 * Routes control-system events to the page elements mapped to them. Callers enqueue events with
 * dispatchEvent. One background thread, started by the constructor, takes each event, expands its
 * address, channel or level code range into one Key per code, and hands each Key and event to
 * pushEvent. pushEvent finds the Key in the map that create fills from the TP4 data. It sends the
 * event either to a registered TPControlListener or to the command's handler, with the page or
 * button as target. clear empties the maps and pauses dispatch until create runs again, and
 * destroy ends the thread and drops the singleton.
 */
package com.weltero.tpcontrol.event;

import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.TPControlListener;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.xml.TP4DataHelper;
import com.weltero.tpcontrol.xml.map.MapElement;
import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.XMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 事件分发器，单例
 * 
 */
public class EventDispatcher implements Runnable {
	/**
	 * TAG
	 */
	private static final String TAG = EventDispatcher.class.getSimpleName();

	/**
	 * 单例
	 */
	private static volatile EventDispatcher instance = null;

	/**
	 * 事件队列
	 */
	private BlockingQueue<Event> eventQueue = new LinkedBlockingQueue<Event>();

	/** 是否分发事件 */
	private boolean enable = true;

	/** 直到app退出标识，才不分发消息 */
	private boolean notDestroy = true;

	/** 映射元素 */
	private Map<Key, List<MapElement>> mapElements = new ConcurrentHashMap<Key, List<MapElement>>();

	/** 此map中记录了MapElement与对应的EventListener */
	private Map<MapElement, EventListener> listeners = Collections
			.synchronizedMap(new HashMap<MapElement, EventListener>());

	/** 处理事件的线程 */
	private Thread thread = new Thread(this, "EventDispatcher");

	/** 启动分发线程 */
	protected EventDispatcher() {
		Log.i(TAG, "start thread of EventDispatcher");
		// Field initializers run before this body, so thread already wraps this instance;
		// dispatching starts as soon as the first getInstance call builds the dispatcher.
		thread.start();
	}

	/**
	 * 分发事件
	 * 
	 * @param event
	 *            事件
	 */
	public synchronized void dispatchEvent(Event event) {
		try {
			// Created without a capacity, the queue holds up to Integer.MAX_VALUE events, so put
			// only waits when interrupted; that exception is logged and the event is lost.
			eventQueue.put(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Any exception leaves both loops and ends the thread for good, including the
		// InterruptedException that take throws after destroy interrupts it.
		try {
			while (notDestroy) {
				// Both flags are read only between events. take() blocks while the queue is empty,
				// so clear() takes effect only after the next event is taken; destroy() interrupts the wait.
				while (enable) {
					// 从事件队列中取事件
					Event event = eventQueue.take();
					// 地址事件
					if (event.getAddressPort() != null && event.getAddressCodeRange() != null) {
						// 新建一个映射，为端口和代码
						Key key = new Key();
						// One Key is reused for every code and only its address code changes; this
						// works because pushEvent only reads the map with it, and the same event
						// object goes out for every code.
						key.setAddressPort(event.getAddressPort());
						// 多模式，如果存在多个代码，则产生每个代码的映射
						while (event.getAddressCodeRange().hasNext()) {
							key.setAddressCode(event.getAddressCodeRange().next());
							// 向指定的key的所有对应界面分发事件
							pushEvent(key, event);
						}
					} else if (event.getChannelPort() != null) { // 如果事件指定了通道端口，则产生通道映射
						Key key = new Key();
						key.setChannelPort(event.getChannelPort());
						// A channel event without a code range matches nothing and is dropped.
						if (event.getChannelCodeRange() != null) {
							// 如果有多个通道代码范围，则产生同一通道不同代码的映射
							while (event.getChannelCodeRange().hasNext()) {
								// 新建每个映射的事件
								Event e = event.clone();
								// Each code gets its own clone carrying that channel code, so
								// handlers see which code matched; the shared Key only serves the
								// lookup.
								Short code = event.getChannelCodeRange().next();
								e.setChannelCode(code);
								key.setChannelCode(code);
								// 推送事件
								pushEvent(key, e);
							}
						}
					} else if (event.getLevelPort() != null) {
						Key key = new Key();
						key.setLevelPort(event.getLevelPort());
						// As in the channel branch, no level code range means nothing is pushed,
						// and each code gets its own clone.
						if (event.getLevelCodeRange() != null) {
							// 如果有多个级别代码范围，则产生同一级别不同代码的映射
							while (event.getLevelCodeRange().hasNext()) {
								Event e = event.clone();
								Short code = event.getLevelCodeRange().next();
								e.setLevelCode(code);
								key.setLevelCode(code);
								pushEvent(key, e);
							}
						}
					} else {
						// An event with none of the three ports uses the empty Key, which matches
						// only the global entry that create registers under new Key().
						Key key = new Key();
						pushEvent(key, event);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 用指定映射的方式 */
	public void pushEvent(Key key, Event event) {
		try {
			// All six Key fields must be equal for a match, so the Key built here must carry the
			// same kind of port and code as the one given to addMapElement.
			List<MapElement> mapElements = this.mapElements.get(key);
			if (mapElements != null) {
				// 查询对应此映射的映射元素
				for (MapElement mapElement : mapElements) {
					// listener is null when setListener was never called for this element; the
					// handler below still runs and receives null.
					EventListener listener = listeners.get(mapElement);
					// 找到对应的监听，调用监听的处理事件方法
					if (listener != null && listener instanceof TPControlListener) {
						// A TPControlListener takes the event directly with DEFAULT flags, and the
						// page lookup is skipped.
						listener.onEvent(event, EventListener.DEFAULT);
					} else {
						// 获取映射的页面
						Page page = TP4DataHelper.getPageByName(mapElement.getPageName());
						if (page != null) {
							// 默认使用页面本身
							XMLElement xmlElement = page;
							// 如果有按钮id，则使用对应按钮
							if (mapElement.getButtonId() != null && mapElement.getButtonId() != 0) {
								// A button id of null or 0 keeps the page itself as the target.
								xmlElement = page.getButtonById(mapElement.getButtonId());
							}
							// 对事件进行处理
							event.getCommand().getHandler().handleEvent(event, xmlElement, listener);
						}
					}
				}
			}
		} catch (Exception e) {
			// An error logs and skips the remaining elements of this key; the dispatch thread
			// carries on.
			e.printStackTrace();
		}
	}

	/**
	 * 设置监听
	 * 
	 * @param mapElement
	 *            映射元素
	 * @param listener
	 *            对应监听
	 */
	public void setListener(MapElement mapElement, EventListener listener) {
		// One listener per element: a second call with an equal element replaces the first.
		listeners.put(mapElement, listener);
	}

	/**
	 * 请求实例
	 */
	public static EventDispatcher getInstance() {
		// Double-checked locking on a volatile field, so only one dispatcher and thread exist
		// until destroy clears instance.
		if (instance == null) {
			synchronized (EventDispatcher.class) {
				if (instance == null) {
					instance = new EventDispatcher();
				}
			}
		}
		return instance;
	}

	/**
	 * 添加映射
	 */
	public void addMapElement(Key key, MapElement mapElement) {
		List<MapElement> mapElements = this.mapElements.get(key);
		if (mapElements == null) {
			// A CopyOnWriteArrayList lets pushEvent iterate a key's list on the dispatch thread
			// while another thread adds to it; adding the same element twice makes it receive each
			// event twice.
			mapElements = new CopyOnWriteArrayList<MapElement>();
			this.mapElements.put(key, mapElements);
		}
		mapElements.add(mapElement);
	}

	/**
	 * 根据TP4数据建立地址、通道与级别映射
	 */
	public void create() {
		Log.i(TAG, "public void create()");
		try {
			// Without TP4 data nothing is mapped and enable is left as it is, so after clear
			// dispatch stays paused; the empty-Key entry added next is what port-less events
			// reach.
			if (AppContext.getInstance().getTp4Data() != null) {
				// 一些全局事件
				instance.addMapElement(new Key(), new MapElement());
				try {
					Bar.bar(false);
					// The address and channel maps share one try block. A failure here skips the
					// rest of both and is logged, while the level map is still built.
					for (MapElement mapElement : AppContext.getInstance().getTp4Data().getMap().getAddressMap()
							.values()) {
						instance.addMapElement(
								Key.createAddressKey(mapElement.getPort(), mapElement.getCode()), mapElement);
					}

					for (MapElement mapElement : AppContext.getInstance().getTp4Data().getMap().getChannelMap()
							.values()) {
						instance.addMapElement(
								Key.createChannelKey(mapElement.getPort(), mapElement.getCode()), mapElement);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				for (MapElement mapElement : AppContext.getInstance().getTp4Data().getMap().getLevelMap().values()) {
					instance.addMapElement(Key.createLevelKey(mapElement.getPort(), mapElement.getCode()),
							mapElement);
				}
				// Turns dispatch back on after clear.
				enable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空映射信息
	 */
	public void clear() {
		Log.i(TAG, "public void clear()");
		try {
			enable = false;
			mapElements.clear();
			// Listeners are dropped too, so they must be set again with setListener after the next
			// create.
			listeners.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 析构
	 */
	public void destroy() {
		Log.i(TAG, "public void destroy()");
		clear();
		// The next getInstance() builds a new dispatcher and thread. This thread is interrupted
		// so that it leaves its loop even while waiting for an event.
		EventDispatcher.instance = null;
		notDestroy = false;
		thread.interrupt();
	}

	/** 暴露对应映射 */
	public List<MapElement> getMapElements(Key key) {
		// Returns the live list for the key, or null if nothing was mapped; changes to it affect
		// dispatch.
		return mapElements.get(key);
	}
}
