// Stand-in for Google Play services sign-in (not served here): debug logger (obfuscated name).
package c3;

import android.util.Log;

public class a_2 {
    public void a(String message, Object... args) {
        Log.d("SignIn", args.length == 0 ? message : String.format(message, args));
    }
}
