/*
 * Lenient number parsing that returns a default instead of throwing. Every int and Object overload
 * funnels into parseLong(String, long), so all of them share its trimming, comma removal and
 * decimal truncation.
 */
package com.valsalix.gpswidget.utility;

public final class StrUtil {

    public static int parseInt(String s) {
        return parseInt(s, 0);
    }

    public static long parseLong(String s) {
        return parseLong(s, 0L);
    }

    public static int parseInt(Object s) {
        return parseInt(s == null ? null : s.toString(), 0);
    }

    public static long parseLong(String s, long defaultValue) {
        if (s == null || s.equals("")) {
            return defaultValue;
        }
        try {
            s = s.trim();
            // Commas are stripped and anything from the first dot on is dropped, e.g. " 1,234.56 "
            // becomes "1234"; a leading dot as in ".5" is kept, so parsing fails and the default
            // is returned.
            s = s.replaceAll(",", "");
            int i = s.indexOf(".");
            if (i > 0) {
                s = s.substring(0, i);
            }
            return Long.parseLong(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int parseInt(Object s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        if (s instanceof String) {
            return parseInt((String) s, defaultValue);
        }
        return parseInt(s.toString(), defaultValue);
    }

    public static int parseInt(String s, int defaultValue) {
        // The cast keeps only the low 32 bits, so 4294967297 parses to 1 rather than failing.
        return (int) parseLong(s, defaultValue);
    }
}
