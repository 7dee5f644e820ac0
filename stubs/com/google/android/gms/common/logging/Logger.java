// Stand-in for Google Play services sign-in (not served here): debug logger.
package com.google.android.gms.common.logging;

import android.util.Log;

public class Logger {
    public void d(String message, Object... args) {
        Log.d("SignIn", args.length == 0 ? message : String.format(message, args));
    }
}
