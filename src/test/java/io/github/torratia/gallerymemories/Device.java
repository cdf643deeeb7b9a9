package io.github.torratia.gallerymemories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import io.github.torratia.gallerymemories.device.ExternalStorageDocuments;
import io.github.torratia.gallerymemories.device.MediaStoreImages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The device's side for the widget and setup tests: providers, photos, placed widgets. */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    /** A launcher that keeps a pin request's callback, or refuses the request. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * When true, requestPinAppWidget reports refusal; the provider and callback are still
         * recorded.
         */
        boolean refuses;
        ComponentName pinned;
        /**
         * Kept so a test can send it with a placed widget id, as a launcher would after pinning.
         */
        PendingIntent callback;

        @Implementation
        @Override
        protected boolean requestPinAppWidget(ComponentName provider, Bundle extras,
                PendingIntent callback) {
            pinned = provider;
            this.callback = callback;
            return !refuses;
        }
    }

    static Launcher launcher() {
        Launcher launcher = Shadow.extract(widgets());
        // Pinning is marked supported on every fetch, so a test that wants it unsupported must
        // turn it off after this call.
        launcher.setRequestPinAppWidgetSupported(true);
        return launcher;
    }

    static void providers() {
        // Both providers are attached under their authorities, so resolver calls made by the code
        // under test reach them.
        Robolectric.setupContentProvider(ExternalStorageDocuments.class,
                ExternalStorageDocuments.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
    }

    /** A folder under DCIM with these files, each modified a minute after the one before. */
    static Uri folder(String name, String... files) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        folder.mkdirs();
        for (int i = 0; i < files.length; i++) {
            // Times start at a fixed epoch and step 60,000 ms, so the last file named is the
            // newest: for a, b, c it is c. The shade is the file's index.
            photo(new File(folder, files[i]), i).setLastModified(1_700_000_000_000L + i * 60_000L);
        }
        // The tree URI names the folder by its primary:DCIM/name document id, the same form as
        // widget keys such as primary:DCIM/Trip/c.png.
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY,
                "primary:DCIM/" + name);
    }

    /** A 400 × 300 PNG, or bytes that no decoder reads when the name ends with .bad.jpg. */
    static File photo(File file, int shade) throws IOException {
        try (var out = new FileOutputStream(file)) {
            if (file.getName().endsWith(".bad.jpg")) {
                out.write(new byte[]{1, 2, 3, 4});
            } else {
                Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
                // Alpha is always opaque and the shade multiplies the RGB step, so shade 0 is
                // black and shade 1 is 0xFF203040.
                bitmap.eraseColor(0xFF000000 | shade * 0x203040);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return file;
    }

    /** A MediaStore image row over a new photo file. */
    static Uri mediaImage(String name, long modified, boolean favorite) throws IOException {
        var values = new ContentValues();
        values.put("volume_name", "external_primary");
        values.put("date_modified", modified);
        values.put("is_favorite", favorite ? 1 : 0);
        // The file goes in the cache dir, and the modification value, cast to int, serves as its
        // shade.
        values.put("_data", photo(new File(app().getCacheDir(), name), (int) modified).getPath());
        // The insert targets the external images URI, which the provider registered in providers()
        // answers.
        return app().getContentResolver().insert(
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
    }

    /** Binds widget id to the provider of that size, as a launcher places it. */
    static int place(int size, int id) {
        return place(MemoriesWidget.component(size), id);
    }

    static int place(ComponentName provider, int id) {
        var info = new AppWidgetProviderInfo();
        info.provider = provider;
        // The bound id becomes known to the widget manager; returning it lets calls nest, as in
        // update(place(...)).
        shadowOf(widgets()).addBoundWidget(id, info);
        return id;
    }

    /** Waits for the IO thread's work and the main thread's messages. */
    static void settle() throws Exception {
        // Each round waits for an empty task on IO, then drains the main looper; a second round
        // handles main-thread messages that queue more IO work, along with that work's results.
        for (int i = 0; i < 2; i++) {
            MemoriesWidget.IO.submit(() -> {}).get();
            ShadowLooper.idleMainLooper();
        }
    }

    static View widget(int id) {
        // This is null while the widget has never been updated, as the boot test relies on.
        return shadowOf(widgets()).getViewFor(id);
    }

    static boolean showsPhoto(int id) {
        return widget(id).findViewById(R.id.photo).getVisibility() == View.VISIBLE;
    }

    static void assertToast(int text) {
        // The string resource is resolved in the app's context before it is compared with the
        // latest toast only.
        assertEquals(app().getString(text), ShadowToast.getTextOfLatestToast());
    }
}
