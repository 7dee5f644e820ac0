/*
 * Starts a Firebase sign-in with a credential made from the Google account's ID token, then posts
 * a step to the UI thread that reads the task's outcome, since views and the game model are
 * touched there. Success stores view mode 2 under "view_mode_", loads the game in that mode and
 * refreshes the board and menu; otherwise the screen returns to its signed-out state with an error
 * message.
 */
package core;

import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.GoogleAuthProvider;

import info.norlevik.norlevik.ActivityMain;
import info.norlevik.norlevik.R;

// Signs in to Firebase with the Google account, then loads the user's game on the main screen.
public class AuthThread extends Thread {
    private final ActivityMain activity;
    private final GoogleSignInAccount account;

    public AuthThread(ActivityMain activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void run() {
        Task<AuthResult> task = activity.firebaseAuth.signInWithCredential(
                GoogleAuthProvider.getCredential(account.getIdToken(), null));
        activity.runOnUiThread(() -> {
            if (task.isSuccessful()) {
                activity.firebaseUser = activity.firebaseAuth.getCurrentUser();
                activity.preferences.edit().putInt("view_mode_", 2).apply();
                activity.loadGame(2);
                activity.gameViewModel.notifyState(2400); // the board takes this user's settings
                activity.setAuthUiState(activity.gameViewModel.viewMode);
                activity.updateMenuForAuth(true);
            } else {
                activity.progressBar.setVisibility(View.INVISIBLE);
                activity.showMessage(0, activity.getString(R.string.main_auth_error), task.getException().getMessage());
                activity.updateMenuForAuth(false);
                // Clearing the model's user together with auth state 0 keeps the screen matching a
                // user who is not signed in.
                activity.gameViewModel.setUser(null);
                activity.setAuthUiState(0);
            }
        });
    }
}
