/*
 * Room entity for one row of the songs table: a name, a URL, a type, the album folder it belongs
 * to and a favourite flag. Room builds rows through the empty constructor and the setters. The
 * five-argument constructor is marked @Ignore so Room does not use it; it fills every field but
 * the id.
 */
package com.lanvirio.tpmapp.model;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * A stored song. The id is generated, since the same name can stand in two folders, such as
 * "Hindi" and "Convention/Hindi".
 */
@Entity(tableName = "songs")
public class Song {
    @PrimaryKey(autoGenerate = true)
    public int id;
    private String name;
    private String url;
    private String type;
    private String album;
    private boolean favourite;

    public Song() {
    }

    @Ignore
    public Song(String name, String url, String type, String album, boolean favourite) {
        this.name = name;
        this.url = url;
        this.type = type;
        this.album = album;
        this.favourite = favourite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }
}
