// Stand-in for Google Play services sign-in (not served here): sign-in options.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import com.google.android.gms.common.api.Scope;
import java.util.*;

public class GoogleSignInOptions {
    /** Scopes email, openid, games_lite, games; m = the default options. */
    public static final Scope n = new Scope("email"), o = new Scope("openid"),
            p = new Scope("https://www.googleapis.com/auth/games_lite"), q = new Scope("https://www.googleapis.com/auth/games");
    public static final GoogleSignInOptions m = new GoogleSignInOptions(3, new ArrayList<>(Arrays.asList(o)),
            null, false, false, false, null, null, new HashMap<Integer, Object>(), null);

    public final ArrayList<Scope> c;
    public final Account d;
    public final boolean f, g;
    public final String h, i, k;
    public final ArrayList<Object> j;

    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idToken, boolean serverAuthCode,
            boolean forceRefresh, String clientId, String hostedDomain, HashMap<Integer, Object> extensions, String logSessionId) {
        c = scopes;
        d = account;
        f = serverAuthCode;
        g = forceRefresh;
        h = clientId;
        i = hostedDomain;
        j = new ArrayList<>(extensions.values());
        k = logSessionId;
    }

    /** Extensions list to map. */
    public static HashMap<Integer, Object> i(List<?> extensions) {
        HashMap<Integer, Object> map = new HashMap<>();
        for (Object e : extensions) map.put(map.size(), e);
        return map;
    }
}
