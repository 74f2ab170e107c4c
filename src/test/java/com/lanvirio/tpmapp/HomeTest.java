/*
 * Robolectric tests of the home screen. Each starts from a reset, signed-in state, opens
 * MainActivity and waits until the go button has its listener, which marks the screen as ready.
 * Tapping a tile in any of the three grids must raise the mask and start ListActivity; the tests
 * then check the folder, title and rows. The search tests drive the language popup and keyword
 * field and check either a Toast or the filtered list.
 */
package com.lanvirio.tpmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the storage permission request
        TestSupport.waitUntil(() -> main.go_text_button.hasOnClickListeners());
    }

    /**
     * The mask is checked straight after the click; the list is returned only once its progress
     * bar is gone, so its rows are loaded.
     */
    private ListActivity tap(RecyclerView grid, int position) throws InterruptedException {
        grid.getChildAt(position).performClick();
        assertEquals(View.VISIBLE, main.mask_view.getVisibility());
        ListActivity list = TestSupport.started(main, ListActivity.class);
        TestSupport.waitUntil(() -> list.progressBar.getVisibility() == View.GONE);
        return list;
    }

    @Test
    public void tilesOpenTheirFolders() throws Exception {
        ListActivity convention = tap(main.convention_recycler_view, 1);
        assertEquals("Convention/Hindi", convention.root_folder);
        assertEquals("Hindi", convention.playlist_name.getText().toString());

        // The lyrics entry must be left out of both the rows and the stored count. The rows must
        // come in reverse of the order added, B before A.
        TestSupport.serverSong("Tamil", "Song A", "urlA");
        TestSupport.serverSong("Tamil", "Song A Lyrics", "pdf");
        TestSupport.serverSong("Tamil", "Song B", "urlB");
        // Tile 4 of the album grid must open Tamil, titled All Tamil.
        ListActivity album = tap(main.album_recycler_view, 4);
        assertEquals("All Tamil", album.playlist_name.getText().toString());
        assertEquals(Arrays.asList("Song B", "Song A"), TestSupport.rows(album));
        assertEquals(View.GONE, album.empty_playlist_banner.getVisibility());
        assertEquals(2, album.databaseInstance.getDao().getCountByAlbum("Tamil"));

        // Album tile 0 has no server songs in this test, so the empty banner must show.
        ListActivity missing = tap(main.album_recycler_view, 0);
        assertEquals(View.VISIBLE, missing.empty_playlist_banner.getVisibility());

        ListActivity others = tap(main.others_recycler_view, 0);
        assertEquals("Favourites", others.root_folder);
    }

    /**
     * A null language skips the popup and leaves no language chosen. Otherwise the matching menu
     * item is fired through the popup's own listener, and the button must then show its title.
     */
    private void search(String language, String keyword) {
        if (language != null) {
            main.search_text_button.performClick();
            ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
            Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().equals(language)) popup.getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
            }
            assertEquals(language, main.search_text_button.getText().toString());
        }
        main.search_edit_text.setText(keyword);
        main.go_text_button.performClick();
    }

    @Test
    public void searchNeedsBothInputs() {
        // Each incomplete case gives its own Toast, and none starts a list.
        search(null, "");
        assertEquals("Please choose a language and enter the beginning of song or its hymn nymber.", ShadowToast.getTextOfLatestToast());
        search(null, "love");
        assertEquals("Please choose a language to search.", ShadowToast.getTextOfLatestToast());
        search("Hindi", "");
        assertEquals("Please enter the beginning of song or its hymn number.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void searchFiltersTheFolder() throws Exception {
        // The keyword must match regardless of case: "love" catches both "Endless Love" and
        // "LOVELY DAY" but not "Other". The later-added match must be listed first.
        TestSupport.serverSong("Hindi", "Endless Love", "url1");
        TestSupport.serverSong("Hindi", "LOVELY DAY", "url2");
        TestSupport.serverSong("Hindi", "Other", "url3");
        search("Hindi", "love");
        ListActivity found = TestSupport.started(main, ListActivity.class);
        TestSupport.waitUntil(() -> found.progressBar.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("LOVELY DAY", "Endless Love"), TestSupport.rows(found));

        // A keyword with no match still opens the list, which then shows the not-found banner and
        // no rows.
        search("Hindi", "missing");
        ListActivity none = TestSupport.started(main, ListActivity.class);
        TestSupport.waitUntil(() -> none.empty_playlist_banner.getVisibility() == View.VISIBLE);
        assertEquals("The song you where searching for was not found.", none.empty_text.getText().toString());
        assertEquals(0, TestSupport.rows(none).size());
    }
}
