package com.weltero.tpcontrol.xml.prj;

import android.view.View;

import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.view.AbstractElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A dynamic image of the project: where it is fetched from and how often. The elements that show
 * it register themselves and are redrawn when a new image has arrived.
 */
public class Resource implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String protocol;
	private String user;
	private String password;
	private String host;
	private String path;
	private String file;
	private int refresh;

	/**
	 * Views are not kept in the project dump, and a view that is gone is not kept alive here.
	 */
	private transient Set<AbstractElement> elements;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getRefresh() {
		return refresh;
	}

	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}

	/**
	 * The URL the image is fetched from, built the same way as for the live model's resources;
	 * null without a host.
	 */
	public String getHttpUrl() {
		com.weltero.tpcontrol.tp4.model.info.Resource resource = new com.weltero.tpcontrol.tp4.model.info.Resource();
		resource.name = name;
		resource.protocol = protocol;
		resource.user = user;
		resource.password = password;
		resource.host = host;
		resource.path = path;
		resource.file = file;
		resource.refresh = refresh;
		return ModelsHelper.getHttpUrl(resource);
	}

	public synchronized void addResourceElement(AbstractElement element) {
		if (elements == null) {
			elements = Collections.newSetFromMap(new WeakHashMap<AbstractElement, Boolean>());
		}
		elements.add(element);
	}

	/**
	 * Redraws every element showing this image; may be called from any thread.
	 */
	public void refreshResourceElement() {
		ArrayList<AbstractElement> copy;
		synchronized (this) {
			if (elements == null) {
				return;
			}
			copy = new ArrayList<AbstractElement>(elements);
		}
		for (AbstractElement element : copy) {
			if (element instanceof View) {
				((View) element).postInvalidate();
			}
		}
	}
}
