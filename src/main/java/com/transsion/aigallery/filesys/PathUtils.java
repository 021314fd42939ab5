/*
 * Small static helpers for argument checks, splitting path strings at their last separator,
 * lowercase hashing and wrapping display text for bidirectional layout.
 */
package com.transsion.aigallery.filesys;

import java.util.regex.Pattern;

public class PathUtils {

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new AssertionError();
        }
    }

    public static void checkNotNull(Object reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    public static String getParentPath(String filePath) {
        String ret = "";
        if (filePath != null) {
            if (filePath.length() > 0) {
                // The last forward slash is used, and a backslash is searched only when the string
                // has none. The separator must lie past index 0, so "/a/b/x.jpg" gives "/a/b"
                // while "/x.jpg" and "x.jpg" both give an empty string.
                int pos = filePath.lastIndexOf("/");
                if (pos == -1) {
                    pos = filePath.lastIndexOf("\\");
                }
                if (pos > 0) {
                    ret = filePath.substring(0, pos);
                }
            }
        }
        return ret;
    }

    public static String getFileName(String filePath) {
        String ret = "";
        if (filePath != null) {
            if (filePath.length() > 0) {
                int pos = filePath.lastIndexOf("/");
                if (pos == -1) {
                    pos = filePath.lastIndexOf("\\");
                }
                // The same index rule applies, so "/a/b/x.jpg" gives "x.jpg" but "/x.jpg" and
                // "x.jpg" give an empty string.
                if (pos > 0) {
                    ret = filePath.substring(pos + 1);
                }
            }
        }
        return ret;
    }

    public static int caseInsensitiveHash(String name) {
        // toLowerCase() uses the default locale, so the hash of one name can differ between
        // locales; a null name throws NullPointerException.
        return name.toLowerCase().hashCode();
    }

    /**
     * Wraps the given string in left-to-right marks, unless it contains Myanmar or
     * Arabic/Hebrew script.
     */
    public static String wrapForBidi(String text) {
        if (text == null || containsMyanmar(text) || containsArabic(text)) {
            return text;
        } else {
            return '\u200E' + text + '\u200E';
        }
    }

    /**
     * Unicode range based check for Arabic (and some Hebrew) characters.
     */
    private static boolean containsArabic(String str) {
        // The pattern is compiled on every call, and find() succeeds when any single character
        // falls in the ranges.
        Pattern p = Pattern
                .compile("[\u0600-\u06FF" + "\uFB50-\uFDFF" + "\u0750-\u077F" + "\uFE70-\uFEFF"
                        + "\u0590-\u059F" + "\uFB00-\uFB4F" + "]+");
        return p.matcher(str).find();
    }

    /**
     * Unicode range based check for Myanmar characters.
     */
    private static boolean containsMyanmar(String str) {
        Pattern p = Pattern.compile("[" + "\u1000-\u109F" + "\uAA60-\uAA7F" + "\uA9E0-\uA9FF" + "]+");
        return p.matcher(str).find();
    }
}
