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

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        int[] done = new int[7];
        for (DataSnapshot c : snapshot.getChildren())
            if (c.getValue() instanceof Number)
                done[LevelData.levelIndex(c.getKey().charAt(0))] = ((Number) c.getValue()).intValue();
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
