/*
 * After the app package is replaced, it migrates stored defaults, reschedules background work and
 * redraws every placed widget of each size. All of this runs on the IO executor while goAsync
 * holds the broadcast open.
 */
package io.github.torratia.gallerymemories;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class RefreshAfterUpdate extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so a stray intent starts no work.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        Context app = context.getApplicationContext();
        PendingResult result = goAsync();
        MemoriesWidget.IO.execute(() -> {
            try {
                MemoriesWidget.migrateDefaults(app);
                MemoriesWidget.schedule(app);
                AppWidgetManager manager = AppWidgetManager.getInstance(app);
                for (int size : MemoriesWidget.SIZES) {
                    for (int id : manager.getAppWidgetIds(MemoriesWidget.component(size))) {
                        MemoriesWidget.refresh(app, id);
                    }
                }
            } finally {
                result.finish();
            }
        });
    }
}
