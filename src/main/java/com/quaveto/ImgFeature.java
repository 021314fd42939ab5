/*
 * Holds one image's features: brightness, highlight ratio, blur measure, aspect ratio times 1000,
 * an RGB block and a histogram. A feature is either built from a path and filled later by parse,
 * or built ready from stored values. parse decodes the file near 192 by 192, stretches it to 64 by
 * 64 and hands both bitmaps to the engine. Status goes from 0 to 1 while parsing, then to 2 on
 * success or 3 on failure, and is changed under lock so parse threads and the detect thread agree.
 * isMatched compares two ready features through the engine.
 */
package com.quaveto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import java.util.Locale;

public class ImgFeature {
    private XImgMatchEng engine;
    private int imageId;
    private String imagePath = "";
    private int brightness;
    private int highBrightRatio;
    private int blurness;
    /**
     * Width times 1000 divided by height; a 400 by 300 decode gives 1333.
     */
    private int aspectRatio;
    private final Object lock = new Object();


    private int status;
    /**
     * Fixed size of 12288 bytes (48 << 8), passed to parseFeature with histogramData and compared
     * by isMatched.
     */
    private byte[] rgbData = new byte[48 << 8];
    private byte[] histogramData = new byte[48];
    /**
     * Set by the engine while appending; stored features left false are removed from the store at
     * the end of appending.
     */
    private boolean detected = false;

    public ImgFeature(XImgMatchEng engine, int imgId, String path) {
        this.engine = engine;
        imageId = imgId;
        imagePath = path;
        status = 0;
    }

    public ImgFeature(XImgMatchEng engine, int imgId, int brightness, int highBrightRatio, int blurness, int aspectRatioX1000, byte[] rgbData, byte[] histogramData) {
        // Copies the given arrays into this object's buffers, so rgbData longer than 12288 bytes
        // or histogramData longer than 48 throws. Status starts at 2, so the feature can be
        // detected and matched without parsing; imagePath stays empty until setImagePath.
        this.engine = engine;
        imageId = imgId;

        this.brightness = brightness;
        this.highBrightRatio = highBrightRatio;
        this.blurness = blurness;
        this.aspectRatio = aspectRatioX1000;

        this.rgbData = new byte[48 << 8];
        System.arraycopy(rgbData, 0, this.rgbData, 0, rgbData.length);
        System.arraycopy(histogramData, 0, this.histogramData, 0, histogramData.length);
        status = 2;
    }

    public int getImageId() {
        return imageId;
    }

