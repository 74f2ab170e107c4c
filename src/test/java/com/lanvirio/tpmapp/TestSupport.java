package com.lanvirio.tpmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.karumi.dexter.Dexter;
import com.lanvirio.tpmapp.database.DatabaseInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Known state for each test, and waits for the threads that the activities start. */
final class TestSupport {
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "password1";

    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {DatabaseInstance.class, FirebaseAuth.class, FirebaseDatabase.class, Dexter.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps each authority's roots, which name the last test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The Snackbar queue is app-wide and would still hold the last test's Snackbar.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        if (PlayerActivity.mediaPlayer != null) PlayerActivity.mediaPlayer.release();
        PlayerActivity.mediaPlayer = null;
        PlayerActivity.playedSong = null;
        ListActivity.songList = new ArrayList<>();
        MainActivity.list.clear();
        MainActivity.repeatSong = false;
        System.setProperty("tpmapp.storage.dir", Files.createTempDirectory("bucket").toString());
    }

    static void signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD);
    }

    /** Stores an object in the storage stand-in's bucket. */
    static void storeObject(String path, String content) throws Exception {
        File file = new File(System.getProperty("tpmapp.storage.dir"), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    static void serverSong(String folder, String name, String url) {
        FirebaseDatabase.getInstance().getReference().child(folder).child(name).setValue(url);
    }

    /** Runs the main looper, and lets the activities' threads post to it, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /** Runs the action with no active network. */
    static void offline(ThrowingRunnable action) throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            action.run();
        } finally {
            shadowOf(manager).setActiveNetworkInfo(network);
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Opens a folder's list as MainActivity does, and waits until it has loaded. */
    static ListActivity openList(String rootFolder) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("root_folder", rootFolder);
        ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
        waitUntil(() -> list.progressBar.getVisibility() == View.GONE);
        return list;
    }

    /** The names on a list's rows, after a layout pass. */
    static List<String> rows(ListActivity list) {
        RecyclerView view = list.list_recycler_view;
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            names.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /** Starts, as the system would, the activity that the given one started last. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
