package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Realtime Database replacement (see FirebaseDatabase): a path in the tree.
 */
public class Query {
    final FirebaseDatabase database;
    final String[] path;

    Query(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    /** Delivers the node as it is then, later and on the main thread, as the real client does. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Object node = database.root;
            for (int i = 0; i < path.length && node != null; i++) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(path[i]) : null;
            }
            listener.onDataChange(new DataSnapshot(path.length == 0 ? null : path[path.length - 1], copyOf(node)));
        });
    }

    private static Object copyOf(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }
}
