package com.common;

/**
 * One item of an editor menu strip: its icon, the icon shown when selected and its label.
 */
public class MenuItem {
    private final int imageResId;
    private final int selectedResId;
    private final int text;

    public MenuItem(int imageResId, int selectedResId, int text) {
        this.imageResId = imageResId;
        this.selectedResId = selectedResId;
        this.text = text;
    }

    public int getImageResId() {
        return imageResId;
    }

    public int getSelectedResId() {
        return selectedResId;
    }

    /** String resource id of the label, 0 for none. */
    public int getText() {
        return text;
    }

    /** The icon tells the items of a strip apart, so it serves as the item's id. */
    public int getId() {
        return imageResId;
    }
}
