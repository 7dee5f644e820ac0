// Stand-in for Google Play services sign-in (not served here): argument checks.
package com.google.android.gms.common.internal;

/**
 * Each check throws on null, empty or false input.
 */
public final class Preconditions {
    public static <T> T checkNotNull(T o) {
        if (o == null) throw new NullPointerException("null reference");
        return o;
    }

    public static String checkNotEmpty(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("empty string");
        return s;
    }

    public static void checkArgument(boolean ok, Object message) {
        if (!ok) throw new IllegalArgumentException(String.valueOf(message));
    }
}
