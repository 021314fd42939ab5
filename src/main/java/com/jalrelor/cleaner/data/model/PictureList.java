/*
 * Abstract base for the picture lists: subclasses supply positional lookup, removal, visible-only
 * views and counts, position labels, total size, selection inversion and clearing, while this
 * class only stores an int type tag.
 */
package com.jalrelor.cleaner.data.model;

import android.util.Log;

import java.util.List;

public abstract class PictureList {

    private int type;

    public abstract PictureItem getItem(final int position);

    public abstract void removeItem(final PictureItem item);

    public abstract List<PictureItem> getItems();

    public abstract void setItems(List<PictureItem> items);

    public abstract List<PictureItem> getVisibleItems();

    public abstract int getVisibleCount();

    public abstract String getPositionLabel(int position);

    public abstract long getTotalSize();

    public abstract void invertSelection();

    /**
     * Takes a raw index into getItems(), whereas getItem and getPositionLabel take a position
     * counted over visible items.
     */
    public abstract int getVisibleIndex(final int position);

    public abstract void clear();

    public void setType(final int type) {
        Log.d("Set", "<setType>: type = " + type);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
