// Stand-in for Google Play services sign-in (not served here): status to exception (obfuscated name).
package l3;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.b_2;

public final class a_2 {
    public static b_2 m(Status status) {
        return new b_2(status);
    }
}
