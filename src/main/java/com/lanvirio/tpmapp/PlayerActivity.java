/*
 * Shows one song from ListActivity.songList, picked by the "position" intent extra, and drives a
 * MediaPlayer kept in static fields so the loaded song and its player outlive any single screen.
 * Play, next and previous all lead to playSong, which plays the copy under the app's external
 * files directory when it exists and otherwise streams the song's URL if a network is connected.
 * When a song completes, the player clicks next; with MainActivity.repeatSong set, that replays
 * the same song. A handler loop refreshes the seek bar and time every second until stopThread is
 * raised, and this screen controls live playback only when its song's name equals playedSong's
 * name. Favourites are toggled through DatabaseInstance's DAO, and lyrics PDFs and MP3s are
 * fetched from Firebase Storage into album folders, with the favourite dialog downloading lyrics
 * before the song.
 */
package com.lanvirio.tpmapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanvirio.tpmapp.database.DatabaseInstance;
import com.lanvirio.tpmapp.model.Song;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "PlayerActivity";

    TextView page_title, song_name, download_text_button, cancel_text_button, okay_text_button, current_time, end_time, lyrics_text_button, fav_text_button;
    ImageButton back_button, settings_button, play_pause_button, repeat_button, prev_button, next_button, fav_button;
    SeekBar seekbar;
    LinearLayout settings_layout;
    ImageView song_cover;

    /**
     * Points at the list the last started song was queued from; playSongOffline and onPrepared
     * assign this activity's tempList itself, not a copy, so later refills of tempList change it
     * too.
     */
    static List<Song> songQueue = new ArrayList<>();
    /**
     * The song the shared player was last loaded with; every check in this file compares its name
     * with the song at position to decide whether the live player belongs to this screen.
     */
    static Song playedSong;

    /**
     * Rebuilt from album and name before every use, as album + separator + name plus " Lyrics.pdf"
     * or ".mp3", relative to getExternalFilesDir(null).
     */
    private static String lyrics_path, audio_path;
    static Uri uri;
    /**
     * Static, so a playing song keeps its player when this activity is left and a later
     * PlayerActivity finds it; null until the first song loads, and set back to null when a stream
     * fails to open.
     */
    static MediaPlayer mediaPlayer;

    /**
     * This screen's copy of ListActivity.songList, refilled on next and previous so they step
     * through the list as it stands at that moment; position indexes into it.
     */
    List<Song> tempList = new ArrayList<>();

    /**
     * The refresh loop and favIconChangeRun are both posted through it, so the DAO read and the
     * view updates run one after another on the activity's thread.
     */
    private Handler handler = new Handler();
    private UiUpdateRunnable uiUpdateRunnable = new UiUpdateRunnable();
    private FavIconChangeRunnable favIconChangeRun = new FavIconChangeRunnable();
    private ClickEventsRunnable clickEventsRunnable = new ClickEventsRunnable();

    /**
     * Ends the once-a-second refresh loop at its next tick; raised by back, onStop and playSong,
     * and reset to false wherever the loop is posted again.
     */
    private volatile boolean stopThread = false;
    /**
     * Set to "new", "next" or "prev" before playSong, which reads it only when a song can play
     * neither offline nor online, to undo the position step that led there.
     */
    private volatile String status = null;

    RelativeLayout fav_dialog_layout, loading_dialog_layout;
    View mask_view;

    /**
     * Index of this screen's song in tempList; next and previous move it, wrapping at both ends.
     */
    int position;
    DatabaseInstance databaseInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        // getIntentData must run first because initValues indexes tempList by position, and
        // initViews must come before initValues and initClicks, which write to the bound views.
        getIntentData();
        initViews();
        initValues();
        initClicks();
    }

    /**
     * Precondition: the intent carries a valid index into ListActivity.songList; the default -1
     * would make the first tempList.get in initValues throw.
     */
    private void getIntentData() {
        position = getIntent().getIntExtra("position", -1);

        tempList.clear();
        tempList.addAll(ListActivity.songList);
    }

    private void initViews() {
        back_button = findViewById(R.id.back_button);
        page_title = findViewById(R.id.page_title);
        settings_button = findViewById(R.id.settings_button);
        settings_layout = findViewById(R.id.settings_layout);

        song_name = findViewById(R.id.song_name);
        play_pause_button = findViewById(R.id.play_pause_button);
        current_time = findViewById(R.id.current_time);
        end_time = findViewById(R.id.end_time);

        next_button = findViewById(R.id.next_button);
        prev_button = findViewById(R.id.prev_button);
        song_cover = findViewById(R.id.song_cover);
        seekbar = findViewById(R.id.seekbar);
        repeat_button = findViewById(R.id.repeat_button);
        fav_button = findViewById(R.id.fav_button);

        lyrics_text_button = findViewById(R.id.lyrics_text_button);
        download_text_button = findViewById(R.id.download_text_button);
        fav_text_button = findViewById(R.id.fav_text_button);

        fav_dialog_layout = findViewById(R.id.fav_dialog_layout);
        okay_text_button = findViewById(R.id.okay_text_button);
        cancel_text_button = findViewById(R.id.cancel_text_button);
        mask_view = findViewById(R.id.mask_view);

        loading_dialog_layout = findViewById(R.id.loading_dialog_layout);
    }

    private void initValues() {
        page_title.setText("Now Paused");
        // Set before the player check so a screen for a song that is not loaded still names its
        // own song.
        song_name.setText(tempList.get(position).getName());

        // A live player is reflected only when it holds this screen's song; a different song
        // leaves the title at Now Paused and the seek bar and end time untouched.
        if (mediaPlayer != null) {
            Log.d("MyApp PlayerActivity", "Check clicked song " + tempList.get(position).getName());
            Log.d("MyApp PlayerActivity", "Check played song " + playedSong.getName());
            Log.d("MyApp PlayerActivity", "---------------------------------------------------");

            // Songs are matched by name alone, so two songs with equal names count as the same
            // song throughout this file.
            if (tempList.get(position).getName().equals(playedSong.getName())) {
                Log.d("MyApp PlayerActivity", "Opened the same song");
                if (mediaPlayer.isPlaying()) {
                    page_title.setText("Now Playing");
                    play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                    song_name.setSelected(true);
                } else {
                    page_title.setText("Now Paused");
                    play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                    song_name.setSelected(false);
                }
                // Duration is in milliseconds and becomes both the end label and the seek bar
                // maximum, so seek bar progress maps one to one onto player positions.
                end_time.setText(formattedTime(mediaPlayer.getDuration()));
                seekbar.setMax(mediaPlayer.getDuration());
            } else
                Log.d("MyApp PlayerActivity", "Opened a different song");
        }

        // Starts the refresh loop right away so a screen opened on a live song shows its position
        // without waiting for a user action.
        stopThread = false;
        handler.post(uiUpdateRunnable);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only when the live player holds this screen's song;
                // the refresh loop sets progress with fromUser false, so its updates never feed
                // back into a seek.
                if (mediaPlayer != null && fromUser && tempList.get(position).getName().equals(playedSong.getName())) {
                    // A drag to the very end is pulled back five seconds so some audio remains
                    // before completion advances; for a 200000 ms song, progress 200000 becomes
                    // 195000 and the bar moves there too.
                    if (progress == mediaPlayer.getDuration()) {
                        progress -= 5000;
                        seekBar.setProgress(progress);
                    }
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // repeatSong is a static flag on MainActivity shared by every screen, so the icon is read
        // from it instead of being stored here.
        if (MainActivity.repeatSong) repeat_button.setImageResource(R.drawable.outline_repeat_on_24);
        else repeat_button.setImageResource(R.drawable.outline_repeat_off_24);

        // Must be set before favIconChangeRun runs, since the runnable queries its DAO; posting
        // delays that query until after onCreate returns.
        databaseInstance = DatabaseInstance.getInstance(this);
        handler.post(favIconChangeRun);

        // The shared player outlives the screen that created it, so its completion listener is
        // replaced to click this screen's next button.
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("MyApp PlayerActivity", "Song has finished playing");
                    // Routes the end of playback through nextBtnClicked, so repeat mode replays
                    // the same song and otherwise the next one in tempList starts.
                    next_button.performClick();
                }
            });
        }
    }

    private void initClicks() {

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        settings_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isShown is true only when the menu and all its ancestors are visible, so the
                // toggle follows what is actually on screen.
                if (settings_layout.isShown())
                    settings_layout.setVisibility(View.GONE);
                else
                    settings_layout.setVisibility(View.VISIBLE);
            }
        });

        repeat_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only flips the shared flag; the current song is not touched, and the new value
                // takes effect the next time nextBtnClicked or prevBtnClicked runs.
                if (MainActivity.repeatSong) {
                    MainActivity.repeatSong = false;
                    repeat_button.setImageResource(R.drawable.outline_repeat_off_24);
                    Toast.makeText(PlayerActivity.this, "Repeat Off", Toast.LENGTH_SHORT).show();
                } else {
                    MainActivity.repeatSong = true;
                    repeat_button.setImageResource(R.drawable.outline_repeat_on_24);
                    Toast.makeText(PlayerActivity.this, "Repeat On", Toast.LENGTH_SHORT).show();
                }
            }
        });

        fav_text_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delegates to the favourite button so both controls share one toggle, then clicks
                // settings to close the menu; this relies on onStart's thread having attached
                // fav_button's listener.
                fav_button.performClick();
                settings_button.performClick();
            }
        });

        cancel_text_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the download offer only; the favourite change made by favBtnClicked is
                // already stored.
                fav_dialog_layout.setVisibility(View.GONE);
                mask_view.setVisibility(View.GONE);
            }
        });

        // Confirms the download offer shown after adding a favourite; online, the mask stays up
        // under the loading dialog until quickSongDownload hides both.
        okay_text_button.setOnClickListener(view -> {
            if (isInternetAvailable()) {
                fav_dialog_layout.setVisibility(View.GONE);
                loading_dialog_layout.setVisibility(View.VISIBLE);
                quickLyricDownload();
            } else {
                fav_dialog_layout.setVisibility(View.GONE);
                mask_view.setVisibility(View.GONE);
                toastMessage("You need to have your internet turned on to make any downloads.");
            }
        });
    }

    /**
     * First step of the chain started by the download offer; whether the lyrics already exist,
     * download or fail, every branch continues to quickSongDownload, which alone closes the
     * loading dialog and mask.
     */
    private void quickLyricDownload() {
        toastMessage("Lyrics downloading...");

        // For album "A" and song "S" this is "A/S Lyrics.pdf" under the app's external files
        // directory.
        lyrics_path = tempList.get(position).getAlbum() + File.separator + tempList.get(position).getName().concat(" Lyrics.pdf");
        File lyricsPathFile = new File(this.getExternalFilesDir(null), lyrics_path);
        if (lyricsPathFile.exists()) {
            toastMessage("Lyrics downloaded");
            quickSongDownload();
        } else {  //download lyrics
            String folderName = tempList.get(position).getAlbum();
            String fileName = tempList.get(position).getName().concat(" Lyrics");

            // mkdirs creates every missing level, so an album name holding a slash becomes nested
            // local folders.
            File localFolder = new File(this.getExternalFilesDir(null), folderName);
            if (!localFolder.exists()) {
                localFolder.mkdirs();
            }

            // Only the remote folder changes for such albums; the local file still goes under the
            // album path built above.
            if(folderName.contains("/"))
                folderName = "Convention";
            // Remote objects are named without an extension, "S Lyrics" here, while the local copy
            // adds ".pdf", matching the path checked at the top.
            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(folderName).child(fileName);

            File localFile = new File(localFolder, fileName.concat(".pdf"));
            // The download is asynchronous, so this method returns before the file exists and the
            // chain continues from the listeners.
            storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    //local file created
                    toastMessage("Lyrics downloaded");
                    quickSongDownload();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    toastMessage("This lyrics file is currently unavailable");
                    quickSongDownload();
                }
            });
        }
    }

    /**
     * Last step of the download chain; each of its three outcomes hides the loading dialog and the
     * mask.
     */
    private void quickSongDownload() {
        toastMessage("Song downloading...");

        audio_path = tempList.get(position).getAlbum() + File.separator + tempList.get(position).getName().concat(".mp3");
        File audioPathFile = new File(this.getExternalFilesDir(null), audio_path);
        // An existing file is not fetched again; this is the same album/name.mp3 path that
        // playSong checks, so a finished download makes later playback of this song offline.
        if (audioPathFile.exists()) {
            toastMessage("Song downloaded");
            loading_dialog_layout.setVisibility(View.GONE);
            mask_view.setVisibility(View.GONE);
        } else {  //download song

            String folderName = tempList.get(position).getAlbum();
            String fileName = tempList.get(position).getName();

            File localFolder = new File(this.getExternalFilesDir(null), folderName);
            if (!localFolder.exists()) {
                localFolder.mkdirs();
            }

            if(folderName.contains("/"))
                folderName = "Convention";
            // The remote song object is the bare song name, saved locally with ".mp3" added.
            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(folderName).child(fileName);
            File localFile = new File(localFolder, fileName.concat(".mp3"));
            storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    //local file created
                    toastMessage("Song downloaded");
                    loading_dialog_layout.setVisibility(View.GONE);
                    mask_view.setVisibility(View.GONE);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    toastMessage("There was an error while downloading this song");
                    loading_dialog_layout.setVisibility(View.GONE);
                    mask_view.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop ended the refresh loop, so it starts again; a pending tick is removed to keep one.
        handler.removeCallbacks(uiUpdateRunnable);
        stopThread = false;
        handler.post(uiUpdateRunnable);

        // The player buttons get their listeners from clickEventsRunnable on this new thread, so
        // taps on them do nothing until it has run; each onStart sets them again, replacing the
        // earlier ones.
        new Thread(clickEventsRunnable).start();
    }

    /**
     * Refills tempList first so the step uses ListActivity's current list and the wrap uses its
     * current size.
     */
    private void nextBtnClicked() {
        tempList.clear();
        tempList.addAll(ListActivity.songList);

        Log.d("MyApp PlayerActivity", "Clicked on next button");

        // Does nothing when no song has loaded or when the shared player holds another song, so
        // next only moves within the queue of the live song.
        if (mediaPlayer != null) {
            if (tempList.get(position).getName().equals(playedSong.getName())) { //clicked on the next button when there is a song playing or a song is in paused state
                Log.d("MyApp PlayerActivity", "Picking next song in queue to play");
                startClockwiseAnimation();
                status = "new";
                // With repeat on, status stays "new" and position is unchanged, so playSong
                // reloads the same song from the start.
                if (!MainActivity.repeatSong) {
                    // Wraps past the end: with 5 songs, position 4 becomes 0.
                    position = (position + 1) % tempList.size();
                    status = "next";
                }
                playSong();
            } else {  //opened a new song activity and clicked next
                Log.d("MyApp PlayerActivity", "Nothing is done");
            }
        }
    }

    private void prevBtnClicked() {
        tempList.clear();
        tempList.addAll(ListActivity.songList);

        Log.d("MyApp PlayerActivity", "Clicked on prev button");

        if (mediaPlayer != null) {
            if (tempList.get(position).getName().equals(playedSong.getName())) { //clicked on the previous button when there is a song playing or a song is in paused state
                Log.d("MyApp PlayerActivity", "Picking prev song in queue to play");
                startAntiClockwiseAnimation();
                status = "new";
                if (!MainActivity.repeatSong) {
                    // Wraps below zero: with 5 songs, position 0 becomes 4.
                    position = (position - 1) < 0 ? (tempList.size() - 1) : (position - 1);
                    status = "prev";
                }
                playSong();
            } else {  //opened a new song activity and clicked prev
                Log.d("MyApp PlayerActivity", "Nothing is done");
            }
        }
    }

    /**
     * Reads the stored flag by song name, shows the opposite state and then writes its negation,
     * so each tap toggles it; a stored true becomes false and the off icon.
     */
    private void favBtnClicked() {
        Log.d("MyApp PlayerActivity", "Clicked on fav button");

        databaseInstance = DatabaseInstance.getInstance(this);
        boolean isSongFav = databaseInstance.getDao().getFavValue(tempList.get(position).getName());
        if (isSongFav) {
            fav_button.setImageResource(R.drawable.outline_favorite_off_24);
            fav_text_button.setText("Add to favourites");
            Toast.makeText(this, "Removed from favourites", Toast.LENGTH_SHORT).show();
        } else {
            fav_button.setImageResource(R.drawable.outline_favorite_on_24);
            fav_text_button.setText("Remove from favourites");
            Toast.makeText(this, "Added to favourites", Toast.LENGTH_SHORT).show();
            // Adding a favourite also opens the dialog that offers the lyrics and song downloads,
            // with the mask behind it.
            fav_dialog_layout.setVisibility(View.VISIBLE);
            mask_view.setVisibility(View.VISIBLE);
        }
        databaseInstance.getDao().setFavValue(tempList.get(position).getName(), !isSongFav);
    }

    /**
     * Opens the local PDF in another app, downloading it first when missing and online; the
     * downloaded file has the same path as lyricsPathFile, so both branches open the same URI.
     */
    private void lyricsBtnClicked() {
        Log.d("MyApp PlayerActivity", "Clicked on lyrics menu item");

        lyrics_path = tempList.get(position).getAlbum() + File.separator + tempList.get(position).getName().concat(" Lyrics.pdf");
        File lyricsPathFile = new File(this.getExternalFilesDir(null), lyrics_path);
        if (lyricsPathFile.exists()) { //if the file already exists, display it
            Log.d("MyApp PlayerActivity", "Opening the lyrics file");
            toastMessage("Opening the lyrics file");

            // getUriForFile turns the app-private file into a content URI under this authority;
            // the authority and the file's folder must be covered by a FileProvider declaration or
            // the call throws.
            Uri path = FileProvider.getUriForFile(getApplicationContext(), "com.lanvirio.tpmapp.provider",  //enabling opening of pdf using FileProvider
                    lyricsPathFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, "application/pdf");
            // setFlags replaces any earlier flags, so the read grant is added after it; without
            // that grant the viewing app could not read the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                // A device with no app for application/pdf throws ActivityNotFoundException, which
                // is reported as a toast instead of crashing.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                toastMessage("Opening the lyrics failed -> Catch: " + e.getMessage());
            }
        }
        else { //if the file does not exists, make sure the user is connected to the internet
            if (isInternetAvailable()) {
                Log.d("MyApp PlayerActivity", "Opening the lyrics file in few seconds");
                toastMessage("Opening the lyrics file in few seconds");

                String folderName = tempList.get(position).getAlbum();
                String fileName = tempList.get(position).getName().concat(" Lyrics");

                File localFolder = new File(this.getExternalFilesDir(null), folderName);
                if (!localFolder.exists()) {
                    localFolder.mkdirs();
                }

                if (folderName.contains("/"))
                    folderName = "Convention";
                StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(folderName).child(fileName);
                File localFile = new File(localFolder, fileName.concat(".pdf"));
                storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        //local file created
                        Log.d("MyApp PlayerActivity", "Lyrics download was a success");
                        Log.d("MyApp PlayerActivity", "Lyrics download path " + localFile);

                        // Built from lyricsPathFile, which names the same file localFile has just
                        // been written to.
                        Uri path = FileProvider.getUriForFile(getApplicationContext(), "com.lanvirio.tpmapp.provider",  //enabling opening of pdf using FileProvider
                                lyricsPathFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            toastMessage("Opening the lyrics failed -> Catch: " + e.getMessage());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("MyApp PlayerActivity", "Lyrics download was a failure " + e.getMessage());
                        Log.d("MyApp PlayerActivity", "Lyrics download path " + localFile);

                        toastMessage("This lyric is currently unavailable");
                    }
                });
            }
            else { //user isn't connected to the internet, make a toast asking the user to connect to the internet
                Log.d("MyApp PlayerActivity", "Connect to the internet to see the lyrics");
                toastMessage("Connect to the internet to see the lyrics");
            }
        }
    }

    /**
     * Same fetch as quickSongDownload but reached from the settings menu; it reports only by toast
     * with no loading dialog, refuses when offline and skips files already present.
     */
    private void songDownloadBtnClicked() {
        Log.d("MyApp PlayerActivity", "Clicked on song download menu item");

        audio_path = tempList.get(position).getAlbum() + File.separator + tempList.get(position).getName().concat(".mp3");
        File audioPathFile = new File(this.getExternalFilesDir(null), audio_path);
        if (audioPathFile.exists()) {//if the song was already downloaded, only tell the user
            Log.d("MyApp PlayerActivity", "This song has already been downloaded");
            toastMessage("This song has already been downloaded");
        }
        else { //if the file does not exists, make sure the user is connected to the internet
            if (isInternetAvailable()) {
                Log.d("MyApp PlayerActivity", "The song download has begun");
                toastMessage("The song download has begun");

                String folderName = tempList.get(position).getAlbum();
                String fileName = tempList.get(position).getName();

                File localFolder = new File(this.getExternalFilesDir(null), folderName);
                if (!localFolder.exists()) {
                    localFolder.mkdirs();
                }

                if (folderName.contains("/"))
                    folderName = "Convention";
                StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(folderName).child(fileName);
                File localFile = new File(localFolder, fileName.concat(".mp3"));
                storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        //local file created
                        Log.d("MyApp PlayerActivity", "Song download was a success");
                        Log.d("MyApp PlayerActivity", "Song download path " + localFile);

                        toastMessage("The song download was successful");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("MyApp PlayerActivity", "Song download was a failure " + e.getMessage());
                        Log.d("MyApp PlayerActivity", "Song download path " + localFile);

                        toastMessage("There was an error while downloading this song");
                    }
                });
            }
            else { //user isn't connected to the internet, make a toast asking the user to connect to the internet
                Log.d("MyApp PlayerActivity", "Connect to the internet to download the song");
                toastMessage("Connect to the internet to download the song");
            }
        }
    }

    /**
     * Three cases: the live player holds this song, so it pauses or resumes in place; it holds
     * another song, so this one replaces it; or nothing has loaded yet, so this one loads.
     */
    private void playPauseBtnClicked() {
        if (mediaPlayer != null) { //if any song has been played earlier
            Log.d("MyApp PlayerActivity", "Check clicked song " + tempList.get(position).getName());
            Log.d("MyApp PlayerActivity", "Check played song " + playedSong.getName());
            Log.d("MyApp PlayerActivity", "---------------------------------------------------");

            if (tempList.get(position).getName().equals(playedSong.getName())) {

                Log.d("MyApp PlayerActivity", "Opened the same song");

                if (mediaPlayer.isPlaying()) { //pause
                    Log.d("MyApp PlayerActivity", "Clicked on pause button");
                    Log.d("MyApp PlayerActivity", "Song has been paused");

                    page_title.setText("Now Paused");
                    play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                    song_name.setSelected(false);

                    mediaPlayer.pause();
                } else { //resume
                    Log.d("MyApp PlayerActivity", "Clicked on play button");
                    Log.d("MyApp PlayerActivity", "Song has been resumed");

                    page_title.setText("Now Playing");
                    play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                    song_name.setSelected(true);

                    mediaPlayer.start();
                }
                // Raises the MainActivity flags updateUi1 and updateMiniPlayer after either a
                // pause or a resume.
                MainActivity.updateUi1 = true;
                MainActivity.updateMiniPlayer = true;
            }
            else { //opened a new song activity and clicked play
                Log.d("MyApp PlayerActivity", "Opened a different song");
                Log.d("MyApp PlayerActivity", "Clicked on play button");
                // Marks a direct pick, so a failed load leaves position where it is.
                status = "new";
                playSong();
            }
        } else { //clicked play button and no song has been played
            Log.d("MyApp PlayerActivity", "Clicked on play button");
            // status is not needed here: with no player, playSong's no-network branch resets the
            // title instead of reading it.
            playSong();
        }
    }

    /**
     * Prefers a local file over streaming; the old player is released only once a new one is about
     * to load, so with no file and no network the current song keeps playing.
     */
    private void playSong() {
        audio_path = tempList.get(position).getAlbum() + File.separator + tempList.get(position).getName().concat(".mp3");
        File audioFile = new File(this.getExternalFilesDir(null), audio_path);
        Log.d("MyApp PlayerActivity", "Audio file path " + audio_path);
        if (audioFile.exists()) { //exists and offline playback
            Log.d("MyApp PlayerActivity", "Audio file exists");
            // Only one player reference exists, so the old one is stopped and released before
            // being replaced, and stopThread is raised at the same time.
            if(mediaPlayer != null) {
                stopThread = true;
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            // Loading state: the mask covers the screen until playback starts, when
            // playSongOffline or onPrepared hides it and sets Now Playing.
            page_title.setText("Loading...");
            play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
            song_name.setSelected(false);
            mask_view.setVisibility(View.VISIBLE);

            // playedSong and tempPosition are set before loading, so from here on the name checks
            // and the refresh loop treat this song as the live one.
            MainActivity.tempPosition = position;
            playedSong = tempList.get(position);
            song_name.setText(playedSong.getName());

            playSongOffline(audioFile);
        }
        else { //does not exists and online playback
            Log.d("MyApp PlayerActivity", "Audio file does not exist");
            if (isInternetAvailable()) { //playSongOnline
                if(mediaPlayer != null) {
                    stopThread = true;
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }

                page_title.setText("Loading...");
                play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                song_name.setSelected(false);
                mask_view.setVisibility(View.VISIBLE);

                MainActivity.tempPosition = position;
                playedSong = tempList.get(position);
                song_name.setText(playedSong.getName());

                // Streams from playedSong's URL, which is why playedSong has to be set first.
                playSongOnline();
            } else { //no internet connection
                Log.d("MyApp PlayerActivity", "Song needs internet to play");
                // Undoes the step that brought position here so this screen still points at the
                // song the live player holds: after next moved 4 to 0 in a 5-song list, 0 goes
                // back to 4.
                if (mediaPlayer != null) { //if any song has been played earlier
                    if ("next".equals(status)) {
                        position = (position - 1) < 0 ? (tempList.size() - 1) : (position - 1);
                        toastMessage("Connect to the internet to play the next song");
                    } else if ("prev".equals(status)) {
                        position = (position + 1) % tempList.size();
                        toastMessage("Connect to the internet to play the previous song");
                    } else {
                        toastMessage("Connect to the internet to play this song");
                    }
                } else {
                    // With no player at all, returns the screen to its paused state.
                    page_title.setText("Now Paused");
                }
            }
        }
    }

    /**
     * MediaPlayer.create returns a prepared player, so start follows at once, unlike the
     * asynchronous online path.
     */
    private void playSongOffline(File audioFile) {
        Log.d("MyApp PlayerActivity", "Playing song offline");

        // The plain path string is parsed, so the Uri has no scheme and holds only the file path.
        uri = Uri.parse(String.valueOf(audioFile));
        mediaPlayer = MediaPlayer.create(getApplicationContext(), uri);

        mediaPlayer.start();

        // Restarts the refresh loop and refreshes the favourite icon for the song now at position.
        stopThread = false;
        handler.post(uiUpdateRunnable);
        handler.post(favIconChangeRun);

        mask_view.setVisibility(View.GONE);
        page_title.setText("Now Playing");
        play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
        song_name.setSelected(true);

        end_time.setText(formattedTime(mediaPlayer.getDuration()));
        seekbar.setMax(mediaPlayer.getDuration());

        // Publishes this queue: songQueue takes tempList itself, while MainActivity.list gets a
        // copy of its contents.
        songQueue = tempList;
        MainActivity.list.clear();
        MainActivity.list.addAll(tempList);

        MainActivity.updateUi1 = true;
        MainActivity.updateMiniPlayer = true;
        Log.d("MyApp PlayerActivity", "New queue size " + songQueue.size());

        // Set on the new player; a later PlayerActivity replaces it in initValues with its own
        // next button.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("MyApp PlayerActivity", "Song has finished playing");
                next_button.performClick();
            }
        });
    }

    /**
     * Returns before the stream is ready; playback starts only in onPrepared, so the Loading state
     * lasts until preparation finishes.
     */
    private void playSongOnline() {
        Log.d("MyApp PlayerActivity", "Playing song online");

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(playedSong.getUrl());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // The old player is already released, so nothing stays loaded and the screen leaves
            // "Loading...".
            mediaPlayer.release();
            mediaPlayer = null;
            mask_view.setVisibility(View.GONE);
            page_title.setText("Now Paused");
            toastMessage("This song is currently unavailable");
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d("MyApp PlayerActivity", "Song has started playing");
                // Same start-up as playSongOffline, run only once the stream is ready.
                mediaPlayer.start();

                stopThread = false;
                handler.post(uiUpdateRunnable);
                handler.post(favIconChangeRun);

                mask_view.setVisibility(View.GONE);
                page_title.setText("Now Playing");
                play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                song_name.setSelected(true);

                end_time.setText(formattedTime(mediaPlayer.getDuration()));
                seekbar.setMax(mediaPlayer.getDuration());

                songQueue = tempList;
                MainActivity.list.clear();
                MainActivity.list.addAll(tempList);

                MainActivity.updateUi1 = true;
                MainActivity.updateMiniPlayer = true;
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("MyApp PlayerActivity", "Song has finished playing");
                next_button.performClick();
            }
        });
    }

    /**
     * Converts milliseconds to "M:SS". For example, 125000 gives 125 seconds, so seconds is "5" and
     * minutes is "2", giving "2:05". An input of 3725000 gives "62:05", and 59000 gives "0:59".
     */
    private String formattedTime(int value) {
        // Integer division drops the remainder, so 1999 ms shows as 0:01.
        int totalSeconds = value / 1000;
        String seconds = String.valueOf(totalSeconds >= 60 ? (totalSeconds % 60) : totalSeconds);
        String minutes = String.valueOf(totalSeconds / 60);
        return seconds.length() == 1 ? minutes + ":0" + seconds : minutes + ":" + seconds;
    }

    /**
     * Every run comes through handler, which was created with the activity and so posts to its
     * thread.
     */
    private class UiUpdateRunnable implements Runnable { //Updates seekbar and time
        public void run() {
            // Skips the display while nothing is loaded or the list is empty, but still
            // reschedules below.
            if (mediaPlayer != null && tempList.size() != 0) {
                Log.d("MyApp PlayerActivity", "tempList " + tempList.get(position).getName());
                Log.d("MyApp PlayerActivity", "playedSong " + playedSong.getName());
                // Only this screen's own song moves the bar and time; a screen opened for another
                // song keeps its labels unchanged.
                if (tempList.get(position).getName().equals(playedSong.getName())) {
                    current_time.setText(formattedTime(mediaPlayer.getCurrentPosition()));
                    seekbar.setProgress(mediaPlayer.getCurrentPosition());
                }
            }

            // Checked after the update, so the tick that sees the flag still refreshes once and
            // then schedules nothing more.
            if (stopThread) {
                Log.d("MyApp PlayerActivity", "UiUpdateRunnable stopped");
                return;
            }

            // Reposts itself once a second instead of looping, so ending it needs only the flag.
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Only attaches listeners; onStart runs it on a separate thread, while the clicks themselves
     * are handled on the main thread.
     */
    private class ClickEventsRunnable implements Runnable { //Sets the click listeners of the player buttons
        @Override
        public void run() {
            play_pause_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playPauseBtnClicked();
                }
            });

            next_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextBtnClicked();
                }
            });

            prev_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prevBtnClicked();
                }
            });

            fav_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    favBtnClicked();
                }
            });

            lyrics_text_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lyricsBtnClicked();
                    // Hides the settings menu once the action has started; any download begun
                    // keeps going after the menu closes.
                    settings_layout.setVisibility(View.GONE);
                }
            });

            download_text_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    songDownloadBtnClicked();
                    settings_layout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reads the stored flag fresh from the DAO on each run and shows it as stored, unlike
     * favBtnClicked, which shows the opposite before writing.
     */
    private class FavIconChangeRunnable implements Runnable { //Updates the fav icon and text for the opened song
        @Override
        public void run() {
            boolean isSongFav = databaseInstance.getDao().getFavValue(tempList.get(position).getName());
            if (isSongFav) {
                fav_button.setImageResource(R.drawable.outline_favorite_on_24);
                fav_text_button.setText("Remove from favourites");
            } else {
                fav_button.setImageResource(R.drawable.outline_favorite_off_24);
                fav_text_button.setText("Add to favourites");
            }
        }
    }

    /**
     * Spins the cover one full turn in one second, starting from 0 each time; nextBtnClicked uses
     * it.
     */
    public void startClockwiseAnimation() {
        Log.d("MyApp PlayerActivity", "Clockwise rotation of song cover");
        ObjectAnimator animator = ObjectAnimator.ofFloat(song_cover, "rotation", 0f, 360f);
        animator.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator);
        animatorSet.start();
    }

    /**
     * Mirror of startClockwiseAnimation, turning to -360 for prevBtnClicked.
     */
    private void startAntiClockwiseAnimation() {
        Log.d("MyApp PlayerActivity", "Anti-Clockwise rotation of song cover");
        ObjectAnimator animator = ObjectAnimator.ofFloat(song_cover, "rotation", 0f, -360f);
        animator.setDuration(1000);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animator);
        animatorSet.start();
    }

    /**
     * Asks the system for a connected network, so the calling thread does not wait. Any exception
     * counts as offline.
     */
    public boolean isInternetAvailable() {
        try {
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Short toast tied to this activity, used for most user messages in this file.
     */
    public void toastMessage(String toastMsg) {
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the refresh loop but leaves the shared player running, so audio continues after the
     * screen closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopThread = true;
    }

    /**
     * Stops only the screen refresh; onStart posts it again when the activity becomes visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopThread = true;
    }
}
