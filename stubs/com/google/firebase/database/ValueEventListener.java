package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * Part of the Realtime Database replacement (see FirebaseDatabase).
 */
public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
