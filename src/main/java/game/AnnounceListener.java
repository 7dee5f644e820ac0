/*
 * Copies the announcement's key, msg and link into the view model. It then sends code 3100 when
 * this user has no seen flag for that key in preferences.
 */
package game;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import core.ProgressStore;

// The database's "announce" entry (key, msg, link): its button shows until this user has seen it.
public class AnnounceListener implements ValueEventListener {
    private final GameViewModel vm;

    public AnnounceListener(GameViewModel vm) {
        this.vm = vm;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        vm.announceKey = text(snapshot, "key");
        vm.announceMessage = text(snapshot, "msg");
        vm.announceLink = text(snapshot, "link");
        ProgressStore store = vm.store;
        // An empty key or a null store sends nothing. Example: key "a1" with user "u7" reads the
        // flag "a1_u7"; when it is missing it counts as false, so 3100 is sent.
        if (!vm.announceKey.isEmpty() && store != null
                && !store.preferences.getBoolean(vm.announceKey + "_" + store.userId, false))
            vm.notifyState(3100);
    }

    /**
     * A missing child has a null value, read as "", so a missing key disables the announcement.
     */
    private static String text(DataSnapshot snapshot, String name) {
        Object value = snapshot.child(name).getValue();
        return value == null ? "" : value.toString();
    }

    @Override
    public void onCancelled(DatabaseError error) {
    }
}
