/*
 * Turns a color text into an ARGB int and takes the first hit. It looks in the project palette,
 * then in each palette listed in the project, then in the default palette. Text starting with '#'
 * is decoded directly instead of looked up.
 */
package com.weltero.tpcontrol.utils;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.palette.Palette;
import com.weltero.tpcontrol.xml.prj.Palettes;

import java.util.List;

public class ColorHelper {

  private static List<Palettes> palettes;
  public static Palette defaultPalette;
  public static Palette projectPalette;

  public static Integer getColor(String color) {
    palettes = AppContext.getInstance().getTp4Data().getProject().getPaletteList();
    Integer c = getColorByName(projectPalette, color);

    if (c == null && palettes != null) {
      for (Palettes pl : palettes) {
        if (pl.getPalette() != null) {
          c = getColorByName(pl.getPalette(), color);

          if (c != null) {
            break;
          }
        }
      }
    }

    if (c == null) {
      c = getColorByName(defaultPalette, color);
    }

    if (c == null) {
      // Fall back to the first color of the project palette
      c = decode(projectPalette.getColorByIndex("0"));
    }

    return c;
  }

  private static int decode(String color) {
    // Accepts #RRGGBBAA, or #RRGGBB with alpha FF added: "#FF000080" becomes 0x80FF0000 and
    // "#FF0000" becomes 0xFFFF0000. Other lengths are passed on unchanged.
    if (color.length() == 9) {
      color = color.substring(1);
    } else if (color.length() == 7) {
      color = color.substring(1) + "FF";
    }

    return getColorCode(color);
  }

  // Converts RRGGBBAA to an AARRGGBB int
  private static int getColorCode(String color) {

    // Parsed as a long because AA values of 80 and up exceed int's positive range; the cast then
    // keeps the bit pattern.
    return (int) Long.parseLong(color.substring(6) + color.substring(0, 6), 16);
  }

  private static Integer getColorByName(Palette palette, String color) {
    Integer c = null;

    if (color.indexOf("#") == 0) {
      c = decode(color);
    } else {
      // An index lookup wins over a color name with the same text.
      String cl = palette.getColorByIndex(color);

      if (cl == null) {
        cl = palette.getColorByName(color);
      }

      if (cl != null) {
        c = decode(cl);
      }
    }

    return c;
  }

}
