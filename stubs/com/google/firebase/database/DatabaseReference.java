package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * Part of the Realtime Database replacement (see FirebaseDatabase): a path that can be written.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path);
    }

    /** A "/" in the path descends, so child("Convention/Hindi") is child("Convention").child("Hindi"). */
    public DatabaseReference child(String pathString) {
        String[] parts = pathString.split("/");
        String[] childPath = Arrays.copyOf(path, path.length + parts.length);
        System.arraycopy(parts, 0, childPath, path.length, parts.length);
        return new DatabaseReference(database, childPath);
    }

    /** Sets the value at this path, making the nodes on the way and replacing what stood there. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        TreeMap<String, Object> node = database.root;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = node.get(path[i]);
            if (!(next instanceof TreeMap)) {
                next = new TreeMap<String, Object>();
                node.put(path[i], next);
            }
            node = (TreeMap<String, Object>) next;
        }
        node.put(path[path.length - 1], value);
        return Tasks.forResult(null);
    }
}
