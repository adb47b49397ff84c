/*
 * Two static string helpers with no shared state: one checks that every given value has content,
 * and the other joins values with a separator.
 */
package se.galdavel.epas.utils;

public final class StringUtils {
    private StringUtils() {}

    /**
     * True when none of the values is null or empty.
     */
    public static boolean isNoneEmpty(CharSequence... values) {
        // A null array counts as failing, but an empty array passes the loop and gives true.
        if (values == null) {
            return false;
        }
        for (CharSequence value : values) {
            if (value == null || value.length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * String.join writes a null element as "null" and throws NullPointerException when the
     * separator or the iterable is null.
     */
    public static String join(Iterable<? extends CharSequence> values, String separator) {
        return String.join(separator, values);
    }
}
