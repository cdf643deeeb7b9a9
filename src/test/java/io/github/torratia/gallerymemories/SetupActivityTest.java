package io.github.torratia.gallerymemories;

import static android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
import static android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static io.github.torratia.gallerymemories.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.Launcher.class)
public class SetupActivityTest {
    private static final int GRANT = FLAG_GRANT_READ_URI_PERMISSION
            | FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    private SharedPreferences prefs;

    @Before
    public void device() {
        Device.providers();
        prefs = MemoriesWidget.prefs(app());
    }

    private static ActivityController<SetupActivity> start(String action, int size, int id) {
        return Robolectric.buildActivity(SetupActivity.class,
                new Intent(app(), SetupActivity.class).setAction(action).putExtra("size", size)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    }

    private static SetupActivity add(int size) {
        return start(SetupActivity.FROM_CATALOG, size, -1).setup().get();
    }

    /** Taps the folder button and answers the picker with a result. */
    private static void pick(SetupActivity setup, String button, int result, Uri tree, int flags) {
        Screens.find(setup, button).performClick();
        Intent picker = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(setup).receiveResult(picker, result,
                tree == null ? null : new Intent().setData(tree).addFlags(flags));
    }

    private boolean anyPending() {
        return prefs.getAll().keySet().stream().anyMatch(key -> key.startsWith("pin/"));
    }

    @Test
    public void addsAWidgetFromTheCatalog() throws Exception {
        Uri trip = Device.folder("Trip", "a.png", "b.png");
        Device.Launcher launcher = Device.launcher();
        SetupActivity setup = add(42);
        assertTrue(Screens.texts(setup).contains("New 4 × 2 widget"));
        assertFalse(Screens.find(setup, "Add widget").isEnabled());
        pick(setup, "Choose folder", Activity.RESULT_OK, trip, GRANT);
        Screens.find(setup, "30 minutes").performClick();
        Screens.find(setup, "Add widget").performClick();
        assertEquals(MemoriesWidget.component(42), launcher.pinned);
        assertTrue(setup.isFinishing());
        String pending = prefs.getAll().keySet().stream().filter(key -> key.endsWith("/tree"))
                .findFirst().orElseThrow().replace("tree", "");
        assertEquals(trip.toString(), prefs.getString(pending + "tree", null));
        assertEquals(42, prefs.getInt(pending + "size", 0));

        Device.place(42, 7);
        launcher.callback.send(app(), 0,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        Device.settle();
        assertEquals(trip.toString(), prefs.getString("w7/tree", null));
        assertEquals(1_800_000L, prefs.getLong("w7/period", 0));
        assertFalse(anyPending());
        assertEquals(View.VISIBLE, Device.widget(7).findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void reconfiguresAPlacedWidget() throws Exception {
        Uri trip = Device.folder("Trip", "a.png");
        Device.place(22, 5);
        prefs.edit().putString("w5/tree", trip.toString()).putLong("w5/period", 3_600_000L)
                .putString("w5/current", "gone").apply();
        SetupActivity setup = start(SetupActivity.CONFIGURE, 22, 5).setup().get();
        assertTrue(Screens.texts(setup).contains("Widget settings"));
        assertTrue(((RadioButton) Screens.find(setup, "60 minutes")).isChecked());
        Screens.find(setup, "30 minutes").performClick();
        Screens.find(setup, "Folder: Trip");
        Screens.find(setup, "Save").performClick();
        assertTrue(setup.isFinishing());
        assertEquals(1_800_000L, prefs.getLong("w5/period", 0));
        assertEquals(trip.toString(), prefs.getString("w5/tree", null));
        assertFalse(prefs.contains("w5/current"));
        Device.settle();
        assertEquals(View.VISIBLE, Device.widget(5).findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void favoritesAskForImageAccessAndShowTheNewestFavorite() throws Exception {
        Device.mediaImage("old.png", 100, true);
        Uri newest = Device.mediaImage("new.png", 300, true);
        Device.mediaImage("plain.png", 500, false);
        Device.place(22, 3);
        SetupActivity setup = start(SetupActivity.CONFIGURE, 22, 3).setup().get();
        Screens.find(setup, "Favorites").performClick();
        Screens.find(setup, "Save").performClick();
        var request = shadowOf(setup).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions)
                .contains(Manifest.permission.READ_MEDIA_IMAGES));
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(app().getString(R.string.favorites_permission),
                ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("w3/tree", null));

        shadowOf(setup.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        setup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals(FavoritesSource.KEY, prefs.getString("w3/tree", null));
        Device.settle();
        assertEquals("external_primary:" + ContentUris.parseId(newest),
                prefs.getString("w3/current", null));
        assertEquals(View.VISIBLE, Device.widget(3).findViewById(R.id.photo).getVisibility());
    }

    @Test
    public void closesOnAnotherActionAnInvalidSizeOrAnotherPackagesWidget() {
        var info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        shadowOf(Device.widgets()).addBoundWidget(9, info);
        assertTrue(start(Intent.ACTION_VIEW, 22, -1).create().get().isFinishing());
        assertTrue(start(SetupActivity.FROM_CATALOG, 33, -1).create().get().isFinishing());
        assertTrue(start(SetupActivity.CONFIGURE, 22, 9).create().get().isFinishing());
        assertFalse(add(22).isFinishing());
    }

    @Test
    public void aCancelledOrGrantlessPickKeepsThePreviousFolder() throws Exception {
        SetupActivity setup = add(22);
        pick(setup, "Choose folder", Activity.RESULT_OK, Device.folder("Trip", "a.png"), GRANT);
        pick(setup, "Folder: Trip", Activity.RESULT_CANCELED, null, 0);
        pick(setup, "Folder: Trip", Activity.RESULT_OK, Device.folder("Home", "b.png"), 0);
        assertEquals(app().getString(R.string.folder_access_failed),
                ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.find(setup, "Folder: Trip").isShown());
    }

    @Test
    public void unsupportedOrRefusedPinningKeepsNoPendingEntry() throws Exception {
        Device.Launcher launcher = Device.launcher();
        launcher.setRequestPinAppWidgetSupported(false);
        SetupActivity setup = add(22);
        pick(setup, "Choose folder", Activity.RESULT_OK, Device.folder("Trip", "a.png"), GRANT);
        Screens.find(setup, "Add widget").performClick();
        assertEquals(app().getString(R.string.no_pinning), ShadowToast.getTextOfLatestToast());
        assertFalse(anyPending());
        launcher.setRequestPinAppWidgetSupported(true);
        launcher.refuses = true;
        Screens.find(setup, "Add widget").performClick();
        assertEquals(app().getString(R.string.pin_rejected), ShadowToast.getTextOfLatestToast());
        assertFalse(anyPending());
        assertFalse(setup.isFinishing());
    }

    @Test
    public void staleRequestsGoAtTheNextAddAndPinResultsNeedTheirTokenAndSize() throws Exception {
        Uri trip = Device.folder("Trip", "a.png");
        long now = System.currentTimeMillis();
        prefs.edit().putString("pin/old/tree", "old").putInt("pin/old/size", 22)
                .putLong("pin/old/created", now - 90_000_000L)
                .putString("pin/new/tree", trip.toString()).putInt("pin/new/size", 22)
                .putLong("pin/new/created", now - 3_600_000L).apply();
        Device.launcher();
        SetupActivity setup = add(22);
        pick(setup, "Choose folder", Activity.RESULT_OK, trip, GRANT);
        Screens.find(setup, "Add widget").performClick();
        assertFalse(prefs.contains("pin/old/tree") || prefs.contains("pin/old/created"));
        assertTrue(prefs.contains("pin/new/tree"));

        Device.place(22, 4);
        Device.place(44, 6);
        for (String[] result : new String[][]{{"gone", "4"}, {"new", "6"}}) {
            app().sendBroadcast(new Intent(app(), PinResult.class)
                    .setData(Uri.parse("memories://pin/" + result[0]))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(result[1])));
        }
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.contains("w4/tree") || prefs.contains("w6/tree"));
        assertTrue(prefs.contains("pin/new/tree"));
    }

    @Test
    public void choicesSurviveRecreation() throws Exception {
        var controller = start(SetupActivity.FROM_CATALOG, 22, -1).setup();
        pick(controller.get(), "Choose folder", Activity.RESULT_OK,
                Device.folder("Trip", "a.png"), GRANT);
        Screens.find(controller.get(), "60 minutes").performClick();
        SetupActivity again = controller.recreate().get();
        Screens.find(again, "Folder: Trip");
        assertTrue(((RadioButton) Screens.find(again, "60 minutes")).isChecked());
    }

    @Test
    public void theRepoButtonWithoutABrowserShowsNoBrowser() {
        shadowOf(setupApplication()).checkActivities(true);
        Screens.find(add(22), "Source code").performClick();
        assertEquals(app().getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    private static android.app.Application setupApplication() {
        return (android.app.Application) app();
    }
}
