/*
 * Wraps a plain File for storage reached through the file system, creating children with java.io
 * calls and reporting file URIs.
 */
package com.telletia;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

class RawDocFile extends AbstractDocFile {

    private File file;

    RawDocFile(AbstractDocFile parent, File file) {
        super(parent);
        this.file = file;
    }

    @Override
    public AbstractDocFile createFile(String mimeType, String displayName) {
        File target = new File(file, displayName);
        try {
            // The boolean from createNewFile is not checked, so an existing file still yields a
            // wrapper; only an IOException gives null.
            target.createNewFile();
            return new RawDocFile(this, target);
        } catch (IOException e) {
            Log.w("DocumentFile", "Failed to createFile: " + e);
            return null;
        }
    }

    @Override
    public AbstractDocFile createDirectory(String displayName) {
        File target = new File(file, displayName);
        // An existing directory counts as success; mkdir creates only a single level.
        if (target.isDirectory() || target.mkdir()) {
            return new RawDocFile(this, target);
        } else {
            return null;
        }
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

}
