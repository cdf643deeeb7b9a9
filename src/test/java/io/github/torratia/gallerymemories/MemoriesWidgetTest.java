/*
 * Tests the 2 × 2 widget end to end. Per-widget settings go into the widget prefs under
 * w<id>/tree, period, current and shown, and Device.place binds the id. Each test then sends
 * broadcasts to the provider and settles the IO and main threads before reading the rendered view.
 * The tests cover fitting the newest photo, the tap intent, status messages, exposure throttling,
 * cleanup on delete, the periodic refresh job and period resets after a package update.
 */
package io.github.torratia.gallerymemories;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static io.github.torratia.gallerymemories.Device.app;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoriesWidgetTest {
    private static final ComponentName W22 = MemoriesWidget.component(22);
    private SharedPreferences prefs;
    private Uri trip;

    @Before
    public void device() throws Exception {
        Device.providers();
        prefs = MemoriesWidget.prefs(app());
        // c.png is the newest, so it shows first, and the exposure test expects b.png next.
        trip = Device.folder("Trip", "a.png", "b.png", "c.png");
    }

    /** Places a 2 × 2 widget showing a folder, with a period in ms. */
    private int place(int id, Object folder, long period) {
        // String.valueOf accepts either a tree Uri or the FavoritesSource key as the folder.
        prefs.edit().putString("w" + id + "/tree", String.valueOf(folder))
                .putLong("w" + id + "/period", period).apply();
        return Device.place(22, id);
    }

    /** Sends a broadcast with the widget ids, and the first as the id that a deletion names. */
    private static void send(String action, ComponentName to, int... ids) throws Exception {
        // EXTRA_APPWIDGET_ID carries the first id because a deletion names one widget, or -1 when
        // no ids are given; settling afterwards means handling has finished before state is read.
        app().sendBroadcast(new Intent(action).setComponent(to)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                .putExtra(EXTRA_APPWIDGET_ID, ids.length > 0 ? ids[0] : -1));
        Device.settle();
    }

    private static void update(int... ids) throws Exception {
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, W22, ids);
    }

    private static String status(int id) {
        TextView status = Device.widget(id).findViewById(R.id.status);
        // Null stands for a hidden status line, so tests compare against null when a photo shows.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
    }

    private static Bitmap photo(int id) {
        ImageView photo = Device.widget(id).findViewById(R.id.photo);
        return ((BitmapDrawable) photo.getDrawable()).getBitmap();
    }

    private static JobScheduler jobs() {
        return app().getSystemService(JobScheduler.class);
    }

    private String current(int id) {
        return prefs.getString("w" + id + "/current", null);
    }

    @Test
    public void drawsTheNewestPhotoFittedToTheWidgetAndATapOpensIt() throws Exception {
        var options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
        Device.widgets().updateAppWidgetOptions(place(1, trip, 200_000L), options);
        update(1);
        assertNull(status(1));
        // Fitting the 400 × 300 photo into 100 by 100 is width-bound, so the bitmap is 100 wide.
        assertEquals(100, photo(1).getWidth());
        // Current holds the document id of the shown photo, the newest file.
        assertEquals("primary:DCIM/Trip/c.png", current(1));
        Device.widget(1).performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        // The tap opens the photo in an external viewer with its document URI, its MIME type and a
        // read grant, so the viewer can read the URI.
        assertEquals("com.miui.gallery.activity.ExternalPhotoPageActivity",
                tap.getComponent().getClassName());
        assertTrue(tap.getDataString().endsWith("Trip%2Fc.png"));
        assertEquals("image/png", tap.getType());
        assertTrue((tap.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 300);
        Device.widgets().updateAppWidgetOptions(1, options);
        // An options-changed broadcast redraws at the new size: fitting 400 × 300 into 300 by 150
        // is height-bound, giving 200 × 150.
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .setComponent(W22).putExtra(EXTRA_APPWIDGET_ID, 1)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Device.settle();
        assertEquals(150, photo(1).getHeight());
    }

    @Test
    public void showsWhyNoPhotoShowsAndSkipsPhotosThatWontDecode() throws Exception {
        // Widget 1 has no saved settings at all.
        Device.place(22, 1);
        place(2, Device.folder("Empty"), 200_000L);
        place(3, Uri.parse(trip.toString().replace("Trip", "Gone")), 200_000L);
        place(4, Device.folder("Mixed", "x.png", "y.bad.jpg"), 200_000L);
        place(5, Device.folder("Broken", "z.bad.jpg"), 200_000L);
        place(6, FavoritesSource.KEY, 200_000L);
        update(1, 2, 3, 4, 5, 6);
        // Expected status by id, 0 meaning none: no folder set, an empty folder, a folder that no
        // longer exists, a mixed folder that shows a photo, a folder of undecodable files, and
        // favourites without image permission.
        int[] expected = {R.string.choose_empty, R.string.folder_empty, R.string.reselect_folder,
                0, R.string.open_failed, R.string.need_favorites};
        for (int id = 1; id <= 6; id++) {
            int text = expected[id - 1];
            assertEquals(text == 0 ? null : app().getString(text), status(id));
        }
        // y.bad.jpg is newer but fails to decode, so x.png is shown instead.
        assertEquals("primary:DCIM/Mixed/x.png", current(4));
        // A tap on a widget without settings opens setup in configure mode for that id.
        Device.widget(1).performClick();
        Intent tap = shadowOf(app()).getNextStartedActivity();
        assertEquals(SetupActivity.CONFIGURE, tap.getAction());
        assertEquals(1, tap.getIntExtra(EXTRA_APPWIDGET_ID, 0));
    }

    @Test
    public void launcherExposureAdvancesOwnWidgetsAtMostOnceInTenSeconds() throws Exception {
        update(place(1, trip, 200_000L));
        // Widget 2 belongs to another package's provider, so the exposure leaves its current value
        // alone despite its prefs.
        Device.place(new ComponentName("com.example.clock", "com.example.clock.Widget"), 2);
        // Zeroing w1/shown puts the last display far in the past.
        prefs.edit().putString("w2/tree", trip.toString()).putString("w2/current", "mine")
                .putLong("w1/shown", 0).apply();
        send(MemoriesWidget.MIUI_EXPOSURE, W22, 1, 2);
        assertEquals("primary:DCIM/Trip/b.png", current(1));
        assertEquals("mine", current(2));
        // Even with shown zeroed again, an exposure right after the first keeps b.png, so the
        // ten-second limit does not rest on the stored shown time alone.
        prefs.edit().putLong("w1/shown", 0).apply();
        send(MemoriesWidget.MIUI_EXPOSURE, W22, 1);
        assertEquals("primary:DCIM/Trip/b.png", current(1));
    }

    @Test
    public void removingAWidgetDropsItsStateAndTheJobWhenNoneNeedsIt() throws Exception {
        // Periods of 30 and 15 minutes both keep the refresh job scheduled.
        update(place(1, trip, 1_800_000L), place(2, trip, 900_000L));
        assertNotNull(jobs().getPendingJob(MemoriesWidget.JOB));
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, W22, 1);
        // Deleting widget 1 drops all four of its keys, while widget 2 still needs the job.
        for (String key : new String[]{"tree", "period", "current", "shown"}) {
            assertFalse(prefs.contains("w1/" + key));
        }
        assertNotNull(jobs().getPendingJob(MemoriesWidget.JOB));
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, W22, 2);
        assertNull(jobs().getPendingJob(MemoriesWidget.JOB));
    }

    @Test
    public void theBackgroundJobRefreshesWidgetsAndEndsWhenNoneWantsIt() throws Exception {
        place(1, trip, 900_000L);
        MemoriesWidget.schedule(app());
        var job = jobs().getPendingJob(MemoriesWidget.JOB);
        // The job interval follows the 15-minute period, and the job persists across reboots.
        assertEquals(900_000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(RefreshJob.class.getName(), job.getService().getClassName());
        var service = Robolectric.buildService(RefreshJob.class).create().get();
        // True means the work goes on asynchronously; once settled, the service has finished the
        // job itself.
        assertTrue(service.onStartJob(null));
        Device.settle();
        assertTrue(Device.showsPhoto(1) && shadowOf(service).getIsJobFinished());
        // With the only widget at 200,000 ms, the next run leaves no pending job, so that period
        // does not use the job.
        prefs.edit().putLong("w1/period", 200_000L).apply();
        service.onStartJob(null);
        Device.settle();
        assertNull(jobs().getPendingJob(MemoriesWidget.JOB));
    }

    @Test
    public void afterAnUpdateFifteenMinutePeriodsResetOnceAndWidgetsRedraw() throws Exception {
        place(1, trip, 900_000L);
        var receiver = new ComponentName(app(), RefreshAfterUpdate.class);
        // Boot completed neither redraws nor resets, so the widget view stays null.
        send(Intent.ACTION_BOOT_COMPLETED, receiver);
        assertNull(Device.widget(1));
        // A package replacement turns the 15-minute period into 200,000 ms and redraws the widget.
        send(Intent.ACTION_MY_PACKAGE_REPLACED, receiver);
        assertEquals(200_000L, prefs.getLong("w1/period", 0));
        assertTrue(Device.showsPhoto(1));
        // After a second replacement the 900,000 ms set again is kept, so the reset runs only
        // once, and the job returns for that period.
        prefs.edit().putLong("w1/period", 900_000L).apply();
        send(Intent.ACTION_MY_PACKAGE_REPLACED, receiver);
        assertEquals(900_000L, prefs.getLong("w1/period", 0));
        assertNotNull(jobs().getPendingJob(MemoriesWidget.JOB));
    }
}
