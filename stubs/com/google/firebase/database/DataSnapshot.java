// Stand-in for the Firebase Realtime Database (not served here): the value at a path, as read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    /** value: null, String, Long, Double, Boolean or a sorted Map of such. */
    public DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public DataSnapshot child(String path) {
        DataSnapshot s = this;
        for (String k : path.split("/")) {
            if (!k.isEmpty()) s = new DataSnapshot(k, s.value instanceof Map ? ((Map<?, ?>) s.value).get(k) : null);
        }
        return s;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        if (value instanceof Map) for (Object k : ((Map<?, ?>) value).keySet()) list.add(child((String) k));
        return list;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
