package core;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import db.LevelData;
import model.LevelViewModel;

// The user's solved counts per level ("_users_/{uid}/c"): stored, and shown on the levels screen.
public class ProgressListener implements ValueEventListener {
    private final ProgressStore store;

    public ProgressListener(ProgressStore store) {
        this.store = store;
    }

    // Solved counts by level index from the "c" entry
    static int[] counts(DataSnapshot c) {
        int[] done = new int[7];
        for (DataSnapshot level : c.getChildren())
            if (level.getValue() instanceof Number)
                done[LevelData.levelIndex(level.getKey().charAt(0))] = ((Number) level.getValue()).intValue();
        return done;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        int[] done = counts(snapshot);
        store.writeDone(done);
        LevelViewModel vm = store.viewModel;
        if (vm == null || store.closing) return;
        vm.doneAmounts = done;
        vm.state.update(done);
        vm.stateData.postValue(vm.state);
    }

    // Unreachable: the count stays as stored
    @Override
    public void onCancelled(DatabaseError error) {
        store.loadOffline();
    }
}
