package com.google.firebase.database;

import java.util.TreeMap;

/**
 * Replacement for Firebase Realtime Database, a server that can't be had here: one in-memory
 * tree per process, whose nodes are TreeMaps keyed by child name and whose leaves are values.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final TreeMap<String, Object> root = new TreeMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
