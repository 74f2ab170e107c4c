package com.google.firebase.database;

/**
 * Part of the Realtime Database replacement (see FirebaseDatabase). The in-memory tree never
 * cancels a read, so nothing makes one.
 */
public class DatabaseError {
}
