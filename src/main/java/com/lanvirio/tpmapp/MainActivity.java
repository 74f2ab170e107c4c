/*
 * Home screen of the app: it checks for a signed-in Firebase user and sends a signed-out one to
 * LoginActivity, and asks for storage permissions. For a signed-in user it fills three 3-column
 * grids whose taps open ListActivity with a "root_folder" extra. Each onStart begins a
 * once-a-second poll that shows or hides a mini player for the song held in PlayerActivity's
 * static mediaPlayer, and wires its buttons and the search bar. The lyrics button opens a cached
 * PDF or downloads it from Firebase Storage first. onStop and onBackPressed set stopThread, which
 * ends the poll.
 */
package com.lanvirio.tpmapp;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanvirio.tpmapp.adapter.AlbumAdapter;
import com.lanvirio.tpmapp.adapter.ConventionAdapter;
import com.lanvirio.tpmapp.adapter.OthersAdapter;
import com.lanvirio.tpmapp.model.Song;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements MainClickListener {
    private static final String TAG = "MainActivity";
    private static final String TAG_2 = "MyApp MainActivity";
    FirebaseAuth firebaseAuth;
    FirebaseUser firebaseUser;
    RecyclerView convention_recycler_view, album_recycler_view, others_recycler_view;
    TextView search_text_button, go_text_button;
    EditText search_edit_text;
    /**
     * An empty search_tag means no language has been picked from the popup yet, and the Go button
     * refuses to search until one is.
     */
    String search_tag = "", root_folder;
    /**
     * One list backs both the convention and the album grids, so the same adapter position names
     * the same language in each.
     */
    List<String> categories = new ArrayList<>();
    List<String> others_categories = new ArrayList<>();
    ConventionAdapter conventionAdapter;
    AlbumAdapter albumAdapter;
    OthersAdapter othersAdapter;
    GridLayoutManager conventionGridLayoutManager, albumGridLayoutManager, othersGridLayoutManager;

    View mask_view;
    TextView verse_text;

    // mini player access code
    ViewStub mini_player_stub;
    View miniPlayer;
    /**
     * Static, so the value outlives this instance; while it is false the poll only toggles
     * visibility and does not refresh the title or icon.
     */
    static boolean updateMiniPlayer = true;
    TextView song_name;
    ImageButton play_pause_button, lyrics_button;
    ImageView song_cover;

    /**
     * Created during field initialisation on the main thread, so reposted ticks run on the main
     * looper.
     */
    private Handler handler = new Handler();
    private MiniPlayerRunnable miniPlayerRunnable = new MiniPlayerRunnable();
    /**
     * Read by the song-title click: the list is copied into ListActivity.songList and tempPosition
     * must index an element of it.
     */
    static List<Song> list = new ArrayList<>();
    static int tempPosition;

    static boolean repeatSong, favSong, updateUi1 = true;
    /**
     * Reused by each navigation handler; it holds only the most recently built intent.
     */
    Intent intent;

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialize_firebase();
        runtimePermission();
    }

    /**
     * Must run before the views are used, because the grids and mini player are set up only when a
     * current user exists.
     */
    private void initialize_firebase(){
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseUser = firebaseAuth.getCurrentUser();
        user_validation();
    }

    /**
     * With no user, none of the views are looked up, so the view fields stay null.
     */
    private void user_validation(){
        if(firebaseUser != null){
            initViews();
            populateItems();
            populateAdapters();
        }
        else{
            callToSignOutUser();
        }
    }

    /**
     * Signs out, opens the login screen and finishes, so Back does not return here.
     */
    private void callToSignOutUser(){
        firebaseAuth.signOut();
        startActivity(new Intent(MainActivity.this, LoginActivity.class));
        finish();
    }

    //checking permission
    public void runtimePermission(){
        // A denial triggers another request, so the prompt keeps returning until both storage
        // permissions are granted or one is denied for good.
        Dexter.withContext(this).withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // A permanent denial stops the loop, because asking again would not show
                        // the dialog.
                        if(!multiplePermissionsReport.areAllPermissionsGranted() && !multiplePermissionsReport.isAnyPermissionPermanentlyDenied()){
                            runtimePermission();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Goes straight on to the system dialog without showing any rationale of
                        // its own.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }


    private void initViews(){
        convention_recycler_view = findViewById(R.id.convention_recycler_view);
        album_recycler_view = findViewById(R.id.album_recycler_view);
        others_recycler_view = findViewById(R.id.others_recycler_view);
        search_text_button = findViewById(R.id.search_text_button);
        search_edit_text = findViewById(R.id.search_edit_text);
        go_text_button = findViewById(R.id.go_text_button);
        mask_view = findViewById(R.id.mask_view);
        verse_text = findViewById(R.id.verse_text);
        // A TextView with marquee ellipsizing scrolls only while it is selected.
        verse_text.setSelected(true);

        // mini player access
        mini_player_stub = findViewById(R.id.mini_player_stub);
        // A ViewStub can be inflated only once; this runs once per onCreate, and later visibility
        // changes on the stub are passed on to the inflated view.
        miniPlayer = mini_player_stub.inflate();
        song_name = miniPlayer.findViewById(R.id.song_name);
        play_pause_button = miniPlayer.findViewById(R.id.play_pause_button);
        lyrics_button = miniPlayer.findViewById(R.id.lyrics_button);
        song_cover = miniPlayer.findViewById(R.id.song_cover);
    }

    /**
     * Order matters: Kannada is position 0 through English at 5, and the click callbacks map
     * positions back through this list.
     */
    private void populateItems(){
        categories.add("Kannada");
        categories.add("Hindi");
        categories.add("Telugu");
        categories.add("Malayalam");
        categories.add("Tamil");
        categories.add("English");
    }


    /**
     * Each adapter receives this activity as its MainClickListener, which is how a tap reaches the
     * three OnClick methods below.
     */
    private void populateAdapters(){
        // convention grid view
        conventionGridLayoutManager = new GridLayoutManager(this, 3);
        conventionAdapter = new ConventionAdapter(this, categories, this);
        convention_recycler_view.setLayoutManager(conventionGridLayoutManager);
        convention_recycler_view.setAdapter(conventionAdapter);

        // album grid view
        albumGridLayoutManager = new GridLayoutManager(this, 3);
        albumAdapter = new AlbumAdapter(this, categories, this);
        album_recycler_view.setLayoutManager(albumGridLayoutManager);
        album_recycler_view.setAdapter(albumAdapter);

        // others grid view
        others_categories.add("Favourites");
        othersGridLayoutManager = new GridLayoutManager(this, 3);
        othersAdapter = new OthersAdapter(this, others_categories, this);
        others_recycler_view.setLayoutManager(othersGridLayoutManager);
        others_recycler_view.setAdapter(othersAdapter);
    }

    @Override
    public void conventionButtonOnClick(int adapterPosition) {
        // The mask stays visible until onStart hides it on return.
        mask_view.setVisibility(View.VISIBLE);
        // Position 0, for example, gives "Convention/Kannada".
        root_folder = "Convention/" + categories.get(adapterPosition);
        Log.d(TAG_2, "Clicked on " + root_folder);
        intent = new Intent(this, ListActivity.class);
        intent.putExtra("root_folder", root_folder);
        startActivity(intent);
    }

    @Override
    public void albumButtonOnClick(int adapterPosition) {
        mask_view.setVisibility(View.VISIBLE);
        // Album folders are just the language name, e.g. position 1 gives "Hindi".
        root_folder = categories.get(adapterPosition);
        Log.d(TAG_2, "Clicked on " + root_folder);
        intent = new Intent(this, ListActivity.class);
        intent.putExtra("root_folder", root_folder);
        startActivity(intent);
    }

    @Override
    public void othersButtonOnClick(int adapterPosition) {
        mask_view.setVisibility(View.VISIBLE);
        // Position 0 gives "Favourites".
        root_folder = others_categories.get(adapterPosition);
        Log.d(TAG_2, "Clicked on " + root_folder);
        intent = new Intent(this, ListActivity.class);
        intent.putExtra("root_folder", root_folder);
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mask_view.setVisibility(View.GONE);
        // Forces one full refresh of the title and play icon on return, since the song may have
        // changed while away.
        updateMiniPlayer = true;
        // Must be cleared before the poll starts, or its first pass would see the old true value
        // and end.
        stopThread = false;
        // A tick still pending from before a quick stop is dropped, so only the new poll runs.
        handler.removeCallbacks(miniPlayerRunnable);
        // The first pass runs on a background thread; each later pass runs from the main-thread
        // handler.
        new Thread(miniPlayerRunnable).start();
        new Thread(clickEventsRunnable).start();
    }

    /**
     * Each pass queues a UI update, then, unless stopThread is set, schedules itself again one
     * second later, so one more update still runs after a stop is requested.
     */
    private class MiniPlayerRunnable implements Runnable {
        @Override
        public void run() {
            // View changes must happen on the main thread, and the first pass does not run there.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(PlayerActivity.mediaPlayer != null){
                        // The flag is cleared at once, so each onStart refreshes the title and
                        // icon only once, while visibility keeps following whether a player
                        // exists.
                        if(updateMiniPlayer) {
                            updateMiniPlayer = false;
                            mini_player_stub.setVisibility(View.VISIBLE);
                            song_name.setText(PlayerActivity.playedSong.getName());
                            if (PlayerActivity.mediaPlayer.isPlaying()) {
                                play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                                song_name.setSelected(true);
                            } else {
                                play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                                song_name.setSelected(false);
                            }
                        }
                    }
                    else {
                        mini_player_stub.setVisibility(View.GONE);
                    }
                }
            });
            if(stopThread){
                Log.d(TAG_2, "MiniPlayerRunnable stopped");
                return;
            }
            handler.postDelayed(this, 1000);
        }
    }

    private class ClickEventsRunnable implements Runnable{
        @Override
        public void run() {
            play_pause_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relies on PlayerActivity.mediaPlayer being non-null; the icon and title
                    // marquee are updated here directly instead of waiting for the poll.
                    if(PlayerActivity.mediaPlayer.isPlaying()){
                        PlayerActivity.mediaPlayer.pause();
                        play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                        song_name.setSelected(false);
                        startAntiClockwiseAnimation();
                    }
                    else{
                        PlayerActivity.mediaPlayer.start();
                        play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                        song_name.setSelected(true);
                        startClockwiseAnimation();
                    }
                }
            });
            lyrics_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lyricsBtnClicked();
                }
            });
            song_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // PlayerActivity is opened at tempPosition in ListActivity.songList, so that
                    // list is first replaced with the mini player's list.
                    ListActivity.songList.clear();
                    ListActivity.songList.addAll(list);
                    Log.d(TAG_2, "Clicked song " + list.get(tempPosition).getName());
                    Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                    intent.putExtra("position", tempPosition);
                    startActivity(intent);
                }
            });
            search_text_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(MainActivity.this, search_text_button);
                    popupMenu.getMenuInflater().inflate(R.menu.popup_menu,
                            popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // The chosen menu title becomes the folder name that the search passes
                            // to ListActivity as root_folder.
                            search_tag = (String) menuItem.getTitle();
                            search_text_button.setText(search_tag);
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });
            go_text_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String keyword = search_edit_text.getText().toString();
                    // For example, keyword "12" with tag "Hindi" opens ListActivity with
                    // root_folder "Hindi", from_search true and search_keyword "12".
                    if(!keyword.isEmpty() && !search_tag.isEmpty()){
                        toastMessage("Search for " + keyword + " in " + search_tag);
                        intent = new Intent(MainActivity.this, ListActivity.class);
                        intent.putExtra("root_folder", search_tag);
                        intent.putExtra("from_search", true);
                        intent.putExtra("search_keyword", keyword);
                        startActivity(intent);
                    }
                    // When both inputs are filled none of these branches matches, so only the
                    // search toast shows.
                    if(keyword.isEmpty() && search_tag.isEmpty()){
                        toastMessage("Please choose a language and enter the beginning of song or its hymn nymber.");
                    }
                    else if (keyword.isEmpty()){
                        toastMessage("Please enter the beginning of song or its hymn number.");
                    }
                    else if (search_tag.isEmpty()){
                        toastMessage("Please choose a language to search.");
                    }
                }
            });
        }
    }

    private ClickEventsRunnable clickEventsRunnable = new ClickEventsRunnable();

    /**
     * The lyrics PDF is stored under the app's external files dir at album/name + " Lyrics.pdf";
     * it is opened directly if present, otherwise downloaded first when a network is available.
     */
    private void lyricsBtnClicked() {
        Log.d(TAG_2, "Clicked on lyrics menu item");
        // For album "Hindi" and song "Song A" this gives "Hindi/Song A Lyrics.pdf".
        String lyricsFileName = PlayerActivity.playedSong.getAlbum() + File.separator + PlayerActivity.playedSong.getName().concat(" Lyrics.pdf");
        File lyricsFile = new File(getExternalFilesDir(null), lyricsFileName);
        if(lyricsFile.exists()){
            Log.d(TAG_2, "Opening the lyrics file");
            toastMessage("Opening the lyrics file");
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.lanvirio.tpmapp.provider", lyricsFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // setFlags replaces any earlier flags, so the read grant must be added after it; the
            // grant lets the PDF viewer read the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e){
                toastMessage("Opening the lyrics failed -> Catch: " + e.getMessage());
            }
        }
        else{
            if(isInternetAvailable()) {
                Log.d(TAG_2, "Opening the lyrics file in few seconds");
                toastMessage("Opening the lyrics file in few seconds");
                String album = PlayerActivity.playedSong.getAlbum();
                String fileName = PlayerActivity.playedSong.getName() + " Lyrics";
                // Built from the full album path before it may be rewritten below, so the local
                // copy keeps the album's own folder.
                File path = new File(getExternalFilesDir(null), album);
                if(!path.exists()){
                    path.mkdirs();
                }
                // convention lyrics are all stored in one "Convention" folder
                if(album.contains("/")){
                    // For album "Convention/Hindi" the download reads Convention/Song A Lyrics,
                    // while the file is saved under Convention/Hindi locally.
                    album = "Convention";
                }
                // The remote object name has no ".pdf" extension; only the local file gets it.
                StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(album).child(fileName);
                // This is the same path as lyricsFile: extDir/album + "/" + name + " Lyrics.pdf".
                // That is why the success handler can open lyricsFile.
                File localFile = new File(path, fileName + ".pdf");
                // The listeners run later, after the download task finishes.
                storageReference.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        Log.d(TAG_2, "Lyrics download was a success");
                        Log.d(TAG_2, "Lyrics download path " + localFile);
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.lanvirio.tpmapp.provider", lyricsFile);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e){
                            toastMessage("Opening the lyrics failed -> Catch: " + e.getMessage());
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // On failure nothing is opened; the user gets only a toast.
                        Log.d(TAG_2, "Lyrics download was a failure " + e.getMessage());
                        Log.d(TAG_2, "Lyrics download path " + localFile);
                        toastMessage("Opening the lyrics file failed");
                    }
                });
            }
            else {
                Log.d(TAG_2, "Connect to the internet to see the lyrics");
                toastMessage("Connect to the internet to see the lyrics");
            }
        }
    }

    public void toastMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // to check whether internet is available
    public boolean isInternetAvailable() {
        try {
            // Returns false both when there is no active network and when the lookup throws.
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return network != null && network.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    // start the song cover clockwise rotation animation
    public void startClockwiseAnimation() {
        Log.d(TAG_2, "Clockwise rotation of song cover");
        // Each run starts from 0°, so the cover jumps back to 0° before turning one full turn in
        // one second; this plays when playback resumes.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(song_cover, "rotation", 0f, 360f);
        rotateAnimator.setDuration(1000); // Set the duration of the rotation animation in milliseconds

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotateAnimator);
        animatorSet.start();
    }

    // start the song cover anti-clockwise rotation animation
    private void startAntiClockwiseAnimation() {
        Log.d(TAG_2, "Anti-Clockwise rotation of song cover");
        // The mirror of the clockwise turn, going 0° to -360°; it plays when playback pauses.
        ObjectAnimator rotateAnimator = ObjectAnimator.ofFloat(song_cover, "rotation", 0f, -360f);
        rotateAnimator.setDuration(1000); // Set the duration of the rotation animation in milliseconds

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotateAnimator);
        animatorSet.start();
    }

    /**
     * Volatile because the main thread writes it while the poll's first pass reads it from a
     * background thread.
     */
    private volatile boolean stopThread = false;
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the poll on Back even before onStop runs.
        stopThread = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The poll checks this on its next pass and stops rescheduling; onStart clears it again.
        stopThread = true;
    }
}
