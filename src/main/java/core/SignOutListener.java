/*
 * Logs only whether the Google sign-out task succeeded, under the "PuzzleApp" tag.
 */
package core;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// The Google sign-out finished.
public final class SignOutListener implements OnCompleteListener<Void> {
    @Override
    public void onComplete(Task<Void> task) {
        Log.d("PuzzleApp", "google sign-out: " + task.isSuccessful());
    }
}
