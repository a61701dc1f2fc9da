/*
 * Finds the file system path behind a Uri and decodes a drawable at a fixed size. resolvePath
 * takes file and other non-content Uris straight from the Uri, and asks the content provider for
 * the rest. decodeScaledBitmap keeps only the scaled copy in memory.
 */
package com.torneto.simplevoicechanger;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a Uri handed in by another app, and decodes scaled drawables.
 */
public class FileResolver {

    /**
     * The path of a file:// Uri, or the path a content:// Uri's provider reports in MediaStore's data
     * column; null when the provider reports none.
     */
    public static String resolvePath(Context context, Uri uri) {
        // Any scheme other than content, not only file, gives the Uri's own path, with no provider
        // query.
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only the data column is projected, so it is column 0 of the returned row.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
                null, null);
        // A provider that can't answer may give no cursor at all, which reads as no path.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result, with no first row, also gives null rather than throwing.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // Closed on every path, including when getString throws.
            cursor.close();
        }
    }

    /**
     * The drawable decoded and scaled to width x height.
     */
    public static Bitmap decodeScaledBitmap(Resources resources, int id, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // createScaledBitmap may hand back the same bitmap when the size already matches, and
        // recycling it then would leave the caller a dead bitmap.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
