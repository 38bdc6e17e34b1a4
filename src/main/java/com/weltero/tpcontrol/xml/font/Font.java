package com.weltero.tpcontrol.xml.font;

import java.io.Serializable;

/**
 * A font entry of the font file: its number, the font file and face, and the size it is drawn at.
 */
public class Font implements Serializable {

	private static final long serialVersionUID = 1L;

	private int number;
	private String file;
	private int fileSize;
	private int faceIndex;
	private String name;
	private String subfamilyName;
	private String fullName;
	private int size;
	private int usageCount;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setFaceIndex(int faceIndex) {
		this.faceIndex = faceIndex;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubfamilyName() {
		return subfamilyName;
	}

	public void setSubfamilyName(String subfamilyName) {
		this.subfamilyName = subfamilyName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setUsageCount(int usageCount) {
		this.usageCount = usageCount;
	}

	@Override
	public String toString() {
		return "Font [number=" + number + ", file=" + file + ", fileSize=" + fileSize + ", faceIndex=" + faceIndex
				+ ", name=" + name + ", subfamilyName=" + subfamilyName + ", fullName=" + fullName + ", size="
				+ size + ", usageCount=" + usageCount + "]";
	}
}
