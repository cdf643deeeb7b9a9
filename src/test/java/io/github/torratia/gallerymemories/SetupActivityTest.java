/*
 * Tests the setup screen that picks a folder or favourites and a refresh period, in two modes.
 * FROM_CATALOG asks the launcher, the Device.Launcher shadow, to pin a new widget and parks the
 * choices under pin/<token>/ keys until PinResult arrives. CONFIGURE edits the w<id>/ keys of a
 * placed widget. Tests drive the screen by visible text, answer the folder picker with shadow
 * results, and settle IO before checking rendered widgets.
 */
package io.github.torratia.gallerymemories;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static io.github.torratia.gallerymemories.Device.app;
import static io.github.torratia.gallerymemories.Device.assertToast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Checkable;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Launcher.class)
public class SetupActivityTest {
    /**
     * Folder picks are answered with both flags; a pick without them keeps the previous folder.
     */
    private static final int GRANT = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    private SharedPreferences prefs;

    @Before
    public void device() {
        Device.providers();
        prefs = MemoriesWidget.prefs(app());
    }

    private static ActivityController<SetupActivity> start(String action, int size, int id) {
        // Size and widget id travel as extras; -1 marks that no widget is placed.
        return Robolectric.buildActivity(SetupActivity.class,
                new Intent(app(), SetupActivity.class).setAction(action).putExtra("size", size)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private static SetupActivity add(int size) {
        return start(SetupActivity.FROM_CATALOG, size, -1).setup().get();
    }

    /** Taps the folder button and answers the picker with the tree, or cancels it. */
    private static void pick(Activity setup, String button, Uri tree, int flags) {
        Screens.find(setup, button).performClick();
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A null tree answers the picker as cancelled; otherwise the result carries the tree with
        // the given flags.
        shadowOf(setup).receiveResult(picker, tree == null ? Activity.RESULT_CANCELED
                : Activity.RESULT_OK, new Intent().setData(tree).addFlags(flags));
    }

    private static SetupActivity addWithFolder() throws Exception {
        SetupActivity setup = add(22);
        pick(setup, "Choose folder", Device.folder("Trip", "a.png"), GRANT);
        return setup;
    }

    private boolean anyPending() {
        // Any key under pin/ means a pin request is still parked.
        return prefs.getAll().keySet().stream().anyMatch(key -> key.startsWith("pin/"));
    }

    @Test
    public void addsAWidgetFromTheCatalog() throws Exception {
        Uri trip = Device.folder("Trip", "a.png", "b.png");
        Device.Launcher launcher = Device.launcher();
        SetupActivity setup = add(42);
        // Size 42 is shown as 4 × 2.
        assertTrue(Screens.texts(setup).contains("New 4 × 2 widget"));
        // Add stays disabled until a folder is chosen.
        assertFalse(Screens.find(setup, "Add widget").isEnabled());
        pick(setup, "Choose folder", trip, GRANT);
        Screens.find(setup, "30 minutes").performClick();
        Screens.find(setup, "Add widget").performClick();
        assertEquals(MemoriesWidget.component(42), launcher.pinned);
        assertTrue(setup.isFinishing());
        // The pending prefix pin/<token>/ is recovered by stripping "tree" from the first key
        // ending in /tree.
        String pending = prefs.getAll().keySet().stream().filter(key -> key.endsWith("/tree"))
                .findFirst().orElseThrow().replace("tree", "");
        assertEquals(trip.toString(), prefs.getString(pending + "tree", null));
        assertEquals(42, prefs.getInt(pending + "size", 0));

        // Sending the kept callback with a placed id plays the launcher's confirmation; the parked
        // choices then move to w7/ keys.
        launcher.callback.send(app(), 0, new Intent()
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Device.place(42, 7)));
        Device.settle();
        assertEquals(trip.toString(), prefs.getString("w7/tree", null));
        // 30 minutes is stored as 1,800,000 ms.
        assertEquals(1_800_000L, prefs.getLong("w7/period", 0));
        assertFalse(anyPending());
        assertTrue(Device.showsPhoto(7));
    }

    @Test
    public void reconfiguresAPlacedWidget() throws Exception {
        Uri trip = Device.folder("Trip", "a.png");
        prefs.edit().putString("w5/tree", trip.toString()).putLong("w5/period", 3_600_000L)
                .putString("w5/current", "gone").apply();
        var setup = start(SetupActivity.CONFIGURE, 22, Device.place(22, 5)).setup().get();
        assertTrue(Screens.texts(setup).contains("Widget settings"));
        // The stored 3,600,000 ms appears as the 60 minutes option checked.
        assertTrue(((Checkable) Screens.find(setup, "60 minutes")).isChecked());
        // find throws when the label is missing, so this checks that the saved folder's name
        // shows.
        Screens.find(setup, "Folder: Trip");
        Screens.find(setup, "30 minutes").performClick();
        // The IO thread waits until Save's writes are read, so its redraw can't set current first.
        var hold = new CountDownLatch(1);
        MemoriesWidget.IO.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        Screens.find(setup, "Save").performClick();
        assertTrue(setup.isFinishing());
        assertEquals(1_800_000L, prefs.getLong("w5/period", 0));
        assertEquals(trip.toString(), prefs.getString("w5/tree", null));
        // Save drops current, so the next draw starts over from the folder.
        assertFalse(prefs.contains("w5/current"));
        hold.countDown();
        Device.settle();
        assertTrue(Device.showsPhoto(5));
    }

    @Test
    public void favoritesAskForImageAccessAndShowTheNewestFavorite() throws Exception {
        Device.mediaImage("old.png", 100, true);
        Uri newest = Device.mediaImage("new.png", 300, true);
        Device.mediaImage("plain.png", 500, false);
        var setup = start(SetupActivity.CONFIGURE, 22, Device.place(22, 3)).setup().get();
        Screens.find(setup, "Favorites").performClick();
        Screens.find(setup, "Save").performClick();
        // Saving favourites first requests image read permission.
        var request = shadowOf(setup).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_IMAGES));
        // With both permissions denied, a toast appears and nothing is saved.
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertToast(R.string.favorites_permission);
        assertNull(prefs.getString("w3/tree", null));

