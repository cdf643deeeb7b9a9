package io.github.torratia.gallerymemories;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class PinResult extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        Uri data = intent.getData();
        if (data == null || !"memories".equals(data.getScheme())) return;
        String token = data.getLastPathSegment();
        if (token == null) return;
        SharedPreferences prefs = MemoriesWidget.prefs(app);
        String base = "pin/" + token + "/";
        String tree = prefs.getString(base + "tree", null);
        int size = prefs.getInt(base + "size", -1);
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(app).getAppWidgetInfo(id);
        // Stops if the pending entry is gone, the size is invalid or the widget does not belong to
        // the provider for that size. An id of -1 yields no info and also ends here.
        if (tree == null || !MemoriesWidget.validSize(size) || info == null
                || !MemoriesWidget.component(size).equals(info.provider)) return;
        // The pending keys are removed in the same edit, so a token is copied at most once.
        prefs.edit()
                .putString("w" + id + "/tree", tree)
                .putLong("w" + id + "/period", prefs.getLong(base + "period",
                        PhotoRotation.DEFAULT_DELAY_MS))
                .remove(base + "tree").remove(base + "size").remove(base + "period")
                .remove(base + "created").apply();
        MemoriesWidget.schedule(app);
        // goAsync keeps the broadcast alive while refresh runs off the main thread, and finish in
        // finally releases it even if refresh throws.
        PendingResult result = goAsync();
        MemoriesWidget.IO.execute(() -> {
            try {
                MemoriesWidget.refresh(app, id);
            } finally {
                result.finish();
            }
        });
    }
}
