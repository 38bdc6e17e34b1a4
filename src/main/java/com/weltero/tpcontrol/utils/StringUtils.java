package com.weltero.tpcontrol.utils;

public class StringUtils {

  /**
   * Checks for null or empty
   *
   * @return true if src is null or has no characters
   */
  public static boolean isEmpty(String src) {
    // Whitespace-only strings count as not empty.
    if (src == null || src.length() <= 0) {
      return true;
    }

    return false;
  }
}
