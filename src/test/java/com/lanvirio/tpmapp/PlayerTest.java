/*
 * Robolectric tests of PlayerActivity and of the mini player on the home and list screens. Each
 * test puts songs on the test server, registers fake media info for their URLs and opens the
 * player from a row of the folder's list. Assertions read the activity's views, the static
 * PlayerActivity.mediaPlayer and playedSong, which outlive any one screen, and files under the
 * app's external files directory.
 */
package com.lanvirio.tpmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvirio.tpmapp.database.SongDao;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The list last opened, kept so openRow can start another row's player from it.
     */
    private ListActivity list;
    /**
     * Controller of the latest player screen, kept so a test can later drive its lifecycle through
     * pause, stop, restart and resume.
     */
    private ActivityController<PlayerActivity> screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn();
    }

    /**
     * ShadowMediaPlayer needs media info registered for a source before the player can use it; the
     * second MediaInfo argument is the preparation delay, here zero.
     */
    private static void media(String urlOrPath, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urlOrPath), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }

    /** Puts the songs on the server (each URL with media info), opens the folder and the row's player. */
    private PlayerActivity open(String folder, int row, String... names) throws Exception {
        for (String name : names) {
            TestSupport.serverSong(folder, name, "http://127.0.0.1/" + name);
            // Every song lasts 125000 ms, which the player must show as 2:05: 125 seconds is 2
            // minutes and 5 seconds.
            media("http://127.0.0.1/" + name, 125000);
        }
        list = TestSupport.openList(folder);
        return openRow(row);
    }

    private PlayerActivity openRow(int row) throws Exception {
        TestSupport.rows(list);
        list.list_recycler_view.getChildAt(row).performClick();
        // The player is built from the very intent the row click started, so it gets whatever the
        // list put in it.
        screen = Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        PlayerActivity player = screen.get();
        // Ready once the download button has a listener and the favourite label has text.
        TestSupport.waitUntil(() -> player.download_text_button.hasOnClickListeners() && player.fav_text_button.length() > 0);
        return player;
    }

    private static void playing(PlayerActivity player, String name) throws Exception {
        TestSupport.waitUntil(() -> "Now Playing".equals(text(player.page_title)));
        assertEquals(name, text(player.song_name));
        assertEquals(name, PlayerActivity.playedSong.getName());
        assertTrue(PlayerActivity.mediaPlayer.isPlaying());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Resolves paths such as Hindi/A.mp3 under the app-specific external files directory, where
     * the tests expect downloads in folder/name form.
     */
    private static File file(Activity activity, String path) {
        return new File(activity.getExternalFilesDir(null), path);
    }

    private static String read(Activity activity, String path) throws Exception {
        return new String(Files.readAllBytes(file(activity, path).toPath()));
    }

    /** The last started intent views the local lyrics PDF through the app's FileProvider. */
    private static void assertLyricsOpened(Activity activity, String path) throws Exception {
        TestSupport.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.lanvirio.tpmapp.provider", view.getData().getAuthority());
        // Only the end of the path is compared, since the provider maps the file to a URI path of
        // its own.
        assertTrue(view.getData().getPath().endsWith("/" + path));
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void playStreamsPausesResumesAndPlaysDownloadedFileOffline() throws Exception {
        // The rows read B, A, so row 0 opens B; the screen stays paused until play is pressed.
        PlayerActivity player = open("Hindi", 0, "A", "B");
        assertEquals("Now Paused", text(player.page_title));
        player.play_pause_button.performClick();
        playing(player, "B");
        assertEquals(DataSource.toDataSource("http://127.0.0.1/B"), shadowOf(PlayerActivity.mediaPlayer).getDataSource());
        assertEquals("2:05", text(player.end_time));
        player.play_pause_button.performClick();
        assertEquals("Now Paused", text(player.page_title));
        assertFalse(PlayerActivity.mediaPlayer.isPlaying());
        player.play_pause_button.performClick();
        playing(player, "B");

        // An empty file at Hindi/A.mp3 stands as a download: offline, row 1 (A) must still play,
        // from that file.
        File song = file(list, "Hindi/A.mp3");
        song.getParentFile().mkdirs();
        assertTrue(song.createNewFile());
        media(song.getPath(), 59000);
        TestSupport.offline(() -> {
            PlayerActivity other = openRow(1);
            other.play_pause_button.performClick();
            playing(other, "A");
        });
        // Afterwards the file path, not the URL, must be the player's source.
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(PlayerActivity.mediaPlayer).getDataSource());
    }

    @Test
    public void nextAndPreviousWrapRepeatKeepsSongCompletionPlaysNext() throws Exception {
        // The rows read C, B, A, so row 2 is A. Next from the last row wraps to C, and Previous
        // from the first wraps back to A.
        PlayerActivity player = open("Hindi", 2, "A", "B", "C");
        player.play_pause_button.performClick();
        playing(player, "A");
        player.next_button.performClick();
        playing(player, "C");
        player.prev_button.performClick();
        playing(player, "A");
        // With repeat on, Next replays A. With repeat off again, completion moves on and wraps to
        // C.
        player.repeat_button.performClick();
        assertEquals("Repeat On", ShadowToast.getTextOfLatestToast());
        player.next_button.performClick();
        playing(player, "A");
        player.repeat_button.performClick();
        shadowOf(PlayerActivity.mediaPlayer).invokeCompletionListener();
        playing(player, "C");
        // Offline, Next only warns, and C stays the loaded song.
        TestSupport.offline(() -> player.next_button.performClick());
        assertEquals("Connect to the internet to play the next song", ShadowToast.getTextOfLatestToast());
        player.play_pause_button.performClick();
        assertEquals("Now Paused", text(player.page_title));
        assertEquals("C", PlayerActivity.playedSong.getName());
    }

    @Test
    public void clockAndHeartFollowThePlayingSongAlsoAfterTheScreenReturns() throws Exception {
        // The rows read B, A, so row 1 opens A. B is marked a favourite first to show that the
        // heart label follows the song that is playing.
        PlayerActivity player = open("Hindi", 1, "A", "B");
        player.databaseInstance.getDao().setFavValue("B", true);
        player.play_pause_button.performClick();
        playing(player, "A");
        assertEquals("Add to favourites", text(player.fav_text_button));
        player.next_button.performClick();
        playing(player, "B");
        assertEquals("Remove from favourites", text(player.fav_text_button));
        clockFollows(player);
        // Away from the screen, as while an outside viewer shows the lyrics, the song plays on.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.restart().resume();
        clockFollows(player);
    }

    /** After a few seconds the seekbar trails the song by less than its one-second refresh. */
    private static void clockFollows(PlayerActivity player) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Example: at 3400 ms played with the seekbar at 3000, behind is 400 and passes; a
        // negative value, or 1000 and above, fails.
        int behind = PlayerActivity.mediaPlayer.getCurrentPosition() - player.seekbar.getProgress();
        assertTrue("behind by " + behind, behind >= 0 && behind < 1000);
    }

    @Test
    public void songThatCannotBeStreamedLeavesLoadingWithNothingLoaded() throws Exception {
        PlayerActivity player = open("Hindi", 1, "A", "B");
        // B's URL is set to throw on load, so Next from A runs into the failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/B"), new IOException("no source"));
        player.play_pause_button.performClick();
        playing(player, "A");
        player.next_button.performClick();
        // The failure must leave no player at all, the mask hidden, the title paused and an
        // unavailable Toast.
        assertEquals("Now Paused", text(player.page_title));
        assertEquals(View.GONE, player.mask_view.getVisibility());
        assertNull(PlayerActivity.mediaPlayer);
        assertEquals("This song is currently unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartFlipsFavouriteAndDialogDownloadsLyricsThenSong() throws Exception {
        TestSupport.storeObject("Hindi/A", "song");
        TestSupport.storeObject("Hindi/A Lyrics", "pdf");
        PlayerActivity player = open("Hindi", 0, "A");
        SongDao dao = player.databaseInstance.getDao();
        // Making A a favourite stores the flag, swaps the icon and label and opens the download
        // dialog. Confirming it writes A Lyrics.pdf and A.mp3 into the album folder.
        player.fav_button.performClick();
        assertTrue(dao.getFavValue("A"));
        assertEquals(R.drawable.outline_favorite_on_24, shadowOf(player.fav_button.getDrawable()).getCreatedFromResId());
        assertEquals("Remove from favourites", text(player.fav_text_button));
        assertEquals(View.VISIBLE, player.fav_dialog_layout.getVisibility());
        player.okay_text_button.performClick();
        TestSupport.waitUntil(() -> player.loading_dialog_layout.getVisibility() == View.GONE);
        assertEquals("Song downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals("pdf", read(player, "Hindi/A Lyrics.pdf"));
        assertEquals("song", read(player, "Hindi/A.mp3"));

        // Removing the favourite reverts the flag, icon and label. Tapping again and cancelling
        // must close both the dialog and the mask.
        player.fav_button.performClick();
        assertFalse(dao.getFavValue("A"));
        assertEquals(R.drawable.outline_favorite_off_24, shadowOf(player.fav_button.getDrawable()).getCreatedFromResId());
        assertEquals("Add to favourites", text(player.fav_text_button));
        player.fav_button.performClick();
        player.cancel_text_button.performClick();
        assertEquals(View.GONE, player.fav_dialog_layout.getVisibility());
        assertEquals(View.GONE, player.mask_view.getVisibility());
    }

    @Test
    public void downloadSongLandsInAlbumThenIsAlreadyThereAndOfflineAsksToConnect() throws Exception {
        TestSupport.storeObject("Hindi/A", "song");
        PlayerActivity player = open("Hindi", 0, "A");
        // Offline the download is refused with a Toast. Online it writes Hindi/A.mp3, and a second
        // try reports that it is already there.
        TestSupport.offline(() -> player.download_text_button.performClick());
        assertEquals("Connect to the internet to download the song", ShadowToast.getTextOfLatestToast());
        player.download_text_button.performClick();
        TestSupport.waitUntil(() -> "The song download was successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("song", read(player, "Hindi/A.mp3"));
        player.download_text_button.performClick();
        assertEquals("This song has already been downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lyricsDownloadFromConventionThenOpenStoredAndOfflineAsksToConnect() throws Exception {
        // The lyrics object is stored under Convention, not Convention/Hindi, yet the local copy
        // must land in the Convention/Hindi folder.
        TestSupport.storeObject("Convention/A Lyrics", "pdf");
        PlayerActivity player = open("Convention/Hindi", 0, "A");
        TestSupport.offline(() -> player.lyrics_text_button.performClick());
        assertEquals("Connect to the internet to see the lyrics", ShadowToast.getTextOfLatestToast());
        player.lyrics_text_button.performClick();
        assertLyricsOpened(player, "Convention/Hindi/A Lyrics.pdf");
        assertEquals("pdf", read(player, "Convention/Hindi/A Lyrics.pdf"));
        // With the file now local, a second tap opens it straight away after a Toast.
        player.lyrics_text_button.performClick();
        assertEquals("Opening the lyrics file", ShadowToast.getTextOfLatestToast());
        assertLyricsOpened(player, "Convention/Hindi/A Lyrics.pdf");
    }

    @Test
    public void miniPlayerOnHomeAndListFollowsTheSong() throws Exception {
        TestSupport.storeObject("Hindi/B Lyrics", "pdf");
        // Row 0 of A, B is B, and B keeps playing while the other screens open.
        PlayerActivity player = open("Hindi", 0, "A", "B");
        player.play_pause_button.performClick();
        playing(player, "B");

        // A fresh home screen must show the mini player for the running song and toggle its
        // playback. A tap on the name must reopen the player, and the lyrics button must open B's
        // lyrics.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitUntil(() -> home.lyrics_button.hasOnClickListeners() && "B".equals(text(home.song_name)));
        assertEquals(View.VISIBLE, home.miniPlayer.getVisibility());
        home.play_pause_button.performClick();
        assertFalse(PlayerActivity.mediaPlayer.isPlaying());
        home.play_pause_button.performClick();
        assertTrue(PlayerActivity.mediaPlayer.isPlaying());
        home.song_name.performClick();
        playing(TestSupport.started(home, PlayerActivity.class), "B");
        home.lyrics_button.performClick();
        assertLyricsOpened(home, "Hindi/B Lyrics.pdf");

        list = TestSupport.openList("Hindi");
        TestSupport.waitUntil(() -> list.lyrics_button.hasOnClickListeners() && "B".equals(text(list.song_name)));
        list.play_pause_button.performClick();
        assertFalse(PlayerActivity.mediaPlayer.isPlaying());
        list.play_pause_button.performClick();
        assertTrue(PlayerActivity.mediaPlayer.isPlaying());
        list.song_name.performClick();
        playing(TestSupport.started(list, PlayerActivity.class), "B");
        // The local PDF is deleted first, to check that the list's lyrics button still opens the
        // lyrics when the file is missing.
        assertTrue(file(list, "Hindi/B Lyrics.pdf").delete());
        list.lyrics_button.performClick();
        assertLyricsOpened(list, "Hindi/B Lyrics.pdf");
    }
}
