/*
 * Off the main thread, writes the stored level to "l" in the user's database entry when online
 * with a flag value of 1, then unlocks the store and the screen on the UI thread and finishes with
 * RESULT_OK.
 */
package core;

import android.app.Activity;

import java.util.Collections;

import info.norlevik.norlevik.ActivityLevels;

// Sends the level the user picked to the database, then closes the levels screen with RESULT_OK.
public class LevelSyncThread extends Thread {
    private final ActivityLevels activity;

    public LevelSyncThread(ActivityLevels activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        ProgressStore store = activity.viewModel.store;
        if (store.online && store.flag != null && store.flag.value == 1)
            store.database.getReference("_users_").child(store.userId)
                    .updateChildren(Collections.singletonMap("l", String.valueOf(store.readLevel())));
        activity.runOnUiThread(() -> {
            // Both locks are cleared whether or not a write was made.
            store.locked = false;
            activity.locked = false;
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        });
    }
}
