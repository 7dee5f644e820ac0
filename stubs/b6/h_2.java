// Stand-in for the Firebase Realtime Database (not served here): a reference to a path (obfuscated name).
package b6;

import android.text.TextUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import java.util.*;

public class h_2 {
    public interface CompletionListener {
        void onComplete(DatabaseError error, h_2 ref);
    }

    private final j_2 db;
    private final List<String> path;

    h_2(j_2 db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    /** Child. */
    public h_2 e(String child) {
        return new h_2(db, j_2.path(new ArrayList<>(path), child));
    }

    /** Reads once. */
    public void b(ValueEventListener listener) {
        String error;
        DataSnapshot s;
        synchronized (db) {
            error = db.error;
            DataSnapshot at = new DataSnapshot(null, db.root).child(TextUtils.join("/", path));
            s = new DataSnapshot(at.getKey(), j_2.tree(at.getValue()));
        }
        j_2.post(() -> {
            if (error != null) listener.onCancelled(new DatabaseError(error));
            else listener.onDataChange(s);
        });
    }

    /** Update children. */
    public Task<Void> h(Map<String, Object> update, CompletionListener listener) {
        String error;
        synchronized (db) {
            error = db.error;
            for (Map.Entry<String, Object> e : update.entrySet()) {
                if (error == null) db.root = j_2.set(db.root, j_2.path(new ArrayList<>(path), e.getKey()), 0, j_2.tree(e.getValue()));
            }
        }
        if (listener != null) j_2.post(() -> listener.onComplete(error == null ? null : new DatabaseError(error), this));
        return error == null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new Exception(error));
    }
}
