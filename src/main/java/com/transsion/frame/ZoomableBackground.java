package com.transsion.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

/**
 * A class which represents the display of a zoomable background.
 */
public class ZoomableBackground {
	
	private Bitmap bitmap = null; // display bitmap
	private Rect viewPort = new Rect(); // view port in relative to parent
	
	private float zoomLevel = 0;
	private Point center = new Point();
	
	private Matrix matrix = new Matrix();
	private float maxZoom = 2;
	private float minZoom = 0.25f;
	
	/**
	 * Loads background image using bitmap.
	 * @param canvas the canvas
	 * @param bitmap background bitmap
	 * @return true if loaded successfully
	 */
	public boolean loadImage(final Canvas canvas, final Bitmap bitmap) {
		this.bitmap = bitmap;
		
		// The cover zoom is computed from the current view port.
		reset();

		Log.e("Gallery2/XFrameBg", "<load> load image successful, width=" + this.bitmap.getWidth() + ", height=" + this.bitmap.getHeight());
		
		return true;
	}
	
	/**
	 * Releases the background.
	 */
	public void release() {
		// Only the matrix is dropped, so render must not be called after release.
		matrix = null;
	}
	
	/**
	 * Sets view port rectangle. 
	 * @param left left edge relative to parent
	 * @param right right edge relative to parent
	 * @param top top edge relative to parent
	 * @param bottom bottom edge relative to parent
	 * @return true if successful
	 */
	public boolean setViewPort(final int left, final int right, final int top, final int bottom) {
		viewPort.left = left;
		viewPort.right = right;
		viewPort.top = top;
		viewPort.bottom = bottom;
		
		int width = viewPort.right - viewPort.left;
		int height = viewPort.bottom - viewPort.top;
		// The bitmap must already be loaded before the view port is set.
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		// make sure maxZoomLevel can enlarge the image to fit the view
		maxZoom = 2;
		// Grows maxZoom in whole steps from 2 until the scaled image is larger than the view port
		// in both directions. For example, a 500x400 image in a 1080x1920 view gives 3 (1500 >
		// 1080, but 1200 <= 1920), then 4 (1600 <= 1920), then 5 (2500x2000), so maxZoom ends at
		// 5.
		while (imageWidth * maxZoom <= width || imageHeight * maxZoom <= height) {
			maxZoom += 1;
		}
		
		Log.e("Gallery2/XFrameBg", String.format("<setViewPort> viewPort=(%d, %d, %d, %d), mMaxZoomLevel=%.4f",
				left, top, right, bottom,
				maxZoom));

		return true;
	}
	
	/**
	 * Resets zoom level and center so that the image covers the view port.
	 */
	public void reset() {
		int width = viewPort.right - viewPort.left;
		int height = viewPort.bottom - viewPort.top;
		int imageWidth = bitmap.getWidth();
		int imageHeight = bitmap.getHeight();

		// get view center and default zoom level
		float w = (float) width / imageWidth;
		float h = (float) height / imageHeight;
		// Uses the larger ratio so the image covers the whole view port and crops the other axis.
		// For example, a 1080x1920 view and a 500x400 image give w=2.16 and h=4.8, so the zoom is
		// 4.8.
		zoomLevel = w > h ? w : h;
		
		center.x = width / 2;
		center.y = height / 2;
		
		// The lower bound is a quarter of the cover zoom. maxZoom comes only from setViewPort and
		// is not recomputed here.
		minZoom = zoomLevel / 4;
		
		Log.e("Gallery2/XFrameBg", String.format("<reset> mZoomLevel=%.4f, minZoom=%.4f, viewSize=(%d, %d), center=(%d, %d)", 
				zoomLevel,
				minZoom,
				width, height, 
				center.x, center.y));	
		
	}
	
