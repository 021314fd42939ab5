/*
 * Draws one image for VersatileImageView in two stages. loadImageInfo first loads a screen-sized
 * preview through BitmapLoader. When that preview is shown wider than its own pixels, loadTiles
 * cuts the source into 512-pixel tiles, seeds them with crops of the preview and sets up a
 * BitmapRegionDecoder. draw then picks a sample size from the on-screen size, paints each visible
 * tile with the best bitmap it has, and queues finer region decodes through loadTile. Background
 * work runs on TaskExecutor, results are stored in onPostExecute and the view is invalidated;
 * IntHolder states stop each load from starting twice.
 */
package com.calbetor.imageviewer.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.calbetor.imageviewer.VersatileImageView;
import com.transsion.aigallery.activities.adapter.PhotoPagerAdapter;
import com.transsion.aigallery.arch.task.TaskExecutor;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.IntHolder;
import com.transsion.aigallery.utils.RectUtils;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TileImageSource {
    private VersatileImageView view;

    /**
     * Preview bitmap drawn until tiles are ready; replaced by the full decode when the source is
     * at most 512x512.
     */
    public Bitmap bitmap;

    public int rotation;

    private Uri uri;
    private PhotoPagerAdapter.PageDoneListener doneListener;
    private int requestId;
    /**
     * Set when the preview load returns null, cleared when a preview load starts.
     */
    private boolean loadFailed;

    /**
     * Preview result; its width, height and sampleSize drive the tile layout in loadTiles.
     */
    private BitmapLoader.DecodedImage sourceInfo;
    /**
     * Created in loadTiles and reused; recycled only in finalize.
     */
    private BitmapRegionDecoder regionDecoder;

    /**
     * Full source size, not rotated.
     */
    private Rect imageBounds;
    public Rect displayRect; // rotated image bounds

    private RectF tileRectF;
    private RectF mappedRect;
    // load states: 0 not started, 1 pending, 2 loaded; sourceLoadState is 4 once the tile grid is ready
    private IntHolder sourceLoadState;
    /**
     * Preview load: 0 before, 1 running, 2 finished whether or not it succeeded.
     */
    private IntHolder bitmapLoadState;
    private Matrix drawMatrix;
    private Matrix tileMatrix;
    private final float[] srcPoints;
    private final float[] dstPoints;
    /**
     * Held around decodeRegion and recycle so the decoder is not recycled during a decode.
     */
    final Object lock = new Object();

    public TileImageSource setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public Uri getUri() {
        return uri;
    }

    public TileImageSource setRotation(int rotation) {
        this.rotation = rotation;
        return this;
    }

    public TileImageSource setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    public TileImageSource setDoneListener(PhotoPagerAdapter.PageDoneListener doneListener) {
        this.doneListener = doneListener;
        return this;
    }

    {
        sourceLoadState = new IntHolder(0);
        bitmapLoadState = new IntHolder(0);
        imageBounds = new Rect();
        displayRect = new Rect();
        tileRectF = new RectF();
        mappedRect = new RectF();
        drawMatrix = new Matrix();
        tileMatrix = new Matrix();
        srcPoints = new float[8];
        dstPoints = new float[8];
    }

    public void setView(VersatileImageView view) {
        this.view = view;
    }

    private void invalidateView() {
        Log.d("VImageSource", "refresh:" + uri);
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Uses the axis shrunk more on screen and halves its source length until it is at most twice
     * the drawn length, doubling the sample each time; displayRect 4000x3000 drawn at 1000x750
     * ties, so height is used: 3000 halves to 1500 with sample 2 and stops.
     */
    private int computeSampleSize(RectF outRect) {
        int level = 1;
        float outWidth = outRect.width();
        float outHeight = outRect.height();
        float scaleX = displayRect.width() / outWidth;
        float scaleY = displayRect.height() / outHeight;
        int sourceSize, destSize;
        if (scaleX > scaleY) { // X is the key
            sourceSize = displayRect.width();
            destSize = (int) outWidth;
        } else {
            sourceSize = displayRect.height();
            destSize = (int) outHeight;
        }
        while (sourceSize > destSize * 2) {
            sourceSize >>= 1;
            level <<= 1;
        }
        return level;
    }

    public void updateBounds(RectF position) {
    }

    /**
     * outRect is where the whole rotated image lands, and drawArea limits which tiles are painted;
     * isReady is not read.
     */
    public void draw(Canvas canvas, Rect drawArea, RectF outRect, Paint paint, boolean isReady) {
        if (bitmap == null) {
            return;
        }
        // Tiling is wanted only when the image is drawn wider than the preview's pixel width;
        // loadTiles returns early once started.
        boolean usingTiles = outRect.width() > bitmap.getWidth();
        if (usingTiles) {
            loadTiles();
        }
        float outWidth = outRect.width(), outHeight = outRect.height();
        // State 4 means a tile grid exists; otherwise, including a small source, a full-resolution
        // preview or a failed grid, the preview path below is used.
        if (usingTiles && sourceLoadState.matchesValue(4)) {
            int level = computeSampleSize(outRect);
            Rect bounds = tileGrid.bounds;
            Tile[] tiles = tileGrid.tiles;
            float sourceSize = outWidth / VersatileImageView.pickFloatByRotation(rotation,
                    bounds.right, bounds.bottom);
            int before = canvas.save();
            // Maps source coordinates to the screen: grid center to origin, scale to the drawn
            // size, rotate, then move to the center of outRect, so one matrix places every tile by
            // its source rectangle.
            drawMatrix.reset();
            drawMatrix.preTranslate(-bounds.centerX(), -bounds.centerY());
            drawMatrix.postScale(sourceSize, sourceSize);
            drawMatrix.postRotate(rotation);
            drawMatrix.postTranslate(outRect.left + outWidth * 0.5f, outRect.top + outHeight * 0.5f);
            canvas.concat(drawMatrix);
            for (int i = 0, length = tiles.length; i < length; i++) {
                Tile tile = tiles[i];
                tileRectF.set(tile.rect);
                // Mapping each tile to the screen lets tiles outside drawArea be skipped with no
                // decode or draw.
                drawMatrix.mapRect(mappedRect, tileRectF);
                if (RectUtils.rectIntersects(drawArea, mappedRect)) {
                    // May be a coarser level than requested; it is still drawn, stretched over the
                    // tile, while the exact level loads.
                    Bitmap bitmap = tile.getBitmap(level);
                    if (bitmap != null) {
                        // Non-null only when the requested level itself is missing; loadTile needs
                        // state 0, so each level is queued at most once.
                        IntHolder loadState = tile.getLoadState(level);
                        if (loadState != null) {
                            loadTile(loadState, tile, level);
                        }
                        tileMatrix.reset();
                        Rect tileRect = tile.rect;
                        setPoints(srcPoints, 0, 0,
                                bitmap.getWidth(), 0,
                                bitmap.getWidth(), bitmap.getHeight(),
                                0, bitmap.getHeight());
                        setPoints(dstPoints, tileRect.left, tileRect.top,
                                tileRect.right, tileRect.top,
                                tileRect.right, tileRect.bottom,
                                tileRect.left, tileRect.bottom);
                        // Maps the bitmap's corners onto the tile's source rectangle, so a bitmap
                        // of any level covers the same area whatever its pixel size.
                        tileMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
                        canvas.drawBitmap(bitmap, tileMatrix, paint);
                    }
                }
            }
            canvas.restoreToCount(before);
        } else { // 1. small bitmap, 2. not usingTiles 3. source not ready yet
            // Scales the preview so its width matches the drawn size chosen by rotation, turning
            // it around its own center before moving it to the center of outRect.
            float outSize = VersatileImageView.pickFloatByRotation(rotation, outWidth, outHeight);
            drawMatrix.reset();
            float ratio = outSize / bitmap.getWidth();
            drawMatrix.preTranslate(-bitmap.getWidth() * 0.5f, -bitmap.getHeight() * 0.5f);
            drawMatrix.postRotate(rotation);
            drawMatrix.postScale(ratio, ratio);
            drawMatrix.postTranslate(outRect.centerX(), outRect.centerY());
            canvas.drawBitmap(bitmap, drawMatrix, paint);
        }
    }

    /**
     * Decodes one tile region at the given sample in the background; state goes 0 to 1 before
     * queuing and to 2 after, and a null result also ends at 2, so that level is not queued again.
     */
    private void loadTile(IntHolder pendingState, Tile tile, int level) {
        if (!pendingState.matchesValue(0)) {
            return;
        }
        pendingState.setValue(1);
        TaskExecutor.execute(new TaskExecutor.Task<Bitmap>() {
            @Override
            public Bitmap doInBackground() {
                // The field is read once; the isRecycled check inside lock covers a decoder
                // released after this read.
                BitmapRegionDecoder decoder = regionDecoder;
                if (decoder == null) {
                    return null;
                }
                synchronized (lock) {
                    if (decoder.isRecycled()) {
                        return null;
                    }
                    BitmapFactory.Options createDecodeOptions = createDecodeOptions();
                    createDecodeOptions.inSampleSize = level;
                    return decoder.decodeRegion(tile.rect, createDecodeOptions);
                }
            }

            @Override
            public void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                pendingState.setValue(2);
                // Stored on the main thread, then the view is invalidated so the next draw uses
                // it.
                tile.putBitmap(level, result);
                invalidateView();
            }
        });
    }

    /**
     * Starts the preview load only with a uri, state 0 and no preview; since the state stays 2
     * after a failure, this method does not retry.
     */
    public void loadImageInfo() {
        if (uri == null) {
            return;
        }
        if (!bitmapLoadState.matchesValue(0)) {
            return;
        }
        if (bitmap != null) {
            return;
        }
        bitmapLoadState.setValue(1);
        loadFailed = false;
        TaskExecutor.executeImageLoad(new TaskExecutor.Task<BitmapLoader.DecodedImage>() {
            @Override
            public BitmapLoader.DecodedImage doInBackground() {
                Log.d("VImageSource", "============onBackground===view:=" + view);
                return BitmapLoader.loadUri(uri);
            }

            @Override
            public void onPostExecute(BitmapLoader.DecodedImage image) {
                sourceInfo = image;
                bitmapLoadState.setValue(2);
                if (image != null) {
                    bitmap = image.bitmap;
                    imageBounds.set(0, 0, image.width, image.height);
                    // displayRect is the size as shown after rotation, used by computeSampleSize.
                    displayRect.set(0, 0, VersatileImageView.pickIntByRotation(rotation,
                            image.width, image.height), VersatileImageView.pickIntByRotation(
                            rotation, image.height, image.width));
                    // A preview decoded at sample 1 already holds every pixel, so tiling is marked
                    // done and never starts.
                    if (image.isFinal) {
                        sourceLoadState.setValue(2);
                    }
                } else {
                    loadFailed = true;
                }
                invalidateView();
                // Called after success and failure alike, with the id given to setRequestId.
                if (doneListener != null) {
                    doneListener.onDone(requestId);
                }
            }
        });
    }

    public boolean isLoadFailed() {
        return loadFailed;
    }

    /**
     * Needs the preview result; sourceLoadState is never set back to 0 in this class, so the grid
     * is built at most once.
     */
    private void loadTiles() {
        if (sourceInfo == null || bitmap == null) {
            return;
        }
        if (!sourceLoadState.matchesValue(0)) {
            return;
        }

        Log.d("VImageSource", "loadSourceImage=======================");
        sourceLoadState.setValue(1);

        final BitmapLoader.DecodedImage info = sourceInfo;

        TaskExecutor.execute(new TaskExecutor.Task<TileGrid>() {
            @Override
            public TileGrid doInBackground() {
                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    parcelFileDescriptor = MainApp.getContext().getContentResolver().openFileDescriptor(uri, "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (parcelFileDescriptor == null) {
                    return null;
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // Sources no larger than 512 on both sides are decoded whole and returned as a
                // grid holding that one bitmap instead of tiles.
                if (info.width <= 512 && info.height <= 512) {
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap == null) {
                        return null;
                    }
                    return new TileGrid(bitmap);
                }

                // Created only if no earlier run made one; if creation fails the descriptor is
                // closed and no grid is built.
                if (regionDecoder == null) {
                    try {
                        regionDecoder = BitmapRegionDecoder.newInstance(fileDescriptor, false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        return null;
                    }
                }
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int decoderWidth = regionDecoder.getWidth();
                int decoderHeight = regionDecoder.getHeight();
                if (decoderWidth != info.width || decoderHeight != info.height) {
                    Log.e("VImageSource", "=loadSourceImage==REGION ERROR==============" + decoderWidth + "," + info.width + ":::" + decoderHeight + "," + info.height);
                } else {
                    Log.i("VImageSource", "=loadSourceImage==REGION OK==============");
                }
                // Ceiling division into 512-pixel tiles: a 1300-pixel side gives 1299/512+1 = 3
                // tiles, the last 276 wide.
                int widthTiles = (info.width - 1) / 512 + 1;
                int heightTiles = (info.height - 1) / 512 + 1;
                float sampleFactor;
                // Tile edge in preview pixels: a 1000-pixel-wide preview of a 4000-pixel source
                // gives 0.25 and spacing 128.
                sampleFactor = (float) bitmap.getWidth() / info.width;
                int spacing = (int) (512 * sampleFactor);

                TileGrid tileGrid = new TileGrid(heightTiles, widthTiles).setImageSize(info.width,
                        info.height);
                for (int y = 0; y < heightTiles; y++) {
                    for (int x = 0; x < widthTiles; x++) {
                        int left = x * 512, right = Math.min(left + 512, info.width);
                        int top = y * 512, bottom = Math.min(top + 512, info.height);
                        // The same tile in preview coordinates, clipped to the preview; an edge
                        // tile whose crop comes out empty gets no seed bitmap.
                        int ls = spacing * x, rs = Math.min(ls + spacing, bitmap.getWidth());
                        int ts = spacing * y, bs = Math.min(ts + spacing, bitmap.getHeight());
                        Rect rect = new Rect(left, top, right, bottom);
                        Rect s = new Rect(ls, ts, rs, bs);
                        // setLevel with the preview's sample size puts the seed crop in the slot
                        // for that sample: sample 4 gives 3 slots for samples 1, 2 and 4.
                        Tile tile = new Tile().setRect(rect).setPosition(y, x).setLevel(info.sampleSize);
                        if (s.width() > 0 && s.height() > 0) {
                            tile.setBitmap(Bitmap.createBitmap(bitmap, s.left, s.top, s.width(), s.height()));
                        }
                        tileGrid.setTile(y, x, tile);
                    }
                }
                return tileGrid;
            }

            @Override
            public void onPostExecute(TileGrid result) {
                // Raised to 4 only for a real tile grid; a failed build or a small whole-image
                // decode stays at 2, so draw keeps the single-bitmap path and loading is not
                // retried.
                sourceLoadState.setValue(2);
                if (result != null) {
                    tileGrid = result;
                    if (result.bitmap == null) {
                        sourceLoadState.setValue(4);
                    } else {
                        bitmap = result.bitmap;
                    }
                }
                invalidateView();
            }
        });
    }

    /**
     * Fresh options per tile, so the inSampleSize each loadTile sets does not reach other decodes.
     */
    private BitmapFactory.Options createDecodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inTempStorage = new byte[16 * 1024];
        return options;
    }

    /**
     * Releases the native decoder under lock, so a decodeRegion in progress finishes first.
     */
    @Override
    protected void finalize() throws Throwable {
        if (regionDecoder != null) {
            synchronized (lock) {
                regionDecoder.recycle();
                regionDecoder = null;
            }
        }
        super.finalize();
    }

    /**
     * Drops every tile's finer levels but keeps the preview crops; draw requests finer levels
     * again as tiles become visible.
     */
    public void recycleTiles() {
        if (tileGrid == null) {
            return;
        }
        Tile[] tiles = tileGrid.tiles;
        if (tiles == null) {
            return;
        }
        for (int i = 0, length = tiles.length; i < length; i++) {
            Tile tile = tiles[i];
            tile.recycle();
        }
    }

    /**
     * Fills four corners as x,y pairs in the same order for source and destination, since
     * setPolyToPoly pairs points by position.
     */
    private void setPoints(float[] target, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        target[0] = x1;
        target[1] = y1;
        target[2] = x2;
        target[3] = y2;
        target[4] = x3;
        target[5] = y3;
        target[6] = x4;
        target[7] = y4;
    }

    /**
     * Assigned only in onPostExecute of loadTiles; read by draw and recycleTiles.
     */
    public TileGrid tileGrid;
}
