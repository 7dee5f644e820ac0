// Stand-in for Google Play services sign-in (not served here): sign-in intent helper (obfuscated name).
package w2;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public final class l_2 {
    public static final c3.a_2 a = new c3.a_2();

    public static Intent a(Context context, GoogleSignInOptions options) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.getPackageName());
    }
}