        // Once the app holds READ_MEDIA_IMAGES, one granted result next to a denied one is enough
        // to save the favourites key.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(FavoritesSource.KEY, prefs.getString("w3/tree", null));
        Device.settle();
        // The favourite modified at 300 beats the older favourite and the newer non-favourite; its
        // key joins the volume name and the row id.
        assertEquals("external_primary:" + ContentUris.parseId(newest),
                prefs.getString("w3/current", null));
        assertTrue(Device.showsPhoto(3));
    }

    @Test
    public void closesOnAnotherActionAnInvalidSizeOrAnotherPackagesWidget() {
        Device.place(new ComponentName("com.example.clock", "com.example.clock.Widget"), 9);
        // Each wrong start finishes in onCreate: another action, an unknown size 33, or an id
        // bound to another package's widget.
        assertTrue(start(Intent.ACTION_VIEW, 22, -1).create().get().isFinishing());
        assertTrue(start(SetupActivity.FROM_CATALOG, 33, -1).create().get().isFinishing());
        assertTrue(start(SetupActivity.CONFIGURE, 22, 9).create().get().isFinishing());
        assertFalse(add(22).isFinishing());
    }

    @Test
    public void aCancelledOrGrantlessPickKeepsThePreviousFolder() throws Exception {
        SetupActivity setup = addWithFolder();
        // Cancelling keeps Trip silently; a pick without grant flags shows an access toast and
        // also keeps it.
        pick(setup, "Folder: Trip", null, 0);
        pick(setup, "Folder: Trip", Device.folder("Home", "b.png"), 0);
        assertToast(R.string.folder_access_failed);
        Screens.find(setup, "Folder: Trip");
    }

    @Test
    public void unsupportedOrRefusedPinningKeepsNoPendingEntry() throws Exception {
        Device.Launcher launcher = Device.launcher();
        // This comes after launcher(), because that call turns pinning on.
        launcher.setRequestPinAppWidgetSupported(false);
        SetupActivity setup = addWithFolder();
        Screens.find(setup, "Add widget").performClick();
        assertToast(R.string.no_pinning);
        assertFalse(anyPending());
        launcher.setRequestPinAppWidgetSupported(true);
        // A refusal shows a toast, leaves no pending entry and keeps the screen open.
        launcher.refuses = true;
        Screens.find(setup, "Add widget").performClick();
        assertToast(R.string.pin_rejected);
        assertFalse(anyPending() || setup.isFinishing());
    }

    @Test
    public void staleRequestsGoAtTheNextAddAndPinResultsNeedTheirTokenAndSize() throws Exception {
        long now = System.currentTimeMillis();
        // The old request is 90,000,000 ms (25 hours) old and the new one is an hour old; the next
        // add drops only the old one.
        prefs.edit().putString("pin/old/tree", "old").putInt("pin/old/size", 22)
                .putLong("pin/old/created", now - 90_000_000L)
                .putString("pin/new/tree", "new").putInt("pin/new/size", 22)
                .putLong("pin/new/created", now - 3_600_000L).apply();
        Device.launcher();
        Screens.find(addWithFolder(), "Add widget").performClick();
        assertFalse(prefs.contains("pin/old/tree") || prefs.contains("pin/old/created"));
        assertTrue(prefs.contains("pin/new/tree"));

        // Widget 4 answers an unknown token, and widget 6 is 4 × 4 against a 2 × 2 request, so
        // neither gets settings and the request stays.
        int[] widgets = {Device.place(22, 4), Device.place(44, 6)};
        String[] tokens = {"gone", "new"};
        for (int i = 0; i < 2; i++) {
            app().sendBroadcast(new Intent(app(), PinResult.class)
                    .setData(Uri.parse("memories://pin/" + tokens[i]))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgets[i]));
        }
        // Broadcasts are delivered on the main looper, so it is idled before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("w4/tree") || prefs.contains("w6/tree"));
        assertTrue(prefs.contains("pin/new/tree"));
    }

    @Test
    public void choicesSurviveRecreation() throws Exception {
        var controller = start(SetupActivity.FROM_CATALOG, 22, -1).setup();
        pick(controller.get(), "Choose folder", Device.folder("Trip", "a.png"), GRANT);
        Screens.find(controller.get(), "60 minutes").performClick();
        // recreate destroys and rebuilds the activity, so the choices have to come back from saved
        // state.
        SetupActivity again = controller.recreate().get();
        Screens.find(again, "Folder: Trip");
        assertTrue(((Checkable) Screens.find(again, "60 minutes")).isChecked());
    }

    @Test
    public void theRepoButtonWithoutABrowserShowsNoBrowser() {
        // No activity resolves the browser intent under activity checking, so the button shows a
        // toast.
        shadowOf(app()).checkActivities(true);
        Screens.find(add(22), "Source code").performClick();
        assertToast(R.string.no_browser);
    }
}
