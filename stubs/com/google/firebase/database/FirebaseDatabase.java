// Stand-in for the Firebase Realtime Database (not served here): the database, an in-memory JSON tree loaded from the file in the system property db.file.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseDatabase {
    private static FirebaseDatabase current;
    private final String file;
    /** The tree (null: empty) or why the file could not be loaded. */
    Object root;
    String error;

    private FirebaseDatabase(String file) {
        this.file = file;
        try (Scanner in = new Scanner(new File(file), "UTF-8")) {
            root = tree(new JSONObject(in.useDelimiter("\\A").next()));
        } catch (Exception e) {
            error = "Cannot read " + file + ": " + e;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        String file = System.getProperty("db.file", "stubs/sample-db.json");
        if (current == null || !current.file.equals(file)) current = new FirebaseDatabase(file);
        return current;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path(new ArrayList<String>(), path));
    }

    static List<String> path(List<String> p, String path) {
        for (String s : path.split("/")) if (!s.isEmpty()) p.add(s);
        return p;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Key order: whole-number keys by value first, then the others as text. */
    private static int order(String x, String y) {
        String n = "0|-?[1-9][0-9]{0,17}";
        boolean a = x.matches(n), b = y.matches(n);
        return a && b ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : a != b ? (a ? -1 : 1) : x.compareTo(y);
    }

    /** A copy of v as the tree keeps it. */
    static Object tree(Object v) {
        Map<String, Object> m = new TreeMap<>(FirebaseDatabase::order);
        if (v instanceof JSONObject) {
            for (Iterator<String> k = ((JSONObject) v).keys(); k.hasNext();) {
                String s = k.next();
                m.put(s, tree(((JSONObject) v).opt(s)));
            }
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) m.put("" + i, tree(((JSONArray) v).opt(i)));
        } else if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put("" + e.getKey(), tree(e.getValue()));
        } else if (v instanceof Number) {
            long l = ((Number) v).longValue();
            double d = ((Number) v).doubleValue();
            return l == d ? (Object) l : (Object) d;
        } else if (v == null || v == JSONObject.NULL || v instanceof String || v instanceof Boolean) {
            return v == JSONObject.NULL ? null : v;
        } else {
            throw new IllegalArgumentException("Cannot store a " + v.getClass().getName());
        }
        m.values().removeIf(Objects::isNull);
        return m.isEmpty() ? null : m;
    }

    /** Sets (null: removes) the value at p; gives the new node. */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> p, int i, Object v) {
        if (i == p.size()) return v;
        if (!(node instanceof Map)) {
            if (v == null) return node;
            node = new TreeMap<String, Object>(FirebaseDatabase::order);
        }
        Map<String, Object> m = (Map<String, Object>) node;
        Object child = set(m.get(p.get(i)), p, i + 1, v);
        if (child == null) m.remove(p.get(i));
        else m.put(p.get(i), child);
        return m.isEmpty() ? null : m;
    }
}
