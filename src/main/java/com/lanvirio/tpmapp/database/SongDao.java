/*
 * Room queries over the songs table, filtering by the album folder string, by the favourite flag
 * or by song name.
 */
package com.lanvirio.tpmapp.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.lanvirio.tpmapp.model.Song;

import java.util.List;

/**
 * Lists come in the order the songs were stored.
 */
@Dao
public interface SongDao {
    @Insert
    void insertSong(Song song);

    @Query("SELECT * FROM songs WHERE album = :album ORDER BY id")
    List<Song> getSongsByAlbum(String album);

    @Query("DELETE FROM songs WHERE album = :album")
    void deleteAlbum(String album);

    @Query("SELECT COUNT(*) FROM songs WHERE album = :album")
    int getCountByAlbum(String album);

    @Query("SELECT COUNT(*) FROM songs WHERE favourite = :favourite")
    int getFavSongCount(boolean favourite);

    @Query("SELECT * FROM songs WHERE favourite = :favourite ORDER BY id")
    List<Song> getFavSongs(boolean favourite);

    /**
     * When a name repeats across folders, the row with the lowest id, the earliest stored,
     * decides.
     */
    @Query("SELECT favourite FROM songs WHERE name = :name ORDER BY id LIMIT 1")
    boolean getFavValue(String name);

    /**
     * Matches by name alone, so every folder holding that name gets the new flag.
     */
    @Query("UPDATE songs SET favourite = :favourite WHERE name = :name")
    void setFavValue(String name, boolean favourite);
}
