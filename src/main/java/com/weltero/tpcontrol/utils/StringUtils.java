package com.weltero.tpcontrol.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.StringTokenizer;

public class StringUtils {

  /**
   * The one-byte charset of NetLinx strings.
   */
  public static final Charset LATIN1_CHARSET = Charset.forName("ISO-8859-1");

  /**
   * The charset that UnpackTp4Task decodes the entry names of a TP4 file with.
   */
  private static final String SYSTEM_CHARSET = "windows-1252";

  private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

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

  /**
   * Joins two strings, e.g. ("FF0000", "80") gives "FF000080".
   */
  public static String cancat(String first, String second) {
    return new StringBuilder(first.length() + second.length()).append(first).append(second).toString();
  }

  /**
   * Converts groups of four hex digits into characters: "00410042" gives "AB". A trailing group
   * shorter than four digits is dropped, and decoding stops at the first group that is not hex.
   * Returns null for null input or when nothing decodes.
   */
  public static String convertUnicode(String s) {
    String result = null;
    if (s != null) {
      StringBuilder stringBuilder = new StringBuilder();
      try {
        int i = 0;
        while (i + 4 <= s.length()) {
          stringBuilder.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
          i = i + 4;
        }
      } catch (NumberFormatException e) {
        // keep what was decoded so far
      }
      if (stringBuilder.length() != 0) {
        result = stringBuilder.toString();
      }
    }
    return result;
  }

  /**
   * Like convertUnicode, for names of the project file and of the files in the TP4: the decoded
   * name is given in the form the unpacked file has on disk (characters the windows-1252 entry
   * names cannot hold become '?'). Text that does not decode is returned unchanged.
   */
  public static String convertUnicodeSystem(String s) {
    String decoded = convertUnicode(s);
    if (decoded == null) {
      return s;
    }
    try {
      return new String(decoded.getBytes(SYSTEM_CHARSET), SYSTEM_CHARSET);
    } catch (UnsupportedEncodingException e) {
      Logger.w(e);
      return decoded;
    }
  }

  /**
   * Reverse of convertUnicode for text that needs it: if every character fits in one byte the
   * text is returned unchanged, else every character becomes four upper-case hex digits
   * ("AЖ" gives "00410416"). Null stays null.
   */
  public static String uniStrToHexStr(String s) {
    if (s == null) {
      return null;
    }
    boolean is16Bit = false;
    for (int i = 0; i < s.length(); i++) {
      if ((s.charAt(i) >> 8) != 0) {
        is16Bit = true;
        break;
      }
    }
    if (!is16Bit) {
      return s;
    }
    StringBuilder stringBuilder = new StringBuilder(s.length() * 4);
    for (int i = 0; i < s.length(); i++) {
      stringBuilder.append(String.format("%04X", (int) s.charAt(i)));
    }
    return stringBuilder.toString();
  }

  /**
   * True if the text holds a right-to-left letter (Hebrew, Arabic, ...). Null gives false.
   */
  public static boolean containsRtlChars(String s) {
    if (s != null) {
      for (int i = 0; i < s.length(); i++) {
        byte directionality = Character.getDirectionality(s.charAt(i));
        if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
            || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * "true"/"false" in any case, or an integer (non-zero is true). Null or other text gives
   * defValue.
   */
  public static boolean toBool(String s, boolean defValue) {
    if (s == null) {
      return defValue;
    }
    String value = s.trim();
    if (value.equalsIgnoreCase("true")) {
      return true;
    }
    if (value.equalsIgnoreCase("false")) {
      return false;
    }
    try {
      return Integer.parseInt(value) != 0;
    } catch (NumberFormatException e) {
      return defValue;
    }
  }

  /**
   * Decimal integer, surrounding blanks ignored. Null or other text gives defValue.
   */
  public static int toInt(String s, int defValue) {
    if (s == null) {
      return defValue;
    }
    try {
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return defValue;
    }
  }

  /**
   * Byte count for logs, e.g. 512 gives "512 B" and 1572864 gives "1.5 MB".
   */
  public static String getHumanReadableSize(long size) {
    if (size < 1024 && size > -1024) {
      return size + " " + SIZE_UNITS[0];
    }
    double value = size;
    int unit = 0;
    while ((value >= 1024 || value <= -1024) && unit < SIZE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.US, "%.1f %s", value, SIZE_UNITS[unit]);
  }

  /**
   * Bundle contents for logs: "Bundle{key=value, key2=value2}". Null gives "null".
   */
  public static String bundle2string(Bundle bundle) {
    if (bundle == null) {
      return "null";
    }
    StringBuilder stringBuilder = new StringBuilder("Bundle{");
    boolean first = true;
    for (String key : bundle.keySet()) {
      if (!first) {
        stringBuilder.append(", ");
      }
      first = false;
      stringBuilder.append(key).append('=').append(bundle.get(key));
    }
    return stringBuilder.append('}').toString();
  }

  /**
   * Lower-case hex MD5 of the text (platform charset bytes). "" if MD5 is not available.
   */
  public static String md5(String s) {
    return digest("MD5", s);
  }

  /**
   * Lower-case hex SHA-256 of the parts joined without separator, e.g. (devId, token, timestamp,
   * protocolVersion) for the "sg" request parameter, or (requestId) for the "Sg" answer header.
   * Null parts are left out.
   */
  public static String sha256ForRequests(String... parts) {
    StringBuilder stringBuilder = new StringBuilder();
    for (String part : parts) {
      if (part != null) {
        stringBuilder.append(part);
      }
    }
    return digest("SHA-256", stringBuilder.toString());
  }

  private static String digest(String algorithm, String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance(algorithm);
      digest.update(s.getBytes());
      byte[] messageDigest = digest.digest();
      StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
      for (byte b : messageDigest) {
        hexString.append(String.format("%02x", 0xFF & b));
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      Logger.w(e);
    }
    return "";
  }

  /**
   * Locale of a recognizer language tag such as "en-US" or "en_US". Null or empty gives null.
   */
  public static Locale constructLocale(String languageTag) {
    if (isEmpty(languageTag)) {
      return null;
    }
    return Locale.forLanguageTag(languageTag.replace('_', '-'));
  }

  /**
   * The name of the locale in its own language, e.g. "español (España)". Null gives null.
   */
  public static String getLocaleDisplayName(Locale locale) {
    return locale == null ? null : locale.getDisplayName(locale);
  }

  /**
   * Upper-cases the first letter of every blank-separated word: "español (España)" gives
   * "Español (España)". Null gives null.
   */
  public static String capitalizeFirstLettersTokenizer(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder stringBuilder = new StringBuilder(s.length());
    StringTokenizer tokenizer = new StringTokenizer(s, " \t\n", true);
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      stringBuilder.append(Character.toUpperCase(token.charAt(0))).append(token.substring(1));
    }
    return stringBuilder.toString();
  }
}
