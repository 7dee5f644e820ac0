// Stand-in for the Firebase Realtime Database (not served here): a reference to a path.
package com.google.firebase.database;

import android.text.TextUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(db, FirebaseDatabase.path(new ArrayList<>(path), child));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String error;
        DataSnapshot s;
        synchronized (db) {
            error = db.error;
            DataSnapshot at = new DataSnapshot(null, db.root).child(TextUtils.join("/", path));
            s = new DataSnapshot(at.getKey(), FirebaseDatabase.tree(at.getValue()));
        }
        FirebaseDatabase.post(() -> {
            if (error != null) listener.onCancelled(new DatabaseError(error));
            else listener.onDataChange(s);
        });
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        String error;
        synchronized (db) {
            error = db.error;
            for (Map.Entry<String, Object> e : update.entrySet()) {
                if (error == null) db.root = FirebaseDatabase.set(db.root, FirebaseDatabase.path(new ArrayList<>(path), e.getKey()), 0, FirebaseDatabase.tree(e.getValue()));
            }
        }
        // This Task is already complete on return, and it fails if the file failed to load; in
        // Firebase it completes once the server has applied the write.
        return error == null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new Exception(error));
    }
}
