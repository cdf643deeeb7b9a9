/*
 * Builds the intent that opens a tapped photo in one fixed external gallery activity, with
 * temporary read access to the photo.
 */
package io.github.torratia.gallerymemories;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

final class PhotoTap {
    static Intent gallery(Uri uri, String resolvedType) {
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw new IllegalArgumentException("Expected content URI");
        }
        Intent gallery = new Intent(Intent.ACTION_VIEW)
                .setClassName("com.miui.gallery",
                        "com.miui.gallery.activity.ExternalPhotoPageActivity")
                .setDataAndType(uri, resolvedType == null
                        || !resolvedType.startsWith("image/") ? "image/*" : resolvedType)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The clip data carries the URI so the read-grant flag also covers it.
        gallery.setClipData(ClipData.newRawUri(null, uri));
        return gallery;
    }
}
