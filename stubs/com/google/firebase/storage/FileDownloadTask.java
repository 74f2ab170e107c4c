package com.google.firebase.storage;

/**
 * Part of the Storage replacement (see FirebaseStorage): StorageReference.getFile completes
 * with a TaskSnapshot, of which the app reads nothing.
 */
public class FileDownloadTask {
    public static class TaskSnapshot {
    }
}
