/*
 * Robolectric tests of ListActivity on one folder at a time: favourites, a folder resynced from
 * the server, a nested folder and the offline case. Each test starts from a reset, signed-in state
 * and uses the Room DAO directly to seed or inspect stored songs.
 */
package com.lanvirio.tpmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.lanvirio.tpmapp.database.DatabaseInstance;
import com.lanvirio.tpmapp.database.SongDao;
import com.lanvirio.tpmapp.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private SongDao dao;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn();
        dao = DatabaseInstance.getInstance(RuntimeEnvironment.getApplication()).getDao();
    }

    /**
     * Sets first_download_of_<folder> to false in the sharedData preferences, so ListActivity
     * treats the folder as already visited rather than as a first download.
     */
    private void visited(String folder) {
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedData", Context.MODE_PRIVATE)
                .edit().putBoolean("first_download_of_" + folder, false).apply();
    }

    @Test
    public void favouritesNewestFirstOrBanner() throws Exception {
        ListActivity empty = TestSupport.openList("Favourites");
        assertEquals(View.VISIBLE, empty.empty_playlist_banner.getVisibility());
        assertEquals("You have no favourite songs", empty.empty_text.getText().toString());

        // Favourites span folders: A from Hindi and C from Convention/Tamil are listed, B is not,
        // and the newest comes first.
        dao.insertSong(new Song("A", "u", "audio", "Hindi", true));
        dao.insertSong(new Song("B", "u", "audio", "Hindi", false));
        dao.insertSong(new Song("C", "u", "audio", "Convention/Tamil", true));
        ListActivity list = TestSupport.openList("Favourites");
        assertEquals(Arrays.asList("C", "A"), TestSupport.rows(list));
        assertEquals(View.GONE, list.empty_playlist_banner.getVisibility());
    }

    @Test
    public void laterVisitResyncsAndKeepsFavourites() throws Exception {
        // Stored A is a favourite with an old URL, and B exists only locally; the server now has A
        // and C.
        dao.insertSong(new Song("A", "old", "audio", "Hindi", true));
        dao.insertSong(new Song("B", "old", "audio", "Hindi", false));
        visited("Hindi");
        TestSupport.serverSong("Hindi", "A", "urlA");
        TestSupport.serverSong("Hindi", "C", "urlC");

        // After the resync the store must match the server, with B gone and C added. A takes the
        // server URL but keeps its favourite flag. Stored order follows the server, A then C,
        // while the rows show it reversed.
        ListActivity list = TestSupport.openList("Hindi");
        assertEquals(Arrays.asList("C", "A"), TestSupport.rows(list));
        List<Song> stored = dao.getSongsByAlbum("Hindi");
        assertEquals(2, stored.size());
        assertEquals("A", stored.get(0).getName());
        assertEquals("urlA", stored.get(0).getUrl());
        assertTrue(stored.get(0).isFavourite());
        assertEquals("C", stored.get(1).getName());
        assertFalse(stored.get(1).isFavourite());
    }

    @Test
    public void nestedFolderKeepsServerOrder() throws Exception {
        // This nested folder must show rows in server order, A then B, and its title is the last
        // path segment.
        TestSupport.serverSong("Convention/Tamil", "A", "urlA");
        TestSupport.serverSong("Convention/Tamil", "B", "urlB");
        ListActivity list = TestSupport.openList("Convention/Tamil");
        assertEquals("Tamil", list.playlist_name.getText().toString());
        assertEquals(Arrays.asList("A", "B"), TestSupport.rows(list));
        assertEquals(2, dao.getCountByAlbum("Convention/Tamil"));
    }

    @Test
    public void offlineShowsStoredSongsOrSaysSo() throws Exception {
        // Offline, a first visit gives the connection Toast and no rows. A visited folder with
        // nothing stored shows the banner, and stored songs show newest first.
        TestSupport.offline(() -> {
            ListActivity first = TestSupport.openList("Hindi");
            assertEquals("Need Internet Connection", ShadowToast.getTextOfLatestToast());
            assertTrue(TestSupport.rows(first).isEmpty());

            visited("Hindi");
            ListActivity none = TestSupport.openList("Hindi");
            assertEquals(View.VISIBLE, none.empty_playlist_banner.getVisibility());

            dao.insertSong(new Song("A", "u", "audio", "Hindi", false));
            dao.insertSong(new Song("B", "u", "audio", "Hindi", false));
            ListActivity stored = TestSupport.openList("Hindi");
            assertEquals(Arrays.asList("B", "A"), TestSupport.rows(stored));
        });
    }
}
