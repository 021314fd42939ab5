package com.common;

import android.graphics.Bitmap;

/**
 * A filter of the editor: its preview thumbnail and the string resource id of its name.
 */
public class FilterItem {
    private Bitmap bitmap;
    private final int name;

    public FilterItem(Bitmap bitmap, int name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getName() {
        return name;
    }
}
