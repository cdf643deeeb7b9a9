/*
 * Stand-in for the device's document-tree provider of the external storage (authority
 * com.android.externalstorage.documents), which Robolectric lacks. Document ids are
 * "primary:<path>" under Robolectric's external storage folder; it lists a folder's children with
 * their id, MIME type from the file name and last-modified time, gives a document's type and opens
 * its file. It is a plain ContentProvider, since Robolectric calls the five-argument query that
 * DocumentsProvider makes final.
 */
package io.github.torratia.gallerymemories.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public final class ExternalStorageDocuments extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(),
                documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String type(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String parent = DocumentsContract.getDocumentId(uri);
        File[] children = file(parent).listFiles();
        // A folder that can't be listed gives no cursor, as the device's provider does.
        if (children == null) return null;
        var cursor = new MatrixCursor(projection);
        for (File child : children) {
            String id = parent + (parent.endsWith(":") ? "" : "/") + child.getName();
            var row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_MIME_TYPE, type(child));
            row.add(Document.COLUMN_LAST_MODIFIED, child.lastModified());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return type(file(DocumentsContract.getDocumentId(uri)));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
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
