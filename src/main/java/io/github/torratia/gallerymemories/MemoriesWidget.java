/*
 * An app widget provider, with one subclass per widget size, that shows a rotating photo from a
 * chosen folder or from MediaStore favourites. Each widget's state sits in the "widget-state"
 * preferences under "w<id>/" keys: tree, period, current and shown. refresh loads the photo list,
 * asks PhotoRotation which photo to show, decodes a thumbnail into RemoteViews and sets the tap
 * target. It runs on the single IO thread through goAsync from onUpdate, from size changes and
 * from a launcher exposure broadcast. schedule keeps one persisted periodic job only while some
 * widget's period reaches the 15-minute floor.
 */
package io.github.torratia.gallerymemories;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class MemoriesWidget extends AppWidgetProvider {
    /**
     * Both the cancel and the schedule calls in schedule use this one job id, so there is only
     * ever a single background job.
     */
    static final int JOB = 404;
    static final String PKG = "io.github.torratia.gallerymemories";
    static final String MIUI_EXPOSURE = "miui.appwidget.action.APPWIDGET_UPDATE";
    /**
     * Each value matches a nested subclass name such as W22; component builds class names from it,
     * so a new size also needs a matching subclass.
     */
    static final int[] SIZES = {22, 23, 42, 44};
    /**
     * Holds the last exposure refresh time per widget, in elapsedRealtime milliseconds; it lives
     * only in memory, so the first broadcast after a process restart always refreshes.
     */
    private static final Map<Integer, Long> exposure = new HashMap<>();
    /**
     * One worker thread runs refreshes one at a time, so reading and writing a widget's current
     * and shown keys never interleave.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    static long period(Context c, int widget) {
        // The default of 200000 ms is below the 900000 ms floor, so new widgets do not refresh in
        // the background.
        return prefs(c).getLong("w" + widget + "/period", PhotoRotation.DEFAULT_DELAY_MS);
    }

    static boolean backgroundEnabled(Context c, int widget) {
        // 900000 ms is 15 minutes, the shortest periodic interval JobScheduler allows, and also
        // the period used in schedule.
        return period(c, widget) >= 900000L;
    }

    /** Once, resets periods stored at 15 minutes to the current default. */
    static void migrateDefaults(Context c) {
        var prefs = prefs(c);
        if (prefs.getBoolean("exposure-default-v4", false)) {
            return;
        }
        var editor = prefs.edit();
        for (var entry : prefs.getAll().entrySet()) {
            if (entry.getKey().matches("w[0-9]+/period")
                    && Long.valueOf(PhotoRotation.LEGACY_DELAY_MS).equals(entry.getValue())) {
                editor.putLong(entry.getKey(), PhotoRotation.DEFAULT_DELAY_MS);
            }
        }
        editor.putBoolean("exposure-default-v4", true).apply();
    }

    static boolean validSize(int size) {
        for (int candidate : SIZES) {
            if (candidate == size) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static final class W22 extends MemoriesWidget {}

    @SuppressWarnings("unused")
    public static final class W23 extends MemoriesWidget {}

    @SuppressWarnings("unused")
    public static final class W42 extends MemoriesWidget {}

    @SuppressWarnings("unused")
    public static final class W44 extends MemoriesWidget {}

    static ComponentName component(int size) {
        // The package is fixed in code and "$W" names the nested class, so a different application
        // id would resolve to no widgets.
        return new ComponentName(PKG, PKG + ".MemoriesWidget$W" + size);
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("widget-state", Context.MODE_PRIVATE);
    }

    /**
     * Any widget at or above the floor keeps the job; the pending-job check avoids scheduling it
     * again, because schedule replaces an existing job with the same id and restarts its timing.
     */
    static void schedule(Context c) {
        var jobs = c.getSystemService(JobScheduler.class);
        if (jobs == null) {
            return;
        }
        var manager = AppWidgetManager.getInstance(c);
        boolean active = false;
        for (int size : SIZES) {
            for (int widget : manager.getAppWidgetIds(component(size))) {
                if (backgroundEnabled(c, widget)) {
                    active = true;
                }
            }
        }
        if (!active) {
            jobs.cancel(JOB);
        } else if (jobs.getPendingJob(JOB) == null) {
            jobs.schedule(new JobInfo.Builder(JOB,
                            new ComponentName(c, RefreshJob.class))
                    .setPeriodic(900000L)
                    .setPersisted(true)
                    .build());
        }
    }

    static void refresh(Context c, int widget) {
        refresh(c, widget, false);
    }

    /**
     * launcherExposed is true only for the exposure broadcast, and it picks the VISIBLE trigger
     * instead of BACKGROUND.
     */
    static void refresh(Context c, int widget, boolean launcherExposed) {
        var preferences = prefs(c);
        var manager = AppWidgetManager.getInstance(c);
        var info = manager.getAppWidgetInfo(widget);
        // Ids that no longer exist, or that belong to another package's widget, are ignored
        // without drawing.
        if (info == null || !PKG.equals(info.provider.getPackageName())) {
            return;
        }
        String state = "w" + widget + "/";
        String folder = preferences.getString(state + "tree", null);
        RemoteViews views = new RemoteViews(PKG, R.layout.memories);
        // Starts from the empty state (status shown, photo hidden) so every failure path leaves a
        // message and only a successful decode swaps the two.
        views.setViewVisibility(R.id.photo, View.GONE);
        views.setViewVisibility(R.id.status, View.VISIBLE);
        views.setTextViewText(R.id.status,
                c.getString(folder == null
                        ? R.string.choose_empty
                        : R.string.folder_empty));
        Uri opened = null;
        boolean favorites = FavoritesSource.KEY.equals(folder);
        if (folder != null) {
            try {
                if (favorites) {
                    views.setTextViewText(R.id.status,
                            c.getString(R.string.favorites_empty));
                }
                List<AlbumSource.Photo> photos = favorites
                        ? FavoritesSource.photos(c)
                        : AlbumSource.photos(c.getContentResolver(), Uri.parse(folder));
                String currentKey = preferences.getString(state + "current", null);
                long now = System.currentTimeMillis();
                long reference = now;
                long previousShownAt = preferences.getLong(state + "shown", 0);
                long rotationPeriod = period(c, widget);
                if (!launcherExposed && rotationPeriod < 900000L
                        && currentKey != null) {
                    // Below the background floor, background refreshes measure from the last shown time
                    reference = previousShownAt;
                }
                var selection = PhotoRotation.advance(
                        photos.stream().map(AlbumSource.Photo::key).collect(Collectors.toList()),
                        currentKey,
                        previousShownAt,
                        reference,
                        rotationPeriod,
                        launcherExposed
                                ? PhotoRotation.Trigger.VISIBLE
                                : PhotoRotation.Trigger.BACKGROUND);
                if (selection.key() != null) {
                    // Finds the selected key by linear search; if it is missing, chosen ends at
                    // photos.size(), and the modulo below starts from the first photo.
                    int chosen = 0;
                    while (chosen < photos.size()
                            && !photos.get(chosen).key().equals(selection.key())) {
                        chosen++;
                    }
                    var options = manager.getAppWidgetOptions(widget);
                    float density = c.getResources().getDisplayMetrics().density;
                    // Widget options are in dp and default to 256dp; multiplying by density gives
                    // the pixel limits for decoding.
                    int maxW = (int) (options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 256) * density);
                    int maxH = (int) (options.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 256) * density);

                    // Tries up to 12 photos from the selected one until one decodes
                    for (int index = 0; index < Math.min(photos.size(), 12); index++) {
                        // The modulo wraps the search; for example, with 5 photos and chosen 3, it
                        // tries 3, 4, 0, 1, 2.
                        var photo = photos.get((chosen + index) % photos.size());
                        try {
                            views.setImageViewBitmap(R.id.photo,
                                    AlbumSource.thumbnail(
                                            c.getContentResolver(),
                                            photo.uri(), maxW, maxH));
                            views.setViewVisibility(R.id.status, View.GONE);
                            views.setViewVisibility(R.id.photo, View.VISIBLE);
                            // When the selected photo itself decodes and the rotation did not
                            // change, the old shownAt is kept so redraws do not restart the
                            // rotation timer.
                            preferences.edit()
                                    .putString(state + "current", photo.key())
                                    .putLong(state + "shown", index == 0 && !selection.changed()
                                            ? selection.shownAt()
                                            : now)
                                    .apply();
                            opened = photo.uri();
                            break;
                        } catch (IOException | IllegalArgumentException ignored) {
                            views.setTextViewText(R.id.status,
                                    c.getString(R.string.open_failed));
                        }
                    }
                }
            } catch (RuntimeException exception) {
                views.setTextViewText(R.id.status,
                        c.getString(favorites
                                ? R.string.need_favorites
                                : R.string.reselect_folder));
                Log.w("GalleryMemories", "Folder unavailable");
            }
        }
        Intent tap;
        if (opened != null) {
            // The MIME type lookup is best effort; PhotoTap.gallery receives null when the
            // resolver fails.
            String type = null;
            try {
                type = c.getContentResolver().getType(opened);
            } catch (RuntimeException ignored) {
                // An unknown type is passed on as null.
            }
            tap = PhotoTap.gallery(opened, type);
        } else {
            // With no photo shown, tapping opens setup for this widget id.
            tap = new Intent(c, SetupActivity.class)
                    .setAction(SetupActivity.CONFIGURE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        }
        // Using the widget id as the request code keeps each widget's PendingIntent separate, and
        // FLAG_UPDATE_CURRENT replaces the stored intent's extras on each redraw.
        views.setOnClickPendingIntent(R.id.tile,
                PendingIntent.getActivity(c, widget, tap, PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT));
        manager.updateAppWidget(widget, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every other action goes to the standard provider dispatch, which calls onUpdate,
        // onDeleted and onAppWidgetOptionsChanged.
        if (!MIUI_EXPOSURE.equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        var ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        if (ids == null || ids.length == 0) {
            return;
        }
        var appContext = context.getApplicationContext();
        var manager = AppWidgetManager.getInstance(appContext);
        var provider = new ComponentName(appContext, getClass());
        var due = new ArrayList<Integer>();
        long now = SystemClock.elapsedRealtime();
        for (int id : ids) {
            var info = manager.getAppWidgetInfo(id);
            // Skips ids owned by a different size subclass, since each subclass gets its own
            // broadcasts, and skips ids listed twice.
            if (info == null || !provider.equals(info.provider)
                    || due.contains(id)) {
                continue;
            }
            var previous = exposure.get(id);
            // Throttles to one refresh per widget every 10 seconds; for example, exposures at 0s,
            // 4s and 11s refresh only at 0s and 11s.
            if (previous == null || now - previous >= 10_000) {
                exposure.put(id, now);
                due.add(id);
            }
        }
        if (due.isEmpty()) {
            return;
        }
        Log.i("GalleryMemories", "Launcher exposure: " + due.size() + " widget(s)");
        // goAsync keeps the receiver alive after onReceive returns, and finish in the finally
        // block releases it even if a refresh throws.
        var pending = goAsync();
        IO.execute(() -> {
            try {
                for (int id : due) {
                    refresh(appContext, id, true);
                }
            } finally {
                pending.finish();
            }
        });
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        var appContext = context.getApplicationContext();
        // The job is scheduled on the calling thread before the asynchronous refreshes begin.
        schedule(appContext);
        var pending = goAsync();
        IO.execute(() -> {
            try {
                for (int id : ids) {
                    refresh(appContext, id);
                }
            } finally {
                pending.finish();
            }
        });
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int id,
            Bundle options) {
        // A size change reuses onUpdate so the thumbnail is decoded again to the new maximum size.
        onUpdate(context, manager, new int[]{id});
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Removes all four state keys and the exposure entry, then calls schedule, which cancels
        // the job once no remaining widget is at or above the floor.
        var editor = prefs(context).edit();
        for (int id : ids) {
            exposure.remove(id);
            for (String key : new String[]{"tree", "period", "current", "shown"}) {
                editor.remove("w" + id + "/" + key);
            }
        }
        editor.apply();
        schedule(context);
    }
}
