package com.ixdedex.net.aedhelpertw.tool;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageUtil {
    /** Reads the image that the connection answers with (null when it can't be decoded), then disconnects. */
    public static Bitmap downloadBitmap(HttpURLConnection connection) throws IOException {
        // The finally block disconnects even when connect, reading or decoding throws.
        try {
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream gives null for data it cannot decode, and that null is returned as is.
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    /** Scales the bitmap down, keeping its proportions, so that it fits maxWidth x maxHeight. */
    public static Bitmap reSizeByDisplay(Bitmap bitmap, float maxWidth, float maxHeight) {
        // The smaller ratio makes both sides fit. For example, 2000x1000 into 1000x1000 gives
        // min(0.5, 1.0) = 0.5, so the result is 1000x500.
        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        // The image is never enlarged; when it already fits, the same Bitmap instance comes back.
        if (scale >= 1f) {
            return bitmap;
        }
        // The floor of 1 keeps a very thin image from rounding to 0, which createScaledBitmap
        // rejects.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The file path behind a gallery content:// Uri (MediaStore's DATA column) or a file:// Uri. */
    public static String transferContentIntoFilePath(Uri uri, ContentResolver cr) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        // The query can return null, and the cursor can have no row; both give a null path.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
