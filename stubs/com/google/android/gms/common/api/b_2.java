// Stand-in for Google Play services sign-in (not served here): the API exception (obfuscated name).
package com.google.android.gms.common.api;

public class b_2 extends Exception {
    public b_2(Status status) {
        super(status.code + ": " + status.message);
    }
}
