/*
 * Parses numeric pieces of command text. getRange turns lists such as "1&3.5" into a set of
 * shorts. The two justification parsers split a justification code and optional x and y offsets
 * into a JustificationValues. parsePotentialInt reads signed decimal or hex numbers for both
 * parsers. Callers pass in the set to fill or get a fresh result object, so nothing is kept
 * between calls.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.model.enums.Justification;
import com.weltero.tpcontrol.utils.Logger;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class CommandHelper {
    private final static Pattern RANGE_PATTERN =
            Pattern.compile("([0-9]+[\\.][0-9]+)|([0-9]+)");
    private final static Pattern NODIGIT_PATTERN =
            Pattern.compile( "[^0-9]");
    private final static Pattern SEPARATOR_PATTERN =
            Pattern.compile( "[ ,]");
    private final static Pattern INTEGER_PATTERN =
            Pattern.compile( "([+-]?[a-fA-F0-9]+)");
    private final static Pattern INTEGER_Y_PATTERN =
            Pattern.compile( "^\\s*([+-]?[a-fA-F0-9]+)");
    private final static Pattern INTEGER_Y_IN_X_PATTERN =
            Pattern.compile( "^(\\s+|,\\s*)([+-]?[a-fA-F0-9]+)");
    /**
     * Reads a leading decimal justification, a run of separators, an optional x, more separators
     * and an optional y. Separators exclude digits, hex letters and signs, so "0,10,-5" yields 0,
     * 10 and -5. Text with fewer than two separator runs after the digits does not match.
     */
    private final static Pattern JUSTIFICATION_PATTERN =
            Pattern.compile("(\\d+)[^0-9a-fA-F+\\-]+([+-]?\\s*[a-fA-F0-9]+)?[^0-9a-fA-F+\\-]+([+-]?\\s*[a-fA-F0-9]+)?");

    /**
     * Clears the set, splits on & and adds each single value or inclusive dotted range: "1&3.5"
     * yields {1, 3, 4, 5}, and "5.3" is swapped to 3..5. Short.decode reads 0x or # as hex and a
     * leading 0 as octal. Pieces that fail to parse are logged and skipped.
     */
    public static void getRange(String rangeString, HashSet<Short> range) {
        range.clear();

        String[] ranges = rangeString.split("&");
        for (String value : ranges) {
            Matcher matcher = RANGE_PATTERN.matcher(value);

            while (matcher.find()) {
                if (matcher.group().contains(".")) {
                    // Splits the whole &-piece and needs exactly two parts, so "1.2.3" adds
                    // nothing.
                    String[] limits = value.split("\\.");
                    if (limits.length == 2) {
                        Short low = null;
                        Short high = null;

                        try {
                            low = Short.decode(limits[0]);
                            high = Short.decode(limits[1]);
                        } catch (NumberFormatException ex) {
                            Logger.w(ex);
                        }

                        if (low != null && high != null) {
                            if (high < low) {
                                Short temp = low;
                                low = high;
                                high = temp;
                            }
                            // The counter is an int because a short would wrap after 32767, and a
                            // range ending there would never stop.
                            for (int code = low; code <= high; code++) {
                                range.add((short) code);
                            }
                        }
                    }
                } else {
                    try {
                        // Decodes the whole piece, so this succeeds only when the piece is a lone
                        // number. Repeated matches just re-add the same value, which the set
                        // absorbs.
                        range.add(Short.decode(value));
                    } catch (NumberFormatException ex) {
                        Logger.w(ex);
                    }
                }
            }
        }
    }

    public static JustificationValues parseJustificationString(
            @NotNull String value) {
        JustificationValues result = new JustificationValues();

        // A single non-numeric character whose code point is 0 to 9 becomes that digit, so U+0003
        // turns into "3". The decode is only a test: reaching the catch means the character is not
        // a number.
        if (value.length() == 1) {
            Integer valueInt = null;

            try {
                Integer.decode(value);
            } catch (NumberFormatException e) {
                try {
                    valueInt = Integer.valueOf(value.codePointAt(0));
                } catch (NumberFormatException e1) {}

                if (valueInt != null && valueInt >= 0 && valueInt <= 9) {
                    value = valueInt.toString();
                }
            }
        }

        Matcher matcher = JUSTIFICATION_PATTERN.matcher(value);

        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                String justificationValue = matcher.group(1);

                try {
                    result.justification = TextUtils
                            .isEmpty(justificationValue) ? Justification.ABSOLUTE
                            : Justification
                                    .parse(Integer
                                            .decode(justificationValue)
                                            .intValue());
                } catch (NumberFormatException e) {
                    Logger.d(e.toString());
                }
            }

            // Offsets are read only for ABSOLUTE; for any other justification x and y stay 0.
            if (result.justification == Justification.ABSOLUTE) {
                if (matcher.groupCount() > 1) {
                    result.x = parsePotentialInt(matcher.group(2), result.x);
                }

                if (matcher.groupCount() > 2) {
                    result.y = parsePotentialInt(matcher.group(3), result.y);
                }
            }
        } else {
            try {
                result.justification = TextUtils
                        .isEmpty(value) ? Justification.ABSOLUTE
                        : Justification.parse(Integer.decode(value).intValue());
            } catch (NumberFormatException e) {
                Logger.d(e.toString());
            }
        }

        return result;
    }

    /**
     * Splits at the first non-digit. "0,10,20" gives justification "0", then x 10 and y 20 from
     * the rest, split at the first space or comma. With no non-digit, the whole string is the
     * justification, iXY stays 0, and for ABSOLUTE it is also parsed as x.
     */
    public static JustificationValues parseJustificationStringForBMF(
            String value) {
        JustificationValues result = new JustificationValues();
        Matcher matcher = NODIGIT_PATTERN.matcher(value);

        String justificationValue = value;
        int iXY = 0;
        if (matcher.find()) {
            iXY = matcher.end();
            if (iXY > 0) {
                justificationValue = value.substring(0, iXY - 1).trim();
            }
        }

        try {
            result.justification = TextUtils.isEmpty(justificationValue) ?
                    Justification.ABSOLUTE :
                    Justification.parse(
                            Integer.decode(justificationValue).intValue());
        } catch (NumberFormatException e) {
            Logger.d(e.toString());
        }

        if(result.justification == Justification.ABSOLUTE) {
            if(iXY < value.length()) {
                value = value.substring(iXY).trim();

                String sY = null;
                String sX = value;
                matcher = SEPARATOR_PATTERN.matcher(value);
                if(matcher.find()) {
                    iXY = matcher.end();
                    sX = value.substring(0, iXY - 1).trim();
                    sY = value.substring(iXY).trim();
                }

                matcher = INTEGER_PATTERN.matcher(sX);
                if(matcher.find()) {
                    result.x = parsePotentialInt(matcher.group(1), result.x);

                    if(sY == null) {
                        // Reached only when the rest has no space or comma, so y is found here
                        // only after other whitespace, such as a tab.
                        matcher = INTEGER_Y_IN_X_PATTERN.matcher(sX.substring(matcher.end()));
                        if(matcher.find()) {
                            result.y = parsePotentialInt(matcher.group(2), result.y);
                        }
                    }
                }

                if(sY != null) {
                    matcher = INTEGER_Y_PATTERN.matcher(sY);
                    if(matcher.find()) {
                        result.y = parsePotentialInt(matcher.group(1), result.y);
                    }
                }

            }
        }
        return result;
    }

    /**
     * Strips an optional sign, then reads all-digit text as decimal and anything else as its
     * leading run of hex digits: "12" gives 12, "-1A" gives -26 and "1Fzz" gives 31. Overflow or
     * no leading hex digit keeps defaultValue, which is still multiplied by the sign.
     */
    private static int parsePotentialInt(String source, int defaultValue) {
        int result = defaultValue;
        int sign = 1;

        if (!TextUtils.isEmpty(source)) {
            source = source.trim();

            // pre-parse sign and convert hex value to dec
            if (source.startsWith("+")) {
                sign = 1;
                source = source.substring(1).trim();
            } else if (source.startsWith("-")) {
                sign = -1;
                source = source.substring(1).trim();
            }

            if (!TextUtils.isEmpty(source)) {
                try {
                    if (TextUtils.isDigitsOnly(source)) {
                        result = Integer.valueOf(source);
                    } else {
                        Pattern hexNumberPattern = Pattern.compile("([0-9a-fA-F]+)?.*");
                        Matcher hexMatcher = hexNumberPattern.matcher(source);
                        if (hexMatcher.find() && hexMatcher.groupCount() == 1 && !TextUtils.isEmpty(hexMatcher.group(1))) {
                            result = Integer.valueOf(hexMatcher.group(1), 16);
                        }
                    }
                } catch (NumberFormatException e) {
                    Logger.w(e.toString());
                }
            }
        }

        return result * sign;
    }

    /**
     * The field values x = 0, y = 0 and ABSOLUTE are the fallbacks the parsers pass to
     * parsePotentialInt.
     */
    public static class JustificationValues {
        public Justification justification = Justification.ABSOLUTE;
        public int x;
        public int y;
    }
}
