/*
 * Lets the user pick a folder through the system document tree picker, keeps persistent read
 * access to it, lists its direct image children newest first, and decodes small software bitmaps
 * of them. Callers launch picker(), pass the returned intent to accept() to get the tree URI, then
 * call photos() with that URI and thumbnail() with each Photo's document URI.
 */
package io.github.torratia.gallerymemories;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class AlbumSource {
  private static final String[] PROJECTION = {
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_MIME_TYPE,
      DocumentsContract.Document.COLUMN_LAST_MODIFIED};

  /**
   * key is the document id and breaks ties when sorting; modified is 0 when the provider gives no
   * timestamp.
   */
  static record Photo(String key, Uri uri, long modified) {}

  static Intent picker() {
    return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
  }

  static Uri accept(ContentResolver resolver, Intent result) {
    if (result == null || result.getData() == null) throw new IllegalArgumentException("No folder");
    Uri tree = result.getData();
    if (!DocumentsContract.isTreeUri(tree)) throw new IllegalArgumentException("Not a folder");
    // The read flag is checked before persisting, so a missing grant surfaces here as a
    // SecurityException.
    if ((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0)
      throw new SecurityException("No read grant");
    // Persisting the grant keeps the folder readable after restarts without picking it again.
    resolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return tree;
  }

  static List<Photo> photos(ContentResolver resolver, Uri tree) {
    String parentId = DocumentsContract.getTreeDocumentId(tree);
    Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
    ArrayList<Photo> items = new ArrayList<>();
    // Only direct children are queried, so subfolders are not descended into; columns are read by
    // index in PROJECTION order.
    try (Cursor cursor = resolver.query(children, PROJECTION, null, null, null)) {
      if (cursor == null) throw new IllegalStateException("Album not accessible");
      while (cursor.moveToNext()) {
        String id = cursor.getString(0);
        String type = cursor.getString(1);
        // Rows missing an id or MIME type, and anything that is not an image, such as a subfolder,
        // are skipped.
        if (id != null && type != null && type.startsWith("image/"))
          items.add(new Photo(id, DocumentsContract.buildDocumentUriUsingTree(tree, id),
              cursor.isNull(2) ? 0L : cursor.getLong(2)));
      }
    }
    // Newest first; equal times are ordered by key, so two files both at 0 come back in id order
    // every time.
    items.sort(Comparator.comparingLong(Photo::modified).reversed().thenComparing(Photo::key));
    // The returned list is unmodifiable.
    return List.copyOf(items);
  }

  static Bitmap thumbnail(ContentResolver resolver, Uri uri, int width, int height)
      throws IOException {
    // Each requested side is clamped to 1..640, so 0 becomes 1 and 2000 becomes 640.
    int boundedWidth = Math.max(1, Math.min(640, width));
    int boundedHeight = Math.max(1, Math.min(640, height));
    return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri),
        (decoder, info, source) -> {
          int sourceWidth = info.getSize().getWidth();
          int sourceHeight = info.getSize().getHeight();
          // Scale fits the image inside the bound without enlarging: a 4000×3000 photo in 640×640
          // gets min(0.16, 0.2133) = 0.16, giving 640×480.
          double scale = Math.min(1.0,
              Math.min(boundedWidth / (double) sourceWidth, boundedHeight / (double) sourceHeight));
          decoder.setTargetSize(Math.max(1, (int) (sourceWidth * scale)),
              Math.max(1, (int) (sourceHeight * scale)));
          // Software allocation gives a bitmap whose pixels can be read and drawn in software,
          // unlike a hardware bitmap.
          decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        });
  }
}
