package com.weltero.tpcontrol.xml.map;

import java.io.Serializable;
import java.util.Objects;

import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * One entry of the project map: the page and button an address, channel, level, string or command
 * port/code belongs to. Two elements are equal when all their fields are equal, nulls included, so
 * a fresh element with no fields set matches any other such element.
 */
public class MapElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		ADDRESS, CHANNEL, LEVEL
	}

	private Integer pageId;
	private String pageName;
	private Integer buttonId;
	private Short port;
	private Short code;
	private Short auxCode;
	private Type type;

	public MapElement() {
	}

	public Integer getPageId() {
		return pageId;
	}

	public void setPageId(Integer pageId) {
		this.pageId = pageId;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	public Integer getButtonId() {
		return buttonId;
	}

	public void setButtonId(Integer buttonId) {
		this.buttonId = buttonId;
	}

	public Short getPort() {
		return port;
	}

	public void setPort(Short port) {
		this.port = port;
	}

	public Short getCode() {
		return code;
	}

	public void setCode(Short code) {
		this.code = code;
	}

	public Short getAuxCode() {
		return auxCode;
	}

	public void setAuxCode(Short auxCode) {
		this.auxCode = auxCode;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(pageId, pageName, buttonId, port, code, auxCode, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MapElement other = (MapElement) obj;
		return Objects.equals(pageId, other.pageId) && Objects.equals(pageName, other.pageName)
				&& Objects.equals(buttonId, other.buttonId) && Objects.equals(port, other.port)
				&& Objects.equals(code, other.code) && Objects.equals(auxCode, other.auxCode) && type == other.type;
	}

	/**
	 * Key of an element by page id and button id. A page is keyed as (its parent, its id), and a
	 * page's parent is 0.
	 */
	public static class EKey implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Integer pageId;
		private final Integer buttonId;

		public EKey(MapElement me) {
			this(me.getPageId(), me.getButtonId());
		}

		public EKey(XMLElement element) {
			this(element.getParent(), element.getId());
		}

		public EKey(Integer pageId, Integer buttonId) {
			this.pageId = pageId;
			this.buttonId = buttonId;
		}

		@Override
		public int hashCode() {
			return Objects.hash(pageId, buttonId);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			EKey other = (EKey) obj;
			return Objects.equals(pageId, other.pageId) && Objects.equals(buttonId, other.buttonId);
		}
	}

	/**
	 * Key of an element by port and code.
	 */
	public static class PKey implements Serializable {

		private static final long serialVersionUID = 1L;

		private final Short port;
		private Short code;

		public PKey(MapElement me) {
			this.port = me.getPort();
			this.code = me.getCode();
		}

		public Short getCode() {
			return code;
		}

		public void setCode(Short code) {
			this.code = code;
		}

		@Override
		public int hashCode() {
			return Objects.hash(port, code);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass())
				return false;
			PKey other = (PKey) obj;
			return Objects.equals(port, other.port) && Objects.equals(code, other.code);
		}
	}
}
