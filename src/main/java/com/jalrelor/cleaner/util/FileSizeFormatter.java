/*
 * Turns a byte count into text using 1024-based thresholds: formatSize returns number and unit
 * together, while formatSizeValue and formatSizeUnit return the same two parts separately with
 * identical thresholds. Negative sizes give zero bytes.
 */
package com.jalrelor.cleaner.util;

import android.annotation.SuppressLint;

public class FileSizeFormatter {

    @SuppressLint("DefaultLocale")
    public static String formatSize(long size) {
        System.currentTimeMillis();
        if (size < 0) {
            return "0 B";
        }
        final String result;
        // Example: 1536 bytes gives "1.50 KB", while 1023 stays "1023 B". Decimals use two places
        // and the default locale's separator.
        if (size < 1024) {
            result = String.format("%d B", size);
        } else if (size < 1024 * 1024) {
            result = String.format("%.2f KB", (float) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            result = String.format("%.2f MB", (float) size / (1024 * 1024));
        } else {
            result = String.format("%.2f GB", (float) size / (1024 * 1024 * 1024));
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    public static String formatSizeValue(long size) {
        if (size < 0) {
            return "0";
        }
        final String result;
        if (size < 1024) {
            result = String.format("%d", size);
        } else if (size < 1024 * 1024) {
            result = String.format("%.2f", (float) size / 1024);
        } else if (size < 1024 * 1024 * 1024) {
            result = String.format("%.2f", (float) size / (1024 * 1024));
        } else {
            result = String.format("%.2f", (float) size / (1024 * 1024 * 1024));
        }
        return result;
    }

    @SuppressLint("DefaultLocale")
    public static String formatSizeUnit(long size) {
        if (size < 0) {
            return "B";
        }
        final String result;
        if (size < 1024) {
            result = "B";
        } else if (size < 1024 * 1024) {
            result = "KB";
        } else if (size < 1024 * 1024 * 1024) {
            result = "MB";
        } else {
            result = "GB";
        }
        return result;
    }
}
