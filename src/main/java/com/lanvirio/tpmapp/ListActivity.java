/*
 * Shows the songs of one folder, named by the launching intent, in a list, with a mini player for
 * the song PlayerActivity is playing. onStart starts four worker threads. Three of them pass their
 * work to the UI thread: one loads favourites from the local database, one loads any other folder
 * from Firebase (or from the database when offline) and syncs it into the database, and one polls
 * the player each second. The fourth wires the mini player buttons. tempList holds what the
 * adapter shows, the static songList is what a tapped song is opened from, and stopThread ends the
 * polling loop.
 */
package com.lanvirio.tpmapp;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.lanvirio.tpmapp.adapter.ListAdapter;
import com.lanvirio.tpmapp.database.DatabaseInstance;
import com.lanvirio.tpmapp.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListActivity extends AppCompatActivity implements ListAdapter.ItemClickListener
{
    private static final String TAG = "MyListActivity";

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and every delayed poll it runs lands on the UI thread.
     */
    private Handler handler = new Handler();
    private MiniPlayerRunnable miniPlayerRunnable = new MiniPlayerRunnable();
    private ClickEventsRunnable clickEventsRunnable = new ClickEventsRunnable();
    private FavSongsRunnable favSongsRunnable = new FavSongsRunnable();
    private PopulateItemsRunnable populateItemsRunnable = new PopulateItemsRunnable();
    private Thread callFirebaseThread;
    /**
     * Volatile because onStop and onBackPressed write it while the first poll reads it on a worker
     * thread; onStart resets it to false.
     */
    private volatile boolean stopThread = false;

    ListAdapter listAdapter;
    TextView playlist_name, empty_text;
    ImageButton back_button;
    /**
     * The list the adapter is given; it is cleared and refilled by the loaders, and sometimes
     * replaced by a list from the DAO.
     */
    List<Song> tempList = new ArrayList<>();
    /**
     * Static, so it outlives this activity; onItemClick and the favourites loader point it at the
     * list being shown, and the mini player's title click refills it from MainActivity.list.
     */
    static List<Song> songList = new ArrayList<>();
    RecyclerView list_recycler_view;
    LinearLayoutManager linearLayoutManager;
    ProgressBar progressBar;
    LinearLayout empty_playlist_banner;
    /**
     * first_download comes from a per-folder preference that defaults to true, so a folder's first
     * visit counts as a first download until a successful Firebase read clears it.
     */
    boolean first_download, from_search;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    View mask_view;
    /**
     * Set from the DAO count for the folder, or for favourites; the offline branch uses it to
     * choose between the banner and the stored songs.
     */
    int album_count_in_db;
    String search_keyword;
    DatabaseInstance databaseInstance;

    ViewStub mini_player_stub;
    View miniPlayer;
    TextView song_name;
    ImageView song_cover;
    ImageButton play_pause_button;
    ImageButton lyrics_button;
    String root_folder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The order matters: views must exist before getIntentData writes the title, and the
        // adapter must be set before onStart's loaders call addNewList.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initViews();
        initSharedPref();
        getIntentData();
        onClickEvents();
        populateAdapter();
    }

    private void initViews()
    {
        list_recycler_view = findViewById(R.id.list_recycler_view);
        playlist_name = findViewById(R.id.playlist_name);
        back_button = findViewById(R.id.back_button);
        progressBar = findViewById(R.id.progressBar);
        empty_playlist_banner = findViewById(R.id.empty_playlist_banner);
        empty_text = findViewById(R.id.empty_text);
        mask_view = findViewById(R.id.mask_view);
        databaseInstance = DatabaseInstance.getInstance(this);

        mini_player_stub = findViewById(R.id.mini_player_stub);
        // The stub is inflated at once, so the mini player's buttons and title can be looked up
        // here; its visibility is later toggled through the stub reference.
        miniPlayer = mini_player_stub.inflate();
        song_name = miniPlayer.findViewById(R.id.song_name);
        play_pause_button = miniPlayer.findViewById(R.id.play_pause_button);
        lyrics_button = miniPlayer.findViewById(R.id.lyrics_button);
        song_cover = miniPlayer.findViewById(R.id.song_cover);
    }

    private void initSharedPref()
    {
        sharedPreferences = getSharedPreferences("sharedData",MODE_PRIVATE);
        // The editor is kept for reuse when a folder's first download is recorded; applying it now
        // writes nothing because no change has been made yet.
        editor = sharedPreferences.edit();
        editor.apply();
    }

    private void getIntentData()
    {
        // root_folder must be present in the intent, because contains and equals are called on it
        // directly here and in the loaders.
        root_folder = getIntent().getStringExtra("root_folder");
        from_search = getIntent().getBooleanExtra("from_search",false);
        search_keyword = getIntent().getStringExtra("search_keyword");
        String title;
        // A nested folder shows its second path part as the title: "A/B" gives "B". A top-level
        // folder is prefixed instead: "Favourites" gives "All Favourites".
        if (root_folder.contains("/"))
        {
            title = root_folder.split("/")[1];
        }
        else
        {
            title = "All "+root_folder;
        }
        playlist_name.setText(title);
    }

    private void onClickEvents()
    {
        back_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
    }

    /**
     * The adapter gets this activity twice, as context and as the ItemClickListener that receives
     * onItemClick.
     */
    private void populateAdapter()
    {
        linearLayoutManager = new LinearLayoutManager(this);
        listAdapter = new ListAdapter(this,this);
        list_recycler_view.setLayoutManager(linearLayoutManager);
        list_recycler_view.setAdapter(listAdapter);
    }

    /**
     * Keeps the songs whose names contain the keyword, ignoring case: the keyword "love" keeps
     * "Endless Love" and drops "Hello".
     */
    private void filterListBySearch(String keyword, List<Song> passed_list)
    {
        // Both callers pass tempList itself, so the matches are collected in a separate list
        // first; clearing tempList before copying would empty the list being searched.
        List<Song> filtered_list = new ArrayList<>();
        Log.d(TAG,"---------------------------");
        for (Song item : passed_list)
        {
            if (item.getName().toLowerCase().contains(keyword.toLowerCase()))
            {
                filtered_list.add(item);
                Log.d(TAG,item.getName());
            }
        }
        tempList.clear();
        tempList.addAll(filtered_list);
        // With no matches the banner text is replaced with the search message and the spinner is
        // hidden, but the caller still passes the now empty tempList to the adapter.
        if (tempList.size() == 0)
        {
            empty_text.setText("The song you where searching for was not found.");
            empty_playlist_banner.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
        Log.d(TAG,"New list size "+tempList.size());
    }

    @Override
    public void onItemClick(int position)
    {
        // The mask view stays visible while the player opens and is hidden again by onStart when
        // this screen returns.
        mask_view.setVisibility(View.VISIBLE);
        // songList now refers to the same list object as tempList, so the player gets the list in
        // its on-screen order and the position matches the tapped row.
        songList = tempList;
        Log.d(TAG,"Clicked song "+tempList.get(position).getName());
        Intent player = new Intent(ListActivity.this, PlayerActivity.class);
        player.putExtra("position", position);
        startActivity(player);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mask_view.setVisibility(View.GONE);
        // The flag is raised so the first poll after each start refreshes the mini player's title
        // and button once.
        MainActivity.updateMiniPlayer = true;
        stopThread = false;
        // A tick still pending from before a quick stop is dropped, so only the new poll runs.
        handler.removeCallbacks(miniPlayerRunnable);
        // Each loader checks root_folder itself, so only one of the two list loaders does any work
        // for a given folder.
        new Thread(populateItemsRunnable).start();
        new Thread(miniPlayerRunnable).start();
        new Thread(clickEventsRunnable).start();
        new Thread(favSongsRunnable).start();
    }

    /**
     * Registers the mini player listeners from a worker thread; the listeners themselves run on
     * the UI thread when tapped.
     */
    private class ClickEventsRunnable implements Runnable
    {
        @Override
        public void run()
        {
            play_pause_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The static player is used directly, so this assumes a player exists; the
                    // stub is only shown by the poll when mediaPlayer is not null.
                    if (PlayerActivity.mediaPlayer.isPlaying())
                    {
                        PlayerActivity.mediaPlayer.pause();
                        play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                        song_name.setSelected(false);
                        // Pausing spins the cover one turn anticlockwise and resuming spins it one
                        // turn clockwise, and the title marquee (selected state) follows the play
                        // state.
                        startAntiClockwiseAnimation();
                    }
                    else
                    {
                        PlayerActivity.mediaPlayer.start();
                        play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                        song_name.setSelected(true);
                        startClockwiseAnimation();
                    }
                }
            });
            lyrics_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    lyricsBtnClicked();
                }
            });
            song_name.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // songList is cleared and refilled in place, so any list sharing that object,
                    // such as tempList after a tap, changes with it.
                    songList.clear();
                    songList.addAll(MainActivity.list);
                    Log.d(TAG,"Clicked song "+MainActivity.list.get(MainActivity.tempPosition).getName());
                    Intent player = new Intent(ListActivity.this, PlayerActivity.class);
                    // Opens the player at MainActivity.tempPosition within MainActivity.list, the
                    // song the mini player shows, rather than at a row of this screen.
                    player.putExtra("position", MainActivity.tempPosition);
                    startActivity(player);
                }
            });
        }
    }

    /**
     * A self-rescheduling poll. The first run is on the worker thread started by onStart, and
     * later runs come from handler.postDelayed on the main thread, one per second, until
     * stopThread is true.
     */
    private class MiniPlayerRunnable implements Runnable
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (PlayerActivity.mediaPlayer != null)
                    {
                        // The flag is cleared as soon as it is read, so the title and icon are
                        // redrawn only when other code raises it again, not on every tick.
                        if (MainActivity.updateMiniPlayer)
                        {
                            MainActivity.updateMiniPlayer = false;
                            mini_player_stub.setVisibility(View.VISIBLE);
                            song_name.setText(PlayerActivity.playedSong.getName());
                            if (PlayerActivity.mediaPlayer.isPlaying())
                            {
                                play_pause_button.setImageResource(R.drawable.outline_pause_circle_filled_24);
                                song_name.setSelected(true);
                            }
                            else
                            {
                                play_pause_button.setImageResource(R.drawable.outline_play_circle_filled_24);
                                song_name.setSelected(false);
                            }
                        }

                    }
                    else
                    {
                        mini_player_stub.setVisibility(View.GONE);
                    }
                }
            });

            // stopThread is checked after the UI update has been queued, so the tick that sees it
            // still updates the mini player once and then does not reschedule.
            if (stopThread)
            {
                Log.d(TAG, "MiniPlayerRunnable stopped");
            }
            else
            {
                handler.postDelayed(this,1000);
            }
        }
    }

    /**
     * Does work only for the "Favourites" folder and reads the database on the UI thread through
     * runOnUiThread.
     */
    private class FavSongsRunnable implements Runnable
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (root_folder.equals("Favourites"))
                    {
                        tempList.clear();
                        album_count_in_db = 0;
                        // The count decides between the empty banner and a full load, so the
                        // favourite rows are fetched only when at least one exists.
                        album_count_in_db = databaseInstance.getDao().getFavSongCount(true);
                        if (album_count_in_db == 0)
                        {
                            Log.d(TAG,"No favourite songs");
                            empty_text.setText("You have no favourite songs");
                            empty_playlist_banner.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // Here tempList is empty, so reversing it does nothing and the adapter
                            // is handed an empty list, which clears any earlier rows.
                            Collections.reverse(tempList);
                            listAdapter.addNewList(tempList);
                        }
                        else
                        {
                            // MainActivity.favSong marks that the list being shown is the
                            // favourites list; the other loader sets it to false.
                            MainActivity.favSong = true;
                            empty_playlist_banner.setVisibility(View.GONE);
                            Log.d(TAG,"Showing favourite songs");
                            tempList = databaseInstance.getDao().getFavSongs(true);
                            Log.d(TAG,"Fav song size "+tempList.size());
                            // songList and tempList share one object, so the reverse on the next
                            // line also reverses songList: the adapter and the player both see the
                            // DAO's order reversed.
                            songList = tempList;
                            Collections.reverse(tempList);
                            listAdapter.addNewList(tempList);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads any folder other than "Favourites". Online, it reads the folder once from Firebase and
     * writes it into the database. Offline, it shows the stored songs if there are any. The search
     * filter and the top-level reversal are applied in the same way on both paths.
     */
    private class PopulateItemsRunnable implements Runnable
    {
        @Override
        public void run()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!root_folder.equals("Favourites"))
                    {
                        tempList.clear();
                        MainActivity.favSong = false;
                        first_download = sharedPreferences.getBoolean("first_download_of_" + root_folder, true);
                        // Read before the connectivity check because only the offline branch uses
                        // it, to tell an empty folder from a folder with stored songs.
                        album_count_in_db = databaseInstance.getDao().getCountByAlbum(root_folder);
                        if (isInternetAvailable())
                        {
                            if (first_download)
                            {
                                Toast.makeText(ListActivity.this,"Fetching data from server.",Toast.LENGTH_SHORT).show();
                            }
                            // Single-value read: the listener fires once with the folder's current
                            // children and is not kept for later changes.
                            FirebaseDatabase.getInstance().getReference().child(root_folder).addListenerForSingleValueEvent(new ValueEventListener()
                            {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot)
                                {
                                    if (snapshot.exists())
                                    {
                                        // On a first download the preference is cleared before
                                        // parsing, so later visits take the sync branch below even
                                        // if this snapshot held no songs.
                                        if (first_download)
                                        {
                                            Log.d(TAG,"first download");
                                            Log.d(TAG,"So showing song from firebase");
                                            editor.putBoolean("first_download_of_" + root_folder, false);
                                            editor.apply();
                                            for (DataSnapshot child : snapshot.getChildren())
                                            {
                                                // Children whose keys contain "Lyrics" are skipped;
                                                // each other child becomes an unfavourited audio
                                                // Song built from its key and string value.
                                                if (!child.getKey().contains("Lyrics"))
                                                {
                                                    Song item = new Song(child.getKey(), child.getValue(String.class), "audio", root_folder, false);
                                                    tempList.add(item);
                                                }
                                            }

                                            if (!tempList.isEmpty())
                                            {
                                                for (Song song : tempList)
                                                {
                                                    databaseInstance.getDao().insertSong(song);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            Log.d(TAG,"Not first download");

                                            for (DataSnapshot child : snapshot.getChildren())
                                            {
                                                if (!child.getKey().contains("Lyrics"))
                                                {
                                                    Song item = new Song(child.getKey(), child.getValue(String.class), "audio", root_folder, false);
                                                    tempList.add(item);
                                                }
                                            }

                                            // Stored songs are read before the album is deleted,
                                            // so their favourite flags can be carried over to the
                                            // re-inserted rows.
                                            List<Song> oldSongs = databaseInstance.getDao().getSongsByAlbum(root_folder);
                                            databaseInstance.getDao().deleteAlbum(root_folder);
                                            // re-insert the album, keeping the favourite flag of songs already stored
                                            for (Song firebaseSong : tempList)
                                            {
                                                boolean alreadyAvailable = false;
                                                Song song = new Song();
                                                for (Song oldSong : oldSongs)
                                                {
                                                    // Matching is by exact name. Example: stored "A"
                                                    // (favourite) and "B", server has "A" and "C": after
                                                    // the loop "A" is stored as favourite, "C" as not
                                                    // favourite, and "B" is gone.
                                                    if (firebaseSong.getName().equals(oldSong.getName()))
                                                    {
                                                        alreadyAvailable = true;
                                                        song.setName(firebaseSong.getName());
                                                        song.setUrl(firebaseSong.getUrl());
                                                        song.setType(firebaseSong.getType());
                                                        song.setAlbum(firebaseSong.getAlbum());
                                                        song.setFavourite(oldSong.isFavourite());
                                                    }
                                                }
                                                if (alreadyAvailable)
                                                {
                                                    Log.d(TAG,"Old Song: "+song.getName()+" "+song.isFavourite());
                                                    databaseInstance.getDao().insertSong(song);
                                                }
                                                else
                                                {
                                                    Log.d(TAG,"New Song: "+song.getName()+" "+song.isFavourite());
                                                    databaseInstance.getDao().insertSong(firebaseSong);
                                                }
                                            }
                                        }
                                    }
                                    // If the snapshot did not exist, tempList is still empty from
                                    // the clear above, so the banner is shown.
                                    if (tempList.size() == 0)
                                    {
                                        Log.d(TAG,"No songs found in DB");
                                        empty_playlist_banner.setVisibility(View.VISIBLE);
                                    }
                                    else
                                    {
                                        empty_playlist_banner.setVisibility(View.GONE);
                                        if (from_search)
                                        {
                                            filterListBySearch(search_keyword,tempList);
                                        }
                                    }

                                    // Only top-level folders (no "/") are reversed before display;
                                    // nested folders keep the order they were read in.
                                    if (!root_folder.contains("/"))
                                    {
                                        Collections.reverse(tempList);
                                    }
                                    listAdapter.addNewList(tempList);
                                    progressBar.setVisibility(View.GONE);
                                }
                                @Override
                                public void onCancelled(@NonNull DatabaseError error)
                                {
                                    // Nothing was read, so the banner shows instead of the list.
                                    empty_playlist_banner.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                        else
                        {
                            // This branch already runs on the UI thread; the nested runOnUiThread
                            // runs its body at once.
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Log.d(TAG,"no internet connection");
                                    // With no connection and no earlier download nothing is
                                    // loaded: only a toast is shown, and the list and banner stay
                                    // as they were.
                                    if (first_download)
                                    {
                                        toastMessage("Need Internet Connection");
                                    }
                                    else
                                    {
                                        if (album_count_in_db == 0)
                                        {
                                            empty_playlist_banner.setVisibility(View.VISIBLE);
                                            toastMessage("Need Internet Connection");
                                        }
                                        else
                                        {
                                            Log.d(TAG,"but songs available in DB");
                                            empty_playlist_banner.setVisibility(View.GONE);
                                            // tempList is replaced by the DAO's list for the
                                            // folder and is then filtered and reversed by the same
                                            // rules as the online path.
                                            tempList = databaseInstance.getDao().getSongsByAlbum(root_folder);
                                            if (from_search)
                                            {
                                                filterListBySearch(search_keyword,tempList);
                                            }
                                            if (!root_folder.contains("/"))
                                            {
                                                Collections.reverse(tempList);
                                            }
                                            listAdapter.addNewList(tempList);
                                        }
                                    }
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Opens the playing song's lyrics PDF from the app's external files folder. If the file is not
     * there, it first downloads it from Firebase Storage and opens it when the download succeeds.
     */
    private void lyricsBtnClicked()
    {
        Log.d(TAG, "Clicked on lyrics menu item");
        String album = PlayerActivity.playedSong.getAlbum();
        String name = PlayerActivity.playedSong.getName();
        // Example: album "X" and song "Y" give "X/Y Lyrics.pdf" under getExternalFilesDir(null).
        String path = album + File.separator + name.concat(" Lyrics.pdf");
        File lyricsFile = new File(getExternalFilesDir(null), path);
        if (lyricsFile.exists())
        {
            Log.d(TAG, "Opening the lyrics file");
            toastMessage("Opening the lyrics file");
            // The authority string must match the FileProvider declared for the app, otherwise
            // getUriForFile cannot build a content URI for the file.
            Uri file = FileProvider.getUriForFile(getApplicationContext(), "com.lanvirio.tpmapp.provider", lyricsFile);
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(file, "application/pdf");
            target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Read permission is granted to the viewer app for this URI only, so the PDF can be
            // opened without making the file public.
            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try
            {
                startActivity(target);
            } catch (ActivityNotFoundException error)
            {
                toastMessage("Opening the lyrics failed -> Catch: " + error.getMessage());
            }
        }
        else
        {
            if (isInternetAvailable())
            {
                Log.d(TAG, "Opening the lyrics file in few seconds");
                toastMessage("Opening the lyrics file in few seconds");

                String folderName = PlayerActivity.playedSong.getAlbum();
                String fileName = PlayerActivity.playedSong.getName() + " Lyrics";
                File localFolder = new File(getExternalFilesDir(null), folderName);
                // mkdirs also creates missing parent folders, which nested album paths such as
                // "X/Y" need before the download writes into them.
                if (!localFolder.exists())
                {
                    localFolder.mkdirs();
                }
                // Only the remote path changes: a nested album "X/Y" is fetched from
                // "Convention/<song> Lyrics", while the local copy still goes under X/Y.
                if (folderName.contains("/"))
                {
                    folderName = "Convention";
                }
                StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(folderName).child(fileName);
                // This is the same path as lyricsFile: album plus name plus " Lyrics.pdf". That is
                // why the success handler can open lyricsFile.
                File localFile = new File(localFolder, fileName + ".pdf");
                storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
                {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
                    {
                        Log.d(TAG, "Lyrics download was a success");
                        Log.d(TAG, "Lyrics download path " + localFile);
                        // The URI is built from lyricsFile; it names the same file the download
                        // just wrote.
                        Uri file = FileProvider.getUriForFile(getApplicationContext(), "com.lanvirio.tpmapp.provider", lyricsFile);
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(file, "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try
                        {
                            startActivity(target);
                        } catch (ActivityNotFoundException error)
                        {
                            toastMessage("Opening the lyrics failed -> Catch: " + error.getMessage());
                        }                    }
                }).addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {
                        // On failure nothing is opened; a later tap tries the download again
                        // because lyricsFile is still checked first.
                        Log.d(TAG, "Lyrics download was a failure " + e.getMessage());
                        Log.d(TAG, "Lyrics download path " + localFile);
                        toastMessage("Opening the lyrics file failed");
                    }
                });
            }
            else
            {
                Log.d(TAG, "Connect to the internet to see the lyrics");
                toastMessage("Connect to the internet to see the lyrics");
            }
        }
    }

    public void toastMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public boolean isInternetAvailable()
    {
        // Stays false on any exception.
        boolean found = false;
        try
        {
            // connectivity check by the system's active network, which does not block
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // isConnected reports the link state of the active network only; it does not prove
            // that Firebase can be reached.
            found = (network != null && network.isConnected());
        } catch (Exception ignored) {}
        return found;
    }

    public void startClockwiseAnimation()
    {
        Log.d(TAG,"Clockwise rotation of song cover");
        // Starts at 0 each time, so the cover snaps back to its upright angle and makes one full
        // 360-degree turn in 1000 ms.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(song_cover, "rotation", 0f, 360f);
        rotation.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotation);
        animatorSet.start();
    }

    private void startAntiClockwiseAnimation()
    {
        Log.d(TAG,"Anti-Clockwise rotation of song cover");
        // Mirror of the clockwise spin: one full turn to -360 degrees in 1000 ms, starting from 0.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(song_cover, "rotation", 0f, -360f);
        rotation.setDuration(1000);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(rotation);
        animatorSet.start();
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Marks the poll to stop; onStop will also set it when the activity stops.
        stopThread=true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The poll reschedules at most once more after this and then ends; onStart clears any tick
        // still pending before starting a new one.
        stopThread=true;
    }
}
