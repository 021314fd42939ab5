/*
 * Holds one picture's id, file and thumbnail paths, label, size and timestamp, plus four flags.
 * The picture lists read and change some of these flags. SortedPictureList treats every hidden
 * item as a group boundary and leaves it out of its visible views and counts.
 */
package com.jalrelor.cleaner.data.model;

public class PictureItem {

    private int id;
    private String path;
    private String thumbnailPath;
    private String label;
    private long size;
    private long timestamp;
    /**
     * SortedPictureList.invertSelection uses this as the default state: an item ends up checked
     * there only when this is false.
     */
    private boolean preselected;
    private boolean checked;
    private boolean hidden;
    /**
     * No constructor sets this, so it starts false and changes only through setMarked.
     */
    private boolean marked;

    public PictureItem(int id, String path, String thumbnailPath, String label, long size, long timestamp) {
        this(id, path, thumbnailPath, label, size, timestamp, false, false, false);
    }

    public PictureItem(int id, String path, String thumbnailPath, String label, long size, long timestamp,
                       boolean preselected, boolean checked, boolean hidden) {
        this.id = id;
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.label = label;
        this.size = size;
        this.timestamp = timestamp;
        this.preselected = preselected;
        this.checked = checked;
        this.hidden = hidden;
    }

    /**
     * Builds an item with zero numbers, empty strings and every flag false except hidden; with
     * true it gives a boundary entry for SortedPictureList.
     */
    public PictureItem(boolean hidden) {
        this(0, "", "", "", 0, 0, false, false, hidden);
    }

    public int getId() {
        return id;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public String getLabel() {
        return label;
    }

    public long getSize() {
        return size;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isPreselected() {
        return preselected;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        this.checked = !this.checked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public void setPreselected(boolean preselected) {
        this.preselected = preselected;
    }

}
