/*
 * Stand-in for the device's MediaStore images (authority media), which Robolectric lacks. Its rows
 * (_id, volume_name, date_modified, is_favorite and the image file in _data) live in SQLite, so
 * the selection, its arguments and the sort order of a query are applied by SQLite. insert adds a
 * row; an item's URI opens its file.
 */
package io.github.torratia.gallerymemories.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public final class MediaStoreImages extends ContentProvider {
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, volume_name TEXT,"
                + " date_modified INTEGER, is_favorite INTEGER NOT NULL DEFAULT 0, _data TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return database.query("images", projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert("images", null, values);
        return ContentUris.withAppendedId(
                MediaStore.Images.Media.getContentUri(values.getAsString("volume_name")), id);
    }

    private String data(Uri uri) {
        return DatabaseUtils.stringForQuery(database, "SELECT _data FROM images WHERE _id = ?",
                new String[]{uri.getLastPathSegment()});
    }

    @Override
    public String getType(Uri uri) {
        return data(uri).endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(data(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
