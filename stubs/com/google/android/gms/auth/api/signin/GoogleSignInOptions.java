// Stand-in for Google Play services sign-in (not served here): sign-in options.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import com.google.android.gms.common.api.Scope;
import java.util.*;

public class GoogleSignInOptions {
    public static final Scope SCOPE_EMAIL = new Scope("email"), SCOPE_OPEN_ID = new Scope("openid"),
            SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite"),
            SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(3, new ArrayList<>(Arrays.asList(SCOPE_OPEN_ID)),
            null, false, false, false, null, null, new HashMap<Integer, Object>(), null);

    public final ArrayList<Scope> scopes;
    public final Account account;
    public final boolean serverAuthCodeRequested, forceCodeForRefreshToken;
    public final String serverClientId, hostedDomain, logSessionId;
    public final ArrayList<Object> extensions;

    /**
     * version and idToken are dropped, so no ID-token request is kept, unlike the real options,
     * which report it through isIdTokenRequested.
     */
    public GoogleSignInOptions(int version, ArrayList<Scope> scopes, Account account, boolean idToken, boolean serverAuthCode,
            boolean forceRefresh, String clientId, String hostedDomain, HashMap<Integer, Object> extensions, String logSessionId) {
        this.scopes = scopes;
        this.account = account;
        serverAuthCodeRequested = serverAuthCode;
        forceCodeForRefreshToken = forceRefresh;
        serverClientId = clientId;
        this.hostedDomain = hostedDomain;
        this.extensions = new ArrayList<>(extensions.values());
        this.logSessionId = logSessionId;
    }

    public static HashMap<Integer, Object> extensionMap(List<?> extensions) {
        HashMap<Integer, Object> map = new HashMap<>();
        for (Object e : extensions) map.put(map.size(), e);
        return map;
    }
}
