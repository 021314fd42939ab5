/*
 * Picture list without grouping: every item counts as visible, so visible positions and raw
 * indexes are the same and each query reads the backing list directly.
 */
package com.jalrelor.cleaner.data.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SimplePictureList extends PictureList {

    private static final String TAG = "d";
    private List<PictureItem> items = new ArrayList<>();

    public SimplePictureList() {
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes on either side are shared.
     */
    public SimplePictureList(List<PictureItem> items) {
        this.items = items;
    }

    /**
     * Returns null instead of throwing when position is at or past the end.
     */
    public PictureItem getItem(final int position) {
        return position < items.size() ? items.get(position) : null;
    }

    public List<PictureItem> getItems() {
        return items;
    }

    public void setItems(List<PictureItem> pictures) {
        this.items = pictures;
    }

    public void removeItem(final PictureItem item) {
        items.remove(item);
    }

    /**
     * Position 0 in a list of 5 gives "1/5".
     */
    public String getPositionLabel(int position) {
        return (position + 1) + "/" + items.size();
    }

    public List<PictureItem> getVisibleItems() {
        return new ArrayList<>(items);
    }

    public int getVisibleIndex(int position) {
        return position;
    }

    public long getTotalSize() {
        long start = System.currentTimeMillis();
        long sum = 0L;
        for (PictureItem picture : items) {
            sum += picture.getSize();
        }
        Log.d(TAG, "<getSize> waste time = " + (System.currentTimeMillis() - start));
        return sum;
    }

    public int getVisibleCount() {
        return items.size();
    }

    /**
     * Sets every item to checked rather than flipping it, ignoring both the current checked state
     * and the preselected state.
     */
    public void invertSelection() {
        for (PictureItem picture : items) {
            picture.setChecked(true);
        }
    }

    public void clear() {
        items.clear();
    }

}
