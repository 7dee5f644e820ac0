// Stand-in for Google Play services sign-in (not served here): the sign-in client (obfuscated name).
package v2;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class a_2 {
    private final Activity activity;
    private final GoogleSignInOptions options;

    public a_2(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    /** Implementation mode: 4 = the plain sign-in intent. */
    public int a() {
        return 4;
    }

    public GoogleSignInOptions getApiOptions() {
        return options;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
