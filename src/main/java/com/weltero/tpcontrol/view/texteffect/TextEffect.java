package com.weltero.tpcontrol.view.texteffect;

import java.io.Serializable;

/**
 * A text effect of the draw file: its name and number, the offset of the text inside the effect
 * map, the map's size and its alpha values, one per pixel, row by row.
 */
public class TextEffect implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private int number;
	private int startX;
	private int startY;
	private int width;
	private int height;
	private int[] pixelMap;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = Integer.parseInt(number.trim());
	}

	public int getStartX() {
		return startX;
	}

	public void setStartX(String startX) {
		this.startX = Integer.parseInt(startX.trim());
	}

	public int getStartY() {
		return startY;
	}

	public void setStartY(String startY) {
		this.startY = Integer.parseInt(startY.trim());
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = Integer.parseInt(width.trim());
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = Integer.parseInt(height.trim());
	}

	public int[] getPixelMap() {
		return pixelMap;
	}

	/**
	 * The map text holds two hex digits per value, for example "00FF80" gives [0, 255, 128].
	 */
	public void setPixelMap(String pixelMap) {
		String text = pixelMap.trim();
		this.pixelMap = new int[text.length() / 2];
		for (int i = 0; i < this.pixelMap.length; i++) {
			this.pixelMap[i] = Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
	}
}
