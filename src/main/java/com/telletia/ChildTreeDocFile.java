/*
 * Represents a document created beneath a granted tree and addressed by its document URI. New
 * files and directories are made through DocumentsHelper and wrapped again as children linked to
 * this object.
 */
package com.telletia;

import android.content.Context;
import android.net.Uri;

class ChildTreeDocFile extends AbstractDocFile {

    private Context context;
    private Uri uri;

    ChildTreeDocFile(AbstractDocFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public AbstractDocFile createFile(String mimeType, String displayName) {
        Uri result = DocumentsHelper.createDocument(context, uri, mimeType, displayName);
        // A null URI from DocumentsHelper means creation failed, and null is returned.
        return result != null ? new ChildTreeDocFile(this, context, result) : null;
    }

    @Override
    public AbstractDocFile createDirectory(String displayName) {
        Uri result = DocumentsHelper.createDirectory(context, uri, displayName);
        return result != null ? new ChildTreeDocFile(this, context, result) : null;
    }

    @Override
    public android.net.Uri getUri() {
        return uri;
    }
}
