/*
 * Holds one border description as plain settable fields: a name, a base file string and fifteen
 * int values grouped as multi-color, fill, text, ideal, minimum and increment measures.
 * DrawHandler creates one for each border element and fills it through the setters as child text
 * arrives. When the border closes, DrawHandler stores it in Draw under its name. NULL_OBJECT is a
 * ready instance whose two strings are empty and whose numbers are all zero.
 */
package com.weltero.tpcontrol.xml.draw;

import java.io.Serializable;

public class BorderDescriber implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null Object
	 */
	public static BorderDescriber NULL_OBJECT = new BorderDescriber() {{
		setName("");
		setBaseFile("");
		setMultiColor(0);
		setFillLeft(0);
		setFillTop(0);
		setFillRight(0);
		setFillBottom(0);
		setTextLeft(0);
		setTextTop(0);
		setTextRight(0);
		setTextBottom(0);
		setIdealWidth(0);
		setIdealHeight(0);
		setMinWidth(0);
		setMinHeight(0);
		setIncWidth(0);
		setIncHeight(0);
	}};

	
	/**
	 * DrawHandler uses this as the key in Draw's border map, so two borders with the same name
	 * replace one another there.
	 */
	private String name;

	private String baseFile;

	/**
	 * DrawHandler fills multiColor through textRight from the matching child tags. It never
	 * touches the ideal, min and inc sizes, which stay 0 after parsing there.
	 */
	private int multiColor;
	private int fillTop;
	private int fillLeft;
	private int fillBottom;
	private int fillRight;
	private int textTop;
	private int textLeft;
	private int textBottom;
	private int textRight;
	private int idealWidth;
	private int idealHeight;
	private int minWidth;
	private int minHeight;
	private int incWidth;
	private int incHeight;


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBaseFile() {
		return baseFile;
	}

	public void setBaseFile(String baseFile) {
		this.baseFile = baseFile;
	}

	public int getMultiColor() {
		return multiColor;
	}

	public void setMultiColor(int multiColor) {
		this.multiColor = multiColor;
	}

	public int getFillTop() {
		return fillTop;
	}

	public void setFillTop(int fillTop) {
		this.fillTop = fillTop;
	}

	public int getFillLeft() {
		return fillLeft;
	}

	public void setFillLeft(int fillLeft) {
		this.fillLeft = fillLeft;
	}

	public int getFillBottom() {
		return fillBottom;
	}

	public void setFillBottom(int fillBottom) {
		this.fillBottom = fillBottom;
	}

	public int getFillRight() {
		return fillRight;
	}

	public void setFillRight(int fillRight) {
		this.fillRight = fillRight;
	}

	public int getTextTop() {
		return textTop;
	}

	public void setTextTop(int textTop) {
		this.textTop = textTop;
	}

	public int getTextLeft() {
		return textLeft;
	}

	public void setTextLeft(int textLeft) {
		this.textLeft = textLeft;
	}

	public int getTextBottom() {
		return textBottom;
	}

	public void setTextBottom(int textBottom) {
		this.textBottom = textBottom;
	}

	public int getTextRight() {
		return textRight;
	}

	public void setTextRight(int textRight) {
		this.textRight = textRight;
	}

	public int getIdealWidth() {
		return idealWidth;
	}

	public void setIdealWidth(int idealWidth) {
		this.idealWidth = idealWidth;
	}

	public int getIdealHeight() {
		return idealHeight;
	}

	public void setIdealHeight(int idealHeight) {
		this.idealHeight = idealHeight;
	}

	public int getMinHeight() {
		return minHeight;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public int getMinWidth() {
		return minWidth;
	}

	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getIncHeight() {
		return incHeight;
	}

	public void setIncHeight(int incHeight) {
		this.incHeight = incHeight;
	}

	public int getIncWidth() {
		return incWidth;
	}

	public void setIncWidth(int incWidth) {
		this.incWidth = incWidth;
	}

}
