/*
 * Thin wrappers over DocumentsContract.createDocument that turn any exception into a null result,
 * so callers only need to test for null.
 */
package com.telletia;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DocumentsHelper {

    public static Uri createDocument(Context context, Uri parentUri, String mimeType, String displayName) {
        try {
            return DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, displayName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri createDirectory(Context context, Uri parentUri, String displayName) {
        // A directory is created as a document with the directory MIME type.
        return createDocument(context, parentUri, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
    }

}
