package com.google.firebase.storage;

import java.io.File;

/**
 * Replacement for Firebase Storage, a server that can't be had here: each object is a file in
 * the bucket folder that the system property tpmapp.storage.dir names (default "storage").
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(new File(System.getProperty("tpmapp.storage.dir", "storage")));
    }
}
