/*
 * Bundles one palette record of a project, a list of which Project holds: the Palette colors plus
 * the file, name and numeric ID describing them.
 */
package com.weltero.tpcontrol.xml.prj;

import com.weltero.tpcontrol.xml.palette.Palette;

import java.io.Serializable;

public class Palettes implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Exposed only through setPaletteFile and getPaletteFile.
     */
    private String file;
    private String name;
    private Palette palette;
    /**
     * Stays 0 until setPaletteID is called.
     */
    private int paletteID = 0;

    public Palettes() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Palette getPalette() {
        return palette;
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
    }

    public int getPaletteID() {
        return paletteID;
    }

    public void setPaletteID(int paletteID) {
        this.paletteID = paletteID;
    }

    @Override
    public String toString() {
        // Omits the Palette object, so its colors do not appear in the text.
        return "Palette [file=" + file + ", name=" + name + ", paletteID=" + paletteID + "]";
    }

    public void setPaletteFile(String file) {
        this.file = file;
    }

    public String getPaletteFile() {
        return file;
    }
}
