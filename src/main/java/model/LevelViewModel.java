package model;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Map;

import core.ProgressStore;
import db.LevelData;

// The levels screen: tasks per level, solved counts and the current level.
public class LevelViewModel extends ViewModel {

    // Rows 1 to 6: solved and total tasks; loading rows show progress instead of counts
    public static class LevelState {
        public final boolean[] loading;
        public final int[] totals, counts;
        public final int current;
        public String summary;

        public LevelState(int[] done, int[] totals, char current) {
            this.totals = totals;
            this.counts = new int[totals.length];
            this.current = LevelData.levelIndex(current);
            loading = new boolean[totals.length];
            update(done);
        }

        // Solved counts never exceed the totals; the summary sums them up
        public void update(int[] done) {
            int solved = 0, all = 0;
            for (int i = 1; i < totals.length; i++) {
                counts[i] = Math.min(i < done.length ? done[i] : 0, totals[i]);
                solved += counts[i];
                all += totals[i];
            }
            summary = solved + " / " + all;
        }
    }

    public List<Object> levels;
    public ProgressStore store;
    public int[] levelAmounts, doneAmounts;
    public LevelData[][] tasks;
    public char currentLevel;
    public LevelState state;
    public final MutableLiveData<LevelState> stateData = new MutableLiveData<>();
    public final MutableLiveData<Map<Integer, Integer>> commandData = new MutableLiveData<>();
}
