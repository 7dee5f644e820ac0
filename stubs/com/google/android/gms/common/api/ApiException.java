// Stand-in for Google Play services sign-in (not served here): the API exception.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(Status status) {
        super(status.code + ": " + status.message);
    }
}
