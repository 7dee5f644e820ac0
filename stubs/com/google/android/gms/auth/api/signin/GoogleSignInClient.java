// Stand-in for Google Play services sign-in (not served here): the sign-in client.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    public GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    /** 4 = the plain sign-in intent. */
    public int implementationMode() {
        return 4;
    }

    public GoogleSignInOptions getApiOptions() {
        return options;
    }

    public Task<Void> signOut() {
        // Succeeds at once and clears nothing, unlike Play services, which signs the cached
        // account out.
        return Tasks.forResult(null);
    }
}
