/*
 * Lists the images that MediaStore marks as favourite across external volumes, newest first. Each
 * row becomes an AlbumSource.Photo with a "volume:id" key, a content Uri for that volume, and the
 * modified time. permitted and permissions work with the caller's runtime permission request.
 * photos refuses with a SecurityException when access is missing, and MemoriesWidget catches this
 * to show a message.
 */
package io.github.torratia.gallerymemories;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/** Images marked as favorite in MediaStore, newest first. */
final class FavoritesSource {
    /**
     * Stored in a widget's folder preference in place of a tree Uri; MemoriesWidget compares the
     * stored value with this key to choose this source.
     */
    static final String KEY = "source:android-favorites";

    private static final String[] COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.VOLUME_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
    };

    /**
     * Checks only full image access; on API 34 and above, a grant limited to user-selected photos
     * does not pass, so photos still throws.
     */
    static boolean permitted(Context context) {
        return context.checkSelfPermission(Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    static String[] permissions() {
        // From API 34 both full and user-selected access are requested, so the system dialog can
        // offer either choice.
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        }
        return new String[]{Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /** Keys are "volume:id"; rows without a volume or with a negative id are skipped. */
    static List<AlbumSource.Photo> photos(Context context) {
        if (!permitted(context)) {
            throw new SecurityException("Full image permission not granted");
        }
        var result = new ArrayList<AlbumSource.Photo>();
        var query = new Bundle();
        // The favourite filter is given both as an SQL selection and as QUERY_ARG_MATCH_FAVORITE
        // set to MATCH_ONLY, so only favourited rows are returned.
        query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                "is_favorite = ?");
        query.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS,
                new String[]{"1"});
        // Ties on modified time are broken by volume and then by id, so the order stays stable
        // between queries for the rotation logic.
        query.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC, "
                        + MediaStore.Images.Media.VOLUME_NAME + " ASC, "
                        + MediaStore.Images.Media._ID + " ASC");
        query.putInt(MediaStore.QUERY_ARG_MATCH_FAVORITE,
                MediaStore.MATCH_ONLY);
        Uri base = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        try (Cursor cursor = context.getContentResolver().query(base, COLUMNS, query, null)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String volume = cursor.getString(1);
                    if (id < 0 || volume == null || volume.isEmpty()) {
                        continue;
                    }
                    result.add(new AlbumSource.Photo(
                            volume + ":" + id,
                            ContentUris.withAppendedId(
                                    MediaStore.Images.Media.getContentUri(volume), id),
                            cursor.getLong(2)));
                }
            } else {
                // A null cursor means the provider could not be reached; this is reported as an
                // error instead of an empty list.
                throw new IllegalStateException("MediaStore unavailable");
            }
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(result);
    }
}
