/*
 * Picture list in which hidden items separate groups of visible ones. Positions passed to getItem
 * and getPositionLabel count visible items only, and both methods walk the backing list from the
 * start to turn them into raw indexes.
 */
package com.jalrelor.cleaner.data.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SortedPictureList extends PictureList {

    private static final String TAG = "a";
    private List<PictureItem> items = new ArrayList<>();

    public SortedPictureList() {
    }

    public SortedPictureList(List<PictureItem> items) {
        this.items = items;
    }

    /**
     * Counts visible items until the count reaches position; if it never does, i runs to the end
     * and null comes back. Example: [hidden, A, B] with position 1 stops at i = 2 and returns B.
     */
    public PictureItem getItem(int position) {
        long start = System.currentTimeMillis();
        int index = -1;
        int i = 0;
        for (i = 0; i < items.size(); i++) {
            if (!items.get(i).isHidden()) {
                index++;
            }
            if (index == position) {
                break;
            }
        }
        Log.d(TAG, "<getItem>: waste time = " + (System.currentTimeMillis() - start));
        return i < items.size() ? items.get(i) : null;
    }

    public List<PictureItem> getItems() {
        return items;
    }

    public void setItems(List<PictureItem> items) {
        this.items = items;
    }

    /**
     * When the predecessor is a separator and the item is last or followed by another separator,
     * the item is its group's only member, so the separator goes too. Example: removing A from [H,
     * A, H, B] first removes index 0, then A, leaving [H, B].
     */
    public void removeItem(final PictureItem item) {
        int index = items.indexOf(item);
        if (index != -1) {
            if (items.get(index - 1).isHidden()) {
                if (index != items.size() - 1) {
                    if (items.get(index + 1).isHidden()) {
                        items.remove(index - 1);
                    }
                } else {
                    items.remove(index - 1);
                }
            }
        }
        items.remove(item);
    }

    // Hidden items split the list into groups; the label is "index in group / group size".
    public String getPositionLabel(int position) {
        // Each hidden item met shifts position one further, turning the visible position into a
        // raw index, and restarts both counters. Example: [H, A, B, H, C, D, E] with position 2
        // ends at raw index 4 (C) with cnt 1, then D and E raise sum to 3, giving "1/3".
        int cnt = 1;
        int sum = 0;
        for (int i = -1; i < position; i++) {
            sum++;
            if (i + 1 < items.size() && items.get(i + 1).isHidden()) {
                position++;
                sum = 0;
                cnt = 0;
            } else {
                cnt++;
            }
        }
        for (int i = position + 1; i < items.size(); i++) {
            if (  !items.get(i).isHidden()) {
                sum++;
            } else {
                break;
            }
        }
        return cnt + "/" + sum;
    }

    public List<PictureItem> getVisibleItems() {
        List<PictureItem> list = new ArrayList<>();
        for (PictureItem picture : items) {
            if (  !picture.isHidden()) {
                list.add(picture);
            }
        }
        return list;
    }

    /**
     * Number of visible items before raw index position, the inverse of the lookup in getItem.
     */
    public int getVisibleIndex(int position) {
        int sum = 0;
        for(int i = 0; i < position; i++) {
            if(  !items.get(i).isHidden()) {
                sum ++;
            }
        }
        return sum;
    }

    public long getTotalSize() {
        long start = System.currentTimeMillis();
        long sum = 0L;
        for (PictureItem picture : items) {
            sum += picture.getSize();
        }
        Log.d(TAG, "<getSize>: size = " + sum);
        Log.d(TAG, "<getSize> waste time = " + (System.currentTimeMillis() - start));
        return sum;
    }

    public int getVisibleCount() {
        int sum = 0;
        for (PictureItem picture : items) {
            if (  !picture.isHidden()) {
                sum++;
            }
        }
        return sum;
    }

    public void invertSelection() {
        for (PictureItem picture : items) {
            if ( !picture.isHidden() ) {
                // The result depends only on preselected, not on the current checked value, so a
                // second call leaves the same state.
                picture.setChecked(!picture.isPreselected());
            }
        }
    }

    public void clear() {
        items.clear();
    }
}
