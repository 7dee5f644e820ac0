/*
 * Turns the user's entry into one onProgressLoaded call on the store's listener, which must be a
 * GameViewModel or the cast fails. Each missing field gets a default: rating 1000, level '1',
 * award times -1. The final flag is 0 for an existing entry and 1 for an absent one; a cancelled
 * read sends 4 with the error text and empty data.
 */
package core;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import game.GameViewModel;

/**
 * The user's entry "_users_/{uid}": rating "r", level "l", solved counts per level "c", solved
 * task ids "s", award times "a5"/"a6". A user with no entry starts at level 1 with rating 1000.
 */
public class ProgressLoader implements ValueEventListener {
    private final ProgressStore store;

    public ProgressLoader(ProgressStore store) {
        this.store = store;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        int[] done = ProgressListener.counts(snapshot.child("c"));
        List<Long> solved = new ArrayList<>();
        // Solved ids are the keys of "s", each parsed as a long, and a key that is not a number
        // throws.
        for (DataSnapshot s : snapshot.child("s").getChildren()) solved.add(Long.parseLong(s.getKey()));
        Object level = snapshot.child("l").getValue();
        ((GameViewModel) store.listener).onProgressLoaded(number(snapshot.child("r"), 1000).doubleValue(),
                level == null ? '1' : level.toString().charAt(0), done, solved,
                number(snapshot.child("a5"), -1).longValue(), number(snapshot.child("a6"), -1).longValue(),
                snapshot.exists() ? 0 : 1, "");
    }

    /**
     * An absent value, or one that is not a Number, gives the fallback.
     */
    private static Number number(DataSnapshot s, long otherwise) {
        return s.getValue() instanceof Number ? (Number) s.getValue() : otherwise;
    }

    @Override
    public void onCancelled(DatabaseError error) {
        ((GameViewModel) store.listener).onProgressLoaded(0.0, '0', null, null, -1L, -1L, 4, error.getMessage());
    }
}
