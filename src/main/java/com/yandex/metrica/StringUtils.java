/*
 * Null-tolerant string checks: isEmpty treats null and "" alike. isAnyEmpty is true when any
 * argument is empty, and false for a null array or no arguments.
 */
package com.yandex.metrica;

final class StringUtils {
    private static final String DEFAULT_SEPARATOR = System.getProperty("line.separator");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isAnyEmpty(String... strings) {
        if (null != strings) {
            for (String str : strings) {
                if (isEmpty(str)) return true;
            }
        }
        return false;
    }

    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public static String defaultIfNull(String value, String defaultValue) {
        return (null == value) ? defaultValue : value;
    }
}
