// Stand-in for the platform class org.cyberix.commons.utils.StringUtils.
package org.cyberix.commons.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or for a value whose text is empty or only blanks. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }
}
