/*
 * Lets the user configure a photo widget, either changing an existing widget id or choosing
 * settings before pinning a new widget of a given size. draw() builds the screen in code and
 * rebuilds all of it whenever the source or folder changes. The fields hold the choices across
 * redraws and are kept in instance state. save() writes them to the widget's w<id>/ preferences,
 * or stores them under pin/<token>/ and asks for a pin, leaving PinResult to move them once a
 * widget id exists.
 */
package io.github.torratia.gallerymemories;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

public final class SetupActivity extends Activity {
    /**
     * Reconfigures an existing widget and must carry EXTRA_APPWIDGET_ID. FROM_CATALOG starts a new
     * widget without an id.
     */
    static final String CONFIGURE = "io.github.torratia.gallerymemories.CONFIGURE";
    static final String FROM_CATALOG = "io.github.torratia.gallerymemories.ADD";

    private static final int PICK = 20;
    private static final int ASK_IMAGES = 21;
    /**
     * Rotation periods in ms, the first being the default. The period field stores an index into
     * this array, not a duration.
     */
    private static final long[] PERIODS = {
        PhotoRotation.DEFAULT_DELAY_MS, 900_000L, 1_800_000L, 3_600_000L
    };

    /**
     * View ids for the source group and buttons, kept apart from the 100 to 103 ids of the period
     * buttons.
     */
    private static final int SOURCE = 600, FAVORITES = 602, ALBUM = 601, ADD = 603;
    /**
     * Widget being configured, or -1 when adding a new one.
     */
    private int id;
    private int size;
    private boolean favorites;
    private Uri folder;
    private int period;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        MemoriesWidget.migrateDefaults(this);
        boolean configure = CONFIGURE.equals(getIntent().getAction());
        // Any other launch action closes the screen without showing it.
        if (!configure && !FROM_CATALOG.equals(getIntent().getAction())) {
            finish();
            return;
        }
        id = configure ? getIntent().getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                : -1;
        // A missing size extra defaults to 22, and an invalid size closes the screen.
        size = getIntent().getIntExtra("size", 22);
        if (!MemoriesWidget.validSize(size)) {
            finish();
            return;
        }
        if (configure) {
            AppWidgetProviderInfo info = AppWidgetManager
                    .getInstance(this).getAppWidgetInfo(id);
            // Reconfiguring is refused unless the id belongs to a provider in this package.
            if (info == null || !MemoriesWidget.PKG
                    .equals(info.provider.getPackageName())) {
                finish();
                return;
            }
        }
        if (configure) {
            SharedPreferences prefs = MemoriesWidget.prefs(this);
            String tree = prefs.getString("w" + id + "/tree", null);
            favorites = FavoritesSource.KEY.equals(tree);
            if (tree != null && !favorites) folder = Uri.parse(tree);
            // Maps the stored duration back to its index. A value not in the list, such as 900001,
            // leaves period at 0.
            long current = prefs.getLong("w" + id + "/period", PERIODS[0]);
            for (int i = 0; i < PERIODS.length; i++) {
                if (PERIODS[i] == current) period = i;
            }
        }
        // Saved instance state overrides stored preferences, so unsaved choices survive
        // recreation.
        if (saved != null) {
            period = saved.getInt("period");
            favorites = saved.getBoolean("favorites");
            String savedFolder = saved.getString("folder");
            folder = savedFolder == null ? null : Uri.parse(savedFolder);
        }
        draw();
    }

    /**
     * Rounds dp to pixels, so 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private void draw() {
        ScrollView scroller = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(44), dp(24), dp(24));
        scroller.addView(root);
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name));
        title.setTextSize(34);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title);
        TextView sub = new TextView(this);
        // For a new widget the subtitle gets the size digits, so 42 gives 4 and 2.
        sub.setText(id < 0 ? getString(R.string.size_title,
                size / 10, size % 10) : getString(R.string.widget_settings));
        sub.setTextSize(16);
        sub.setPadding(0, dp(8), 0, dp(24));
        root.addView(sub);
        RadioGroup source = new RadioGroup(this);
        source.setId(SOURCE);
        source.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton folderButton = new RadioButton(this);
        folderButton.setId(ALBUM);
        folderButton.setText(getString(R.string.folder));
        source.addView(folderButton);
        RadioButton favoritesButton = new RadioButton(this);
        favoritesButton.setId(FAVORITES);
        favoritesButton.setText(getString(R.string.favorites));
        source.addView(favoritesButton);
        source.check(favorites ? FAVORITES : ALBUM);
        // The screen is redrawn so the folder button and the hint follow the new source.
        source.setOnCheckedChangeListener((group, checked) -> {
            favorites = checked == FAVORITES;
            draw();
        });
        root.addView(source);
        Button choose = new Button(this);
        choose.setAllCaps(false);
        choose.setText(folder == null ? getString(R.string.choose_folder)
                : getString(R.string.selected_folder, folderName()));
        choose.setOnClickListener(view -> {
            Intent picker = AlbumSource.picker();
            // Opens the picker at the primary storage DCIM folder.
            picker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                    "content://com.android.externalstorage.documents/document/primary%3ADCIM"));
            try {
                startActivityForResult(picker, PICK);
            } catch (ActivityNotFoundException e) {
                note(getString(R.string.picker_unavailable));
            }
        });
        // The folder button shows only for the folder source, but a picked folder stays stored
        // while favorites is chosen.
        if (!favorites) root.addView(choose);
        TextView hint = new TextView(this);
        hint.setText(getString(favorites ? R.string.favorites_hint : R.string.folder_hint));
        hint.setPadding(0, dp(8), 0, dp(20));
        root.addView(hint);
        TextView periodLabel = new TextView(this);
        periodLabel.setText(getString(R.string.interval));
        periodLabel.setTextSize(16);
        root.addView(periodLabel);
        RadioGroup periods = new RadioGroup(this);
        for (int i = 0; i < PERIODS.length; i++) {
            RadioButton item = new RadioButton(this);
            item.setId(100 + i);
            item.setText(i == 0 ? getString(R.string.default_interval)
                    : getString(R.string.minutes, PERIODS[i] / 60_000L));
            periods.addView(item);
        }
        // Period buttons use ids 100 + index, so the stored index checks its button directly.
        periods.check(period + 100);
        periods.setOnCheckedChangeListener((group, checked) -> {
            // The range check ignores other ids, such as -1 when the group is cleared.
            if (checked >= 100 && checked < PERIODS.length + 100) period = checked - 100;
        });
        root.addView(periods);
        Button add = new Button(this);
        add.setAllCaps(false);
        add.setText(getString(id < 0 ? R.string.add_widget : R.string.save));
        add.setId(ADD);
        // Saving needs a source: favorites, or a picked folder.
        add.setEnabled(favorites || folder != null);
        add.setOnClickListener(view -> save());
        root.addView(add);
        Button cancel = new Button(this);
        cancel.setAllCaps(false);
        cancel.setText(getString(R.string.cancel));
        cancel.setOnClickListener(view -> finish());
        root.addView(cancel);
        TextView author = new TextView(this);
        author.setText(getString(R.string.developer) + " · " + getString(R.string.version));
        author.setPadding(0, dp(16), 0, 0);
        root.addView(author);
        Button repo = new Button(this);
        repo.setAllCaps(false);
        repo.setText(R.string.repo);
        repo.setOnClickListener(view -> AboutActivity.open(this));
        root.addView(repo);
        setContentView(scroller);
    }

    private String folderName() {
        String id = DocumentsContract.getTreeDocumentId(folder);
        // Keeps the part after the last '/' or ':' of the tree document id, so primary:DCIM/Camera
        // gives Camera and primary:DCIM gives DCIM.
        int separator = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
        return separator < 0 ? id : id.substring(separator + 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps the previous folder, and so does one that can't be accepted,
        // which also shows a message.
        if (requestCode == PICK && resultCode == RESULT_OK) {
            try {
                folder = AlbumSource.accept(getContentResolver(), data);
                draw();
            } catch (IllegalArgumentException | SecurityException e) {
                note(getString(R.string.folder_access_failed));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        saved.putInt("period", period);
        saved.putBoolean("favorites", favorites);
        if (folder != null) saved.putString("folder", folder.toString());
    }

    private void note(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // Handles only the favorites request made by save(). If access is granted, save runs again
        // and passes its check.
        if (requestCode != ASK_IMAGES || !favorites) return;
        if (FavoritesSource.permitted(this)) {
            save();
        } else {
            note(getString(R.string.favorites_permission));
        }
    }

    private void save() {
        // Favorites needs image permission first, and the answer comes back through
        // onRequestPermissionsResult.
        if (favorites && !FavoritesSource.permitted(this)) {
            requestPermissions(FavoritesSource.permissions(), ASK_IMAGES);
            return;
        }
        if (!favorites && folder == null) return;
        String tree = favorites ? FavoritesSource.KEY : folder.toString();
        long duration = PERIODS[period];
        SharedPreferences prefs = MemoriesWidget.prefs(this);
        // Reconfiguring writes straight to this widget's keys and drops its current entry, then
        // refreshes off the main thread.
        if (id >= 0) {
            prefs.edit()
                    .putString("w" + id + "/tree", tree)
                    .putLong("w" + id + "/period", duration)
                    .remove("w" + id + "/current")
                    .apply();
            Context app = getApplicationContext();
            MemoriesWidget.schedule(app);
            MemoriesWidget.IO.execute(() -> MemoriesWidget.refresh(app, id));
            finish();
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        // New widgets are only added by pin request, and nothing is stored when that is
        // unsupported.
        if (!manager.isRequestPinAppWidgetSupported()) {
            note(getString(R.string.no_pinning));
            return;
        }
        // A random token keys this request's pending settings and the callback URI, so separate
        // requests never share entries.
        String token = UUID.randomUUID().toString();
        String pending = "pin/" + token + "/";
        long now = System.currentTimeMillis();
        SharedPreferences.Editor edit = prefs.edit();
        // drop pending pin requests older than a day
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith("pin/")) continue;
            if (key.endsWith("/created") && now - prefs.getLong(key, 0L) > 86_400_000L) {
                // key is pin/<token>/created, and cutting "created" leaves the pin/<token>/ prefix
                // of the other pending keys. An entry 90,000,000 ms old exceeds 86,400,000 and is
                // removed.
                String stale = key.substring(0, key.length() - "created".length());
                edit.remove(key).remove(stale + "tree").remove(stale + "size")
                        .remove(stale + "period");
            }
        }
        // The stale removals and the new pending entry go out in one apply.
        edit.putString(pending + "tree", tree)
                .putInt(pending + "size", size)
                .putLong(pending + "period", duration)
                .putLong(pending + "created", now)
                .apply();
        // FLAG_MUTABLE lets the system add the new widget id that PinResult reads, and
        // FLAG_ONE_SHOT allows one delivery.
        PendingIntent callback = PendingIntent.getBroadcast(this, 0,
                new Intent(this, PinResult.class)
                        .setData(Uri.parse("memories://pin/" + token)),
                PendingIntent.FLAG_ONE_SHOT
                        | PendingIntent.FLAG_MUTABLE);
        try {
            // On success the screen closes, and PinResult stores the settings once a widget is
            // placed.
            if (manager.requestPinAppWidget(MemoriesWidget.component(size), null, callback)) {
                finish();
                return;
            }
        } catch (RuntimeException ignored) {}
        // A refused or failed request cancels the callback and removes its pending entry.
        callback.cancel();
        prefs.edit().remove(pending + "tree").remove(pending + "size")
                .remove(pending + "period").remove(pending + "created").apply();
        note(getString(R.string.pin_rejected));
    }

}
