/*
 * Stream helpers: one writes a bitmap and reports a failed write, the other closes a stream
 * without throwing.
 */
package com.transsion.aigallery.utils;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public class IoUtils {
    /** PNG keeps transparency; anything else is written as JPEG. */
    public static void writeBitmap(Bitmap bitmap, OutputStream os) throws IOException {
        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Quality 90 matters only for JPEG, since PNG is lossless. A false return from compress
        // becomes an IOException, so a failed write is not silent.
        if (!bitmap.compress(format, 90, os)) {
            throw new IOException("bitmap not written");
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // A null stream is skipped, and an IOException from close is dropped.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
