// Stand-in for Google Play services sign-in (not served here): argument checks (obfuscated name).
package com.google.android.gms.common.internal;

public final class m_2 {
    /** Not null. */
    public static <T> T i(T o) {
        if (o == null) throw new NullPointerException("null reference");
        return o;
    }

    /** Not empty. */
    public static String e(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("empty string");
        return s;
    }

    /** Argument check. */
    public static void a(String message, boolean ok) {
        if (!ok) throw new IllegalArgumentException(message);
    }
}
