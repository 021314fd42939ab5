/*
 * Holds one cell of a tiled image: its rectangle in full-resolution source coordinates plus one
 * bitmap slot per power-of-two sample from 1 up to the level passed to setLevel. Slot i serves
 * sample 2^i, and setBitmap fills the last, coarsest slot, which getBitmap falls back to when
 * finer slots are empty.
 */
package com.calbetor.imageviewer.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.transsion.aigallery.utils.IntHolder;

public class Tile {
    public Rect rect;
    public int level = -1;
    public Bitmap[] bitmaps;
    public IntHolder[] loadStates;
    public int pendingCount;
    public int row, col;

    public Tile setPosition(int row, int col) {
        this.row = row;
        this.col = col;
        return this;
    }

    /**
     * Slot count is 1 plus floor(log2(level)): level 1 gives 1 slot, 4 gives 3, 8 gives 4. Arrays
     * are rebuilt only when the level changes, and the starting -1 makes the first call allocate.
     */
    public Tile setLevel(int level) {
        if (this.level != level) {
            int length = 1;
            int temp = level;
            while (temp > 1) {
                temp >>= 1;
                length += 1;
            }
            bitmaps = new Bitmap[length];
            loadStates = new IntHolder[length];
        }
        this.level = level;
        return this;
    }

    public Tile setRect(Rect rect) {
        this.rect = rect;
        return this;
    }

    public Tile setBitmap(Bitmap bitmap) {
        bitmaps[bitmaps.length - 1] = bitmap;
        return this;
    }

    public void putBitmap(int level, Bitmap bitmap) {
        int index = indexForSample(level);
        bitmaps[index] = bitmap;
    }

    /**
     * Starts at the slot for the requested sample and walks toward coarser slots; null only when
     * that slot and every coarser one are empty.
     */
    public Bitmap getBitmap(int level) {
        int index = indexForSample(level);
        while (bitmaps[index] == null) {
            if (index + 1 < bitmaps.length) {
                index++;
                continue;
            }
            break;
        }
        return bitmaps[index];
    }

    /**
     * Null when the exact slot already has a bitmap; otherwise that slot's state, created at 0 on
     * first request.
     */
    public IntHolder getLoadState(int level) {
        int index = indexForSample(level);
        if (bitmaps[index] != null) {
            return null;
        }
        if (loadStates[index] == null) {
            loadStates[index] = new IntHolder(0);
        }
        return loadStates[index];
    }

    /**
     * Clears every slot except the last, so the coarse seed survives and finer levels can load
     * again.
     */
    public void recycle() {
        if (bitmaps == null) {
            return;
        }
        int length = bitmaps.length - 1;
        for (int i = 0; i < length; i++) {
            bitmaps[i] = null;
            loadStates[i] = null;
        }
    }

    /**
     * floor(log2(sampleSize)) clamped to the last slot: with 3 slots, sample 16 maps to index 2.
     */
    int indexForSample(int sampleSize) {
        int z = 0;
        while (sampleSize > 1) {
            sampleSize >>= 1;
            z += 1;
        }
        if (z >= bitmaps.length) {
            z = bitmaps.length - 1;
        }
        return z;
    }
}
