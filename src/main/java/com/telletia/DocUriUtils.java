package com.telletia;

import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Document ids of SAF URIs, such as "1234-ABCD:DCIM" for the DCIM folder of volume 1234-ABCD.
 */
class DocUriUtils {

    static Uri buildDocumentUri(Uri treeUri, String documentId) {
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
    }

    static String getTreeDocumentPath(Uri uri) {
        return DocumentsContract.getTreeDocumentId(uri);
    }

    static String getDocumentPath(Uri uri) {
        return DocumentsContract.getDocumentId(uri);
    }

    static boolean isTreeUri(Uri uri) {
        return DocumentsContract.isTreeUri(uri);
    }
}
