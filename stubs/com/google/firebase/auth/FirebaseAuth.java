// Stand-in for Firebase Auth (not served here): the sign-in state of the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser user;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public void signOut() {
        user = null;
    }

    /** The id token is {"sub": uid, "name": displayName}. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        user = null;
        String token = credential.idToken, why = "The id token has no \"sub\"";
        if (token == null || token.isEmpty()) return Tasks.forException(new Exception("There is no id token"));
        // Firebase checks the token on its server and completes later, while here any JSON with a
        // non-empty sub signs in at once.
        try {
            JSONObject o = new JSONObject(token);
            if (!o.isNull("sub") && !o.optString("sub").isEmpty()) {
                user = new FirebaseUser(o.optString("sub"), o.isNull("name") ? null : o.optString("name"));
                return Tasks.forResult(new AuthResult(user));
            }
        } catch (Exception e) {
            why = "The id token is not JSON: " + e.getMessage();
        }
        return Tasks.forException(new Exception(why));
    }
}
