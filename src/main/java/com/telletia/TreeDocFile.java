/*
 * Represents the document that a tree grant's URI points at, built by fromTreeUri from
 * getDocumentFile. New files and directories are made under it through DocumentsHelper and wrapped
 * as ChildTreeDocFile objects whose parent is this one.
 */
package com.telletia;

import android.content.Context;
import android.net.Uri;

public class TreeDocFile extends AbstractDocFile {

    private Context context;
    private Uri treeUri;

    TreeDocFile(AbstractDocFile parent, Context context, Uri treeUri) {
        super(parent);
        this.context = context;
        this.treeUri = treeUri;
    }

    @Override
    public AbstractDocFile createFile(String mimeType, String displayName) {
        Uri result = DocumentsHelper.createDocument(context, treeUri, mimeType, displayName);
        // A null result from DocumentsHelper propagates as null, so callers such as canWrite treat
        // it as failure.
        return result != null ? new ChildTreeDocFile(this, context, result) : null;
    }

    @Override
    public AbstractDocFile createDirectory(String displayName) {
        Uri result = DocumentsHelper.createDirectory(context, treeUri, displayName);
        return result != null ? new ChildTreeDocFile(this, context, result) : null;
    }

    @Override
    public Uri getUri() {
        return treeUri;
    }

    /**
     * Create a new {@link TreeDocFile} from a document tree URI.
     */
    public static AbstractDocFile fromTreeUri(Context context, Uri treeDocUri) {
        // The parent is null because this object stands at the top of its chain.
        return new TreeDocFile(null, context, treeDocUri);
    }

}