	/**
	 * Renders the image on canvas.
	 * @param canvas the canvas to be drawn
	 */
	public void render(final Canvas canvas) {
		int width = viewPort.right - viewPort.left;
		int height = viewPort.bottom - viewPort.top;
		int scaledWidth = (int)(zoomLevel * bitmap.getWidth());
		int scaledHeight = (int)(zoomLevel * bitmap.getHeight());
		// center is relative to the view port, so this offset places the scaled image's middle on
		// it. viewPort.left and top then shift the result into parent coordinates.
		int offsetX = center.x - scaledWidth / 2;
		int offsetY = center.y - scaledHeight / 2;
		int transX = viewPort.left + offsetX;
		int transY = viewPort.top + offsetY;
		
		matrix.reset();
		// Scale is applied first and translation after, so transX and transY stay in canvas pixels
		// and are not scaled.
		matrix.preScale(zoomLevel, zoomLevel);
		matrix.postTranslate(transX, transY);
		
		canvas.drawBitmap(bitmap, matrix, null);
		
		Log.e("Gallery2/XFrameBg", String.format("<render> mZoomLevel=%.4f, viewSize=(%d, %d), center=(%d, %d), zoomSize=(%d, %d), offset=(%d, %d)",
				zoomLevel,
				width, height,
				center.x, center.y,
				scaledWidth, scaledHeight,
				offsetX, offsetY));	
	}
	
	/**
	 * Sets zoom level which is scale of original image.
	 * @param newScale new scale
	 */
	public void setScale(final float newScale) {		
		zoomLevel = newScale;
		// Clamps to the minimum first and the maximum second, so maxZoom wins if minZoom ever
		// exceeds it.
		zoomLevel = zoomLevel < minZoom ? minZoom : zoomLevel;
		zoomLevel = zoomLevel > maxZoom ? maxZoom : zoomLevel;

		Log.i("Gallery2/XFrameBg", String.format("<setScale> newScale=%.4f, mZoomLevel=%.4f", newScale, zoomLevel));
	}
	
	/**
	 * Pans the background image with a displacement.
	 * @param displacementX horizontal displacement of the center
	 * @param displacementY vertical displacement of the center
	 */
	public void pan(final int displacementX, final int displacementY) {
		center.x += displacementX;
		center.y += displacementY;
		
		int width = viewPort.right - viewPort.left;
		int height = viewPort.bottom - viewPort.top;
		int scaledWidth = (int)(zoomLevel * bitmap.getWidth());
		int scaledHeight = (int)(zoomLevel * bitmap.getHeight());
		int left = center.x - scaledWidth / 2;
		int right = left + scaledWidth;
		int top = center.y - scaledHeight / 2;
		int bottom = top + scaledHeight;
		
		// The image may not move fully past a quarter inset on any side. For a width of 1080, the
		// left edge stays at or before 810 and the right edge at or after 270.
		int minLeft = width / 4;
		int maxRight = width - minLeft;
		int minTop = height / 4;
		int maxBottom = height - minTop;
		
		if (left > maxRight) {
			center.x = maxRight + scaledWidth / 2;
		}
		if (right < minLeft) {
			center.x = minLeft - scaledWidth / 2;
		}
		if (top > maxBottom) {
			center.y = maxBottom + scaledHeight / 2;
		}
		if (bottom < minTop) {
			center.y = minTop - scaledHeight / 2;
		}
		
		Log.i("Gallery2/XFrameBg", String.format("<pan> deltaX=%d, deltaX=%d", displacementX, displacementY));
	}
	
	/**
	 * Gets zoom level. 
	 * @return zoom level
	 */
	public float getZoomLevel() {
		return zoomLevel;
	}
	
	/**
	 * Get center of bitmap after zooming, relative to the view port.
	 * @return center of bitmap
	 */
	public int getCenterX() {
		return center.x;
	}
	
	/**
	 * Get center of bitmap after zooming, relative to the view port.
	 * @return center of bitmap
	 */
	public int getCenterY() {
		return center.y;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Rect getViewPort() {
		// Returns a copy so callers cannot change the internal view port.
		return new Rect(viewPort);
	}
}
