package com.jalrelor.cleaner.data.model;

/**
 * One MediaStore thumbnail row: its own id, its file path and the id of the image it shows.
 */
public class MediaThumbnail {
    private final String path;
    private final int imageId;

    public MediaThumbnail(int id, String path, int imageId) {
        this.path = path;
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }

    public String getPath() {
        return path;
    }
}
