/*
 * Holds one frame of a zoom: a bitmap, the source rect taken from it and the destination rect
 * where it is drawn in view coordinates. ZoomController reads a starting effect from the listener,
 * builds the fitted target and interpolates both rects between them.
 */
package com.transsion.aigallery.activities.zoom;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ZoomEffect {
    private Bitmap mBitmap;
    private Rect mSrcRect;
    private Rect mDestRect;

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Rect getSrcRect() {
        return mSrcRect;
    }

    public void setSrcRect(Rect srcRect) {
        // Stores the reference given, so later changes to that Rect show here.
        mSrcRect = srcRect;
    }

    public Rect getDestRect() {
        return mDestRect;
    }

    public void setDestRect(Rect destRect) {
        mDestRect = destRect;
    }

    @Override
    public String toString() {
        return "ZoomEffect{" +
                "mBitmap=" + mBitmap +
                ", mSrcRect=" + mSrcRect +
                ", mDestRect=" + mDestRect +
                '}';
    }
}
