/*
 * The thread only registers a one-shot read of all "tasks". The callback caches each level's
 * tasks, records the totals and saves a count text, then publishes the state.
 */
package model;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Arrays;

import db.LevelData;

// Fetches the tasks of all levels ("tasks/<level>"): totals, the "level_amount" text and the caches.
public class LevelLoader extends Thread {
    private final LevelViewModel vm;

    public LevelLoader(LevelViewModel vm) {
        this.vm = vm;
    }

    @Override
    public void run() {
        vm.store.database.getReference("tasks").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Index 0 has no level, so "0" leads. Example: levels holding 5 and 3 tasks and
                // four empty ones give "0 5 3 0 0 0 0".
                StringBuilder amounts = new StringBuilder("0");
                for (int i = 1; i < 7; i++) {
                    char level = LevelData.codes[i].charAt(0);
                    vm.tasks[i] = vm.store.saveLevelTasks(level, snapshot.child(LevelData.codes[i]));
                    vm.state.totals[i] = vm.tasks[i].length;
                    amounts.append(' ').append(vm.tasks[i].length);
                }
                vm.store.preferences.edit().putString("level_amount", amounts.toString()).apply();
                // levelAmounts refers to the same array as state.totals, so later changes to one
                // show in the other.
                vm.levelAmounts = vm.state.totals;
                show();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On a cancelled read the totals stay as they were, and the state is still
                // published.
                show();
            }
        });
    }

    /**
     * Clears every loading flag and recomputes the solved counts, each capped at its total.
     * postValue can be called from any thread, and it is skipped while the store is closing.
     */
    private void show() {
        Arrays.fill(vm.state.loading, false);
        vm.state.update(vm.store.getDoneAmounts());
        if (!vm.store.closing) vm.stateData.postValue(vm.state);
    }
}
