package core;

import com.google.android.gms.tasks.OnSuccessListener;

// The device info reached the database: its hash is kept so it is sent again only when it changes.
public class DebugInfoSaved implements OnSuccessListener<Void> {
    private final ProgressStore store;
    private final int hash;

    public DebugInfoSaved(ProgressStore store, int hash) {
        this.store = store;
        this.hash = hash;
    }

    @Override
    public void onSuccess(Void result) {
        store.preferences.edit().putInt("debug", hash).apply();
    }
}
