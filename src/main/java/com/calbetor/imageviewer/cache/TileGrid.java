package com.calbetor.imageviewer.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The tiles of one image in row-major order, with the full image size as bounds. A small image is
 * held whole in bitmap instead, with no tiles.
 */
public class TileGrid {
    public Rect bounds = new Rect();
    public Tile[] tiles;
    public Bitmap bitmap;
    private int cols;

    public TileGrid(Bitmap bitmap) {
        this.bitmap = bitmap;
        bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public TileGrid(int rows, int cols) {
        this.cols = cols;
        tiles = new Tile[rows * cols];
    }

    public TileGrid setImageSize(int width, int height) {
        bounds.set(0, 0, width, height);
        return this;
    }

    public void setTile(int row, int col, Tile tile) {
        tiles[row * cols + col] = tile;
    }
}