    void setStatus(int status) {
        synchronized (lock) {
            this.status = status;
        }
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    void setDetected(boolean detected) {
        this.detected = detected;
    }

    public boolean isMatched(ImgFeature checkFeature, float matchRatio, int itemCount) {
        // Only the other feature's status is checked, and it must be 2; an engine result of 0
        // counts as a match.
        boolean matched = false;
        byte[] compareRgbData = checkFeature.rgbData;
        byte[] compareHistogramData = checkFeature.histogramData;
        int compareAspectRatio = checkFeature.aspectRatio;
        if (checkFeature.getStatus() != 2) {
            return false;
        }

        int resCode = engine.matchCompare(rgbData, histogramData, aspectRatio, compareRgbData, compareHistogramData, compareAspectRatio, matchRatio, itemCount);
        if (resCode == 0) {
            matched = true;
            if (DebugFlags.isTraceLoggable()) Log.d("ImgMatch/XImgFeature", "<isFeatureMatched> matched"
                    + ", imageId1=" + imageId + ", path1=" + imagePath
                    + ", imageId2=" + checkFeature.getImageId() + ", path2=" + checkFeature.getImagePath());
        }

        return matched;
    }

    /**
     * decode the image file, down-sampled by a power of two
     * towards 192*192
     * @param imagePath the image file
     * @return the decoded bmp, or null on failure
     */
    private Bitmap decodeImageFile(String imagePath) {
        long beginTime = System.currentTimeMillis();
        BitmapFactory.Options ops = new BitmapFactory.Options();
        // The first pass reads only the dimensions; a file that cannot be read leaves width or
        // height at zero or below.
        ops.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(imagePath, ops);
        if (ops.outWidth <= 0 || ops.outHeight <= 0) {
            Log.e("ImgMatch/XImgFeature", "<decodeImgFile> [ERROR] fail to decode file:" + imagePath);
            return null;
        }

        int orgWidth = ops.outWidth;
        int orgHeight = ops.outHeight;
        if (orgWidth <= 8 || orgHeight <= 8) {
            Log.e("ImgMatch/XImgFeature", "<decodeImgFile> [ERROR] image too small:" + imagePath);
            return null;
        }

        ImageMatchUtils.ScaledSize scaledSize = new ImageMatchUtils.ScaledSize();
        scaledSize.width = 192;
        scaledSize.height = 192;

        ImageMatchUtils.computeScaledSize(scaledSize.width, scaledSize.height, orgWidth, orgHeight);


        // largest power-of-two sample size that keeps both sides at or above the target
        int sampleSize = 1;
        // Example: 1600 by 1200 halves to 800 by 600 (sample 2), then 400 by 300 (sample 4), then
        // width 200 still fits but height 150 is below 192, so sampleSize stays 4 and the decode
        // is 400 by 300.
        int tempWidth = orgWidth;
        int tempHeight = orgHeight;
        while ((tempWidth /= 2) >= scaledSize.width ) {
            if ((tempHeight /= 2) < scaledSize.height) {
                break;
            }
            sampleSize *= 2;
        }

        ops.inJustDecodeBounds = false;
        ops.inSampleSize = sampleSize;
        // The second pass decodes pixels at the chosen power-of-two sample size.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, ops);
        if (bitmap == null ) {
            Log.i("ImgMatch/XImgFeature",String.format("<decodeImgFile> fail to decoding file: %s ",imagePath ));
            return null;
        }

        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        long doneTime = System.currentTimeMillis();
        long costTime = doneTime - beginTime;
        if (DebugFlags.isTraceLoggable()) Log.i("ImgMatch/XImgFeature",String.format(Locale.getDefault(),
                        "<decodeImgFile> orgSize=(%d, %d), decSize=(%d, %d), costTime=%dms", orgWidth, orgHeight, bmpWidth, bmpHeight, costTime));
        return bitmap;
    }


    /**
     * resample the bmp to 64*64 size
     * @param bitmap
     * @return the new bmp
     */
    private Bitmap resample(Bitmap bitmap) {
        // Stretches the source to exactly 64 by 64 whatever its shape, so the proportions survive
        // only in aspectRatio.
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();

        long beginTime = System.currentTimeMillis();
        //RGB image
        Bitmap bmp=Bitmap.createBitmap(64,64, Bitmap.Config.ARGB_8888);

        Canvas c=new Canvas(bmp);
        //matrix
        Matrix m=new Matrix();
        m.reset();
        float scaleX=(float)64/orgWidth;
        float scaleY=(float)64/orgHeight;
        m.postScale(scaleX, scaleY);
        c.drawBitmap(bitmap, m, null);
        long endTime = System.currentTimeMillis();

        long costTime = endTime - beginTime;
        if (DebugFlags.isTraceLoggable())Log.i("ImgMatch/XImgFeature",String.format(Locale.getDefault(),
                        "<resampleToFeatureBmp> srcSize=(%d, %d), costTime=%dms",
                orgWidth,orgHeight,costTime));

        return bmp;
   }

    public int parse() {
        int status;
        // Status is tested and moved to 1 in one locked step, so only one caller can claim a
        // feature; any later call sees 1 or more and gets 5.
        synchronized (lock) {
            status = this.status;
            if (status == 0 && rgbData != null && histogramData != null) {
                this.status = 1;
            }
        }
        if (status != 0) {  // enabled ro update featrue
            Log.e("ImgMatch/XImgFeature", "<parse> [ERROR] bad status = " + status);
            return 5;
        }

        if (rgbData == null || histogramData == null) {
            Log.e("ImgMatch/XImgFeature", "<parse> [ERROR] mRgbData or mHistogramRGB is empty");
            return 5;
        }

        Bitmap srcBmp = decodeImageFile(imagePath);
        if (srcBmp == null) {
            Log.e("ImgMatch/XImgFeature", "<parse> [ERROR] fail to decode image: " + imagePath);
            // Decode failure sets status 3 and returns 0x1008, so the engine drops the image
            // without detecting it.
            setStatus(3);
            return 0x1008;
        }

        Bitmap featureBmp = resample(srcBmp);
        ImageMatchUtils.checkNotNull(featureBmp);
        if (featureBmp == null) {
            Log.e("ImgMatch/XImgFeature", "<parse> [ERROR] fail to resample image: " + imagePath);
            setStatus(3);
            return 0x1008;
        }

        // Slots 0 to 2 receive brightness, highlight ratio and blur from the engine; the other
        // slots are not read here.
        int iParam[] = new int[16];

        int resCode = engine.parseFeature(srcBmp, featureBmp, iParam, rgbData, histogramData);
        if (resCode == 0) {
            synchronized (lock) {
                brightness = iParam[0];
                highBrightRatio = iParam[1];
                blurness = iParam[2];

                // Uses the sampled decode, which keeps the file's proportions up to rounding.
                aspectRatio = srcBmp.getWidth() * 1000 / srcBmp.getHeight();
                this.status = 2;
            }

            if (DebugFlags.isTraceLoggable()) Log.d("ImgMatch/XImgFeature", "<parse> successful"
                    + ", imageId=" + imageId + ", path=" + imagePath
                    + ", mBrightness=" + brightness
                    + ", mHigBrightRatio=" + highBrightRatio
                    + ", mBlurness=" + blurness);
        } else {
            synchronized (lock) {
                this.status = 3;
            }

            if (DebugFlags.isTraceLoggable()) Log.d("ImgMatch/XImgFeature", "<parse> failure"
                    + ", imageId=" + imageId + ", path=" + imagePath);
        }


        // Both bitmaps are freed once the engine has used them, on success and on engine failure.
        srcBmp.recycle();
        featureBmp.recycle();

        return resCode;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getStatus() {
        synchronized (lock) {
            return status;
        }
    }

    public int getBrightness() {
        synchronized (lock) {
            return brightness;
        }
    }

    public int getHighBrightRatio() {
        synchronized (lock) {
            return highBrightRatio;
        }
    }

    public int getBlurness() {
        synchronized (lock) {
            return blurness;
        }
    }

    public int getAspectRatio() {
        synchronized (lock) {
            return aspectRatio;
        }
    }

    public byte[] getRgbData() {
        synchronized (lock) {
            // Returns the buffer itself, not a copy.
            return rgbData;
        }
    }

    public byte[] getHistogramData() {
        synchronized (lock) {
            return histogramData;
        }
    }

    boolean isDetected() {
        return detected;
    }
}
