/*
 * Tests, under Robolectric, what the app's launcher activity does on start. Signed out, it
 * finishes and starts LoginActivity. Signed in, it shows three tile grids and a verse, and starts
 * Dexter's permission screen for storage. Denying storage only for now leads to a second request;
 * denying for good leads to none. setUp clears the shared singletons and statics first, because
 * the stubs and activities keep them for the whole process.
 */
package com.lanvirio.tpmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.karumi.dexter.DexterActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Takes the launcher activity from the package's launch intent, so the tests follow the
     * manifest's entry point rather than a named class.
     */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<Activity> type = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(type, launch);
    }

    @Test
    public void signedOutOpensLogin() throws Exception {
        // Only create() runs, so the test sees what onCreate alone starts before the activity
        // finishes.
        Activity activity = launcher().create().get();
        assertTrue(activity.isFinishing());
        List<String> started = new ArrayList<>();
        // Drains every started intent, because LoginActivity need not be the first one started.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(LoginActivity.class.getName()));
    }

    @Test
    public void signedInShowsGridsAndAsksForStorage() throws Exception {
        TestSupport.signIn();
        // setup() runs create, start and resume, so the grids have laid-out children to count.
        Activity activity = launcher().setup().get();
        String[] languages = {"Kannada", "Hindi", "Telugu", "Malayalam", "Tamil", "English"};
        // The convention and album grids each show the same six language tiles, in this order.
        assertTiles(activity.findViewById(R.id.convention_recycler_view), languages);
        assertTiles(activity.findViewById(R.id.album_recycler_view), languages);
        assertTiles(activity.findViewById(R.id.others_recycler_view), "Favourites");
        assertEquals(activity.getString(R.string.verse), ((TextView) activity.findViewById(R.id.verse_text)).getText().toString());
        // The first intent started is Dexter's screen, which asks for the storage permissions.
        assertEquals(DexterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedStorageIsAskedAgainUntilDeniedForGood() throws Exception {
        TestSupport.signIn();
        Activity activity = launcher().setup().get();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Denied while the rationale is still shown, so the app should ask again with a new Dexter
        // intent.
        deny(request, true);
        request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), request.getComponent().getClassName());
        // With no rationale after a denial, Dexter counts it as permanent, so no further request
        // should follow.
        deny(request, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Opens the permission screen that MainActivity started, and the user denies both permissions, for now or for good. */
    private static void deny(Intent request, boolean forNow) {
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, request).setup().get();
        for (String permission : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            // Dexter reads this flag after a denial: true means denied for now, false means denied
            // for good.
            shadowOf(dexter.getPackageManager()).setShouldShowRequestPermissionRationale(permission, forNow);
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        // The system's permission screen, started by the request, is not shown here.
        shadowOf(dexter).getNextStartedActivity();
        // Both results are denials, one for each of the two permissions that Dexter asked for,
        // returned with its own request code.
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Runs what Dexter and the app post to the main thread, so any new request is started
        // before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTiles(RecyclerView grid, String... labels) {
        // The counts must match, so an extra tile fails the test as well as a wrong label.
        assertEquals(labels.length, grid.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) grid.getChildAt(i).findViewById(R.id.tile_name)).getText().toString());
        }
    }
}
