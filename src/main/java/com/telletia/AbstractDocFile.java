package com.telletia;

import android.net.Uri;

import java.io.File;

/**
 * Base of a small file abstraction over either plain java.io.File paths or Storage Access
 * Framework document URIs. Each instance keeps the directory it was created from.
 */
public abstract class AbstractDocFile {

    private final AbstractDocFile parent;

    AbstractDocFile(AbstractDocFile parent) {
        this.parent = parent;
    }

    /**
     * Create a new {@link RawDocFile} from a regular {@link File}.
     *
     * @param file The file to wrap.
     * @return A {@code DocumentFile} representing the given file.
     */
    public static AbstractDocFile fromFile(File file) {
        // Top-level wrapper, so no parent is recorded.
        return new RawDocFile(null, file);
    }

    /**
     * Gets the content URI of a file.
     *
     * @return The URI of a file.
     */
    public abstract Uri getUri();

    /**
     * Create a new empty directory as a direct child of this directory.
     *
     * @param name The name of the new directory.
     * @return The newly created directory or null if failed.
     */
    public abstract AbstractDocFile createDirectory(String name);

    /**
     * Create a new empty file as a direct child of this directory.
     *
     * @param mimeType The mime type of this file.
     * @param name The name of the new document.
     * @return The newly created document or null if failed.
     */
    public abstract AbstractDocFile createFile(String mimeType, String name);
}
