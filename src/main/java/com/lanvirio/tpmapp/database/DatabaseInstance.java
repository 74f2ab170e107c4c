package com.lanvirio.tpmapp.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.lanvirio.tpmapp.model.Song;

/**
 * The local song store, one instance per process. The activities query it on the main thread.
 */
@Database(entities = {Song.class}, version = 1, exportSchema = false)
public abstract class DatabaseInstance extends RoomDatabase {
    private static DatabaseInstance instance;

    public static synchronized DatabaseInstance getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), DatabaseInstance.class, "songs_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract SongDao getDao();
}
