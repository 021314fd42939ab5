/*
 * Wraps a DiskLruCache so callers use this class's own Editor and Snapshot, which pass each call
 * straight to the library's objects. hashKey turns any string into a usable key. To write, get an
 * Editor from edit, write through newOutputStream and then commit. To read, get a Snapshot from
 * get, read through getInputStream and then close it.
 */
package com.transsion.aigallery.arch.cache.disk;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A size-bounded cache of files in one folder, on DiskLruCache. */
public class DiskCache {
    private final DiskLruCache cache;

    private DiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskCache open(File dir, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskCache(DiskLruCache.open(dir, appVersion, valueCount, maxSize));
    }

    /** MD5 hex of the key: DiskLruCache takes only [a-z0-9_-] keys. */
    public static String hashKey(String key) {
        try {
            StringBuilder hex = new StringBuilder();
            // The MD5 digest is 16 bytes. %02x prints a negative byte as unsigned (-1 gives "ff"),
            // so each byte becomes exactly two lowercase hex digits and the key is always 32
            // characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Masking the sign bit gives a non-negative number, so the key stays digits only: a
            // hashCode of -5 becomes 2147483643.
            return String.valueOf(key.hashCode() & 0x7fffffff);
        }
    }

    /** Null while another edit of the key is open. */
    public Editor edit(String key) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    /** Null when the key has no entry. */
    public Snapshot get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    public static class Editor {
        private final DiskLruCache.Editor editor;

        Editor(DiskLruCache.Editor editor) {
            this.editor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return editor.newOutputStream(index);
        }

        /**
         * Written values become visible to get only after commit.
         */
        public void commit() throws IOException {
            editor.commit();
        }
    }

    public static class Snapshot {
        private final DiskLruCache.Snapshot snapshot;

        Snapshot(DiskLruCache.Snapshot snapshot) {
            this.snapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return snapshot.getInputStream(index);
        }

        /**
         * Closes the input streams that this snapshot holds.
         */
        public void close() {
            snapshot.close();
        }
    }
}
