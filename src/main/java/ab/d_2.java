package ab;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// The Google sign-out finished (own code under an obfuscated name).
public final class d_2 implements OnCompleteListener<Void> {
    @Override
    public void onComplete(Task<Void> task) {
        Log.d("PuzzleApp", "google sign-out: " + task.isSuccessful());
    }
}
