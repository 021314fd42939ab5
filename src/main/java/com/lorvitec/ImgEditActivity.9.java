package com.lorvitec;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.common.XTextInput;
import com.telletia.SafHelper;
import com.transsion.adapter.FilterAdapter;
import com.transsion.overlayedit.TextEffectWidgetLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class ImgEditActivity extends AppCompatActivity implements
        View.OnClickListener, View.OnTouchListener, TextEffectWidgetLayout.Callback {
    private Bitmap effectInputBitmap;
    private volatile boolean processing = false;
    private Object loadLock = null;
    private Runnable pendingTask = null;
    private ImageView previewImageView = null;

    private PreviewHandler mEditHandler = new PreviewHandler();

    com.transsion.overlayedit.ColorAdapter colorAdapter;

    private XImgEngine engine = null;

    private AdjustEffect adjustParams = new AdjustEffect();

    private BokehParams bokehParams = new BokehParams();

    private XTextInput textInput = null;

    private SeekBar beautyLevelBar;
    private SeekBar beautyStrengthBar;

    private float lastAngle;
    private float mLastY;

    private static int hideDelay = 1500;

    private BottomScrollView filterScrollView;
    public boolean clickEnabled = false;
    public boolean changed = false;
    public  boolean exitRequested = false;
    public boolean editPending = false;
    private String filePath2 = null;
    private boolean isPickerMode = false;
    private boolean isExternalCall = false;
    class PreviewHandler extends Handler {
        public Bitmap previewBitmap;

        /**
         * 在子线程中根据两个滑动条的进度重新生成预览图
         */
        public void renderPreview() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The preview is rendered into a copy of beautyBitmap, so the source stays
                    // untouched for the next slider change.
                    if (beautyBitmap != null && !beautyBitmap.isRecycled()) {
                        previewBitmap = Bitmap.createBitmap(beautyBitmap);
                        // beautyBitmap is checked again after the copy because another thread may
                        // have recycled it in the meantime.
                        if (previewBitmap != null && !previewBitmap.isRecycled() && beautyBitmap != null
                                && !beautyBitmap.isRecycled()) {
                            engine.applyBeauty(beautyBitmap, previewBitmap,
                                    beautyLevelBar.getProgress(), beautyStrengthBar.getProgress(),
                                    beautyStrengthBar.getProgress());
                            // The result is shown from handleMessage on the UI thread, where this
                            // handler was created, because views may only be changed there.
                            mEditHandler.sendEmptyMessage(4);
                        }
                        return;
                    }
                }
            }).start();
        }

        public void recyclePreview() {
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
                // Clearing the field makes message 4 skip the recycled bitmap instead of drawing
                // it.
                previewBitmap = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages 1 to 3 all lead to the same re-render from the current slider values.
                case 1:
                    renderPreview();
                    break;
                case 2:
                    renderPreview();
                    break;
                case 3:
                    renderPreview();
                    break;
                case 4:
                    // A recycled or cleared preview is skipped, but progress is still hidden.
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewImageView.setImageBitmap(previewBitmap);
                    }
                    // hide progress after the rendering is done
                    hideProgress();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes the engine's encoded JPEG to filePath2, then registers the file in the media store.
     */
    public void saveImage() {
        File dstFile = new File(filePath2);
        long oldFileLen = engine.getApplyJpgSize();
        // When the engine reports no encoded JPEG, nothing is written and no message is shown.
        if (oldFileLen > 0) {
            byte[] buff = new byte[(int) oldFileLen];
            engine.getApplyJpgData(buff);
            OutputStream bos = null;
            try {
                SafHelper.canWrite(ImgEditActivity.this, dstFile, false);
                Uri u = SafHelper.getDocumentFile(ImgEditActivity.this, dstFile).getUri();
                bos = this.getContentResolver().openOutputStream(u);
                bos.write(buff);
                bos.flush();
            } catch (FileNotFoundException ffe) {
                Log.d("Gallery2/ImgEditActivity", " <saveFile> FileNotFoundException", ffe);
            } catch (IOException io) {
                Log.d("Gallery2/ImgEditActivity", " <saveFile> IOException", io);
            } catch (Exception e) {
                Log.d("Gallery2/ImgEditActivity", "<saveFile> Exception", e);
            } finally {
                try {
                    bos.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // Write failures are only logged; the steps below decide what to do from whether
            // dstFile exists. size receives the width and height of the result.
            long[] size = new long[2];
            engine.getApplySize(size);
            if (!TextUtils.isEmpty(this.filePath2)) {
                if (dstFile.exists()) {
                    // The media-store entry is written off the UI thread, and the activity closes
                    // once it succeeds.
                    new SaveImageTask((int) size[0], (int) size[1]).execute(dstFile);
                } else {
                    Log.d("Gallery2/ImgEditActivity", "<onEngEvent_Callbk> EVENTID_SAVE" + dstFile + " doesn't exist!");
                    Toast.makeText(this, getString(R.string.save_picture_fail), Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
            }
        }
    }

    /**
     * Registers the saved file in MediaStore with the given pixel size, then returns its Uri to
     * the caller and closes the editor.
     */
    private class SaveImageTask extends AsyncTask<File, Void, Uri> {
        private int width;//图的宽
        private int height;//图的高
        public SaveImageTask(int width,int height) {
            this.width=width;
            this.height=height;
        }
        @Override
        protected Uri doInBackground(File... args) {
            return saveInBackground(args);
        }

        @Override
        protected void onPostExecute(Uri result) {
            onSaveFinished(result);
        }

        protected Uri saveInBackground(File... args) {

            // Nothing is inserted once the activity is closing, and the null result makes
            // onSaveFinished do nothing.
            if (isFinishing() || isDestroyed()) {
                return null;
            }

            final long time = System.currentTimeMillis();

            final Uri uri = writeMediaDatabase(args[0], time);
            return uri;
        }

        protected void onSaveFinished(Uri result) {
            super.onPostExecute(result);
            // If the insert failed, the activity stays open with no message.
            if(result!=null) {
                Intent intent = new Intent();
                // The new Uri is returned to the caller only outside picker mode and external
                // calls.
                if (!isPickerMode && !isExternalCall) {
                    intent.setData(result);
                    ImgEditActivity.this.setResult(RESULT_OK, intent);
                }
                Log.d("Gallery2/ImgEditActivity", "<onPostExecute> save file done");
                // The apply button is disabled before finishing, so the same result cannot be
                // saved a second time.
                applyButton2.setEnabled(false);
                applyButton2.setClickable(false);
                finish();
            }
        }

        private Uri writeMediaDatabase(File file, long time) {
            if (file == null || !file.exists()) {
                Log.d("Gallery2/ImgEditActivity", "<writeMediaDatabase>"+ file + " doesn't exist!");
                return null;
            }

            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.TITLE, file.getName());
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.MediaColumns.WIDTH, width);
            v.put(MediaStore.MediaColumns.HEIGHT, height);
            // One timestamp serves as the taken, modified and added time.
            v.put(MediaStore.MediaColumns.DATE_TAKEN, time);
            v.put(MediaStore.MediaColumns.DATE_MODIFIED, time);
            v.put(MediaStore.MediaColumns.DATE_ADDED, time);
            v.put(MediaStore.MediaColumns.ORIENTATION, 0);
            v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The size is read after the write, so it matches the bytes just saved.
            v.put(MediaStore.MediaColumns.SIZE, file.length());
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            return uri;
        }
    }

    private BottomScrollView bottomPanel = null;

    private Bitmap beautyBitmap = null;
    public boolean dirty2 = false;
    /**
     * 开始新线程加载资源并初始化数据
     */
    public void startLoadingThread() {
        // Runs the loading stages one after another on workerThread.
        pendingTask = new Runnable() {
            @Override
            public void run() {
                Log.i("Gallery2/ImgEditActivity", "<startThread> start loading thread...");
                processing = true;

                // processing is volatile, so clearing it from another thread skips the remaining
                // stages. A stage that is already running still finishes.
                if (processing) {
                    loadWatermarks();
                }
                if (processing) {
                    initCropMenu();
                }
                if (processing) {
                    initRotateMenu();
                }
                if (processing) {
                    buildFrameList();
                }
                if (processing) {
                    inflateTextPanel();
                }
                // Wakes one thread waiting on loadLock for loading to end. This also runs when the
                // stages were cut short.
                if (loadLock != null) {
                    synchronized (loadLock) {
                        loadLock.notify();
                    }
                }
                // Clicks are enabled once loading ends, whether every stage ran or not.
                clickEnabled = true;
                Log.i("Gallery2/ImgEditActivity", "<startThread> loading thread end...");
            }
        };
        workerThread = new Thread(pendingTask);
        workerThread.start();
    }

    /**==========================================滤镜 START===========================================*/
    private FilterAdapter mFilterParams;
    private List<com.common.FilterItem> filterItems;
    private List<Integer> filterIds;
    private List<Integer> filterNameIds;
    private Thread workerThread=null;
    /**
     * Renders one thumbnail per filter id from a small copy of the current image and updates the
     * list as each one is ready.
     */
    class FilterTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            return loadFilterThumbs(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFiltersLoaded(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onFilterProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            // Old thumbnails are recycled, the list is cleared and the adapter is notified before
            // new ones are made, so the list no longer holds recycled bitmaps.
            if (filterItems.size() > 0) {
                for (com.common.FilterItem item : filterItems) {
                    Bitmap b = item.getBitmap();
                    if (b != null && !b.isRecycled()) {
                        b.recycle();
                        b = null;
                        item.setBitmap(b);
                    }
                }

                filterItems.clear();
                mFilterParams.notifyDataSetChanged();
            }
            if (effectInputBitmap == null) {
                // The 180 by 180 input is created once and reused by every later run; the engine
                // refills it on each run.
                effectInputBitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
            }
            engine.getFitBitmap(effectInputBitmap);
        }

        protected void onFiltersLoaded(Boolean result) {
            super.onPostExecute(result);
            filterScrollView.refresh();
            // Progress is hidden whether loading succeeded or not.
            hideProgress();
        }

        protected void onFilterProgress(Integer... values) {
            super.onProgressUpdate(values);
            mFilterParams.notifyDataSetChanged();
        }

        protected Boolean loadFilterThumbs(Integer... params) {
            if (effectInputBitmap == null || effectInputBitmap.isRecycled()) {
                return false;
            }

            // filterIds and filterNameIds are read by the same index, so filterNameIds must be at
            // least as long as filterIds.
            int count = filterIds.size();

            for (int i = 0; i < count; i++) {
                Bitmap dst=null;
                try {
                    // Each filter writes into its own mutable copy, leaving effectInputBitmap
                    // unchanged as the source for the next filter.
                    dst =  effectInputBitmap.copy(Bitmap.Config.ARGB_8888, true);

                    // Unused slots stay 0 or null, so ids without a case reach the engine with all
                    // parameters empty.
                    long[] intParams = new long[8];
                    String[] stringParams = new String[16];
                    switch (filterIds.get(i)) {
                        case 4097:
                            intParams[0] = 1;
                            intParams[1] = 40;
                            break;
                        case 4098:
                            intParams[0] = 2;
                            intParams[1] = -56;
                            break;
                        case 4099:
                            intParams[0] = 3;
                            intParams[1] = -140;
                            break;
                        case 4100:
                            intParams[0] = 4;
                            intParams[1] = -38;
                            break;
                        case 4101:
                            stringParams[0] = "filters/amatorka/map.png";
                            break;
                        case 4102:
                            stringParams[0] = "filters/lordkelvin/map.png";
                            break;
                        case 4103:
                            stringParams[0] = "filters/nashville/map.png";
                            break;
                        case 4104:
                            stringParams[0] = "filters/1977/map.png";
                            break;
                        case 4106:
                            stringParams[0] = "filters/inkwell/map.png";
                            break;
                        case 4107:
                            stringParams[0] = "filters/lomofi/map.png";
                            stringParams[1] = "filters/lomofi/vignette_map.jpg";
                            break;
                        case 4108:
                            stringParams[0] = "filters/valencia/map.png";
                            stringParams[1] = "filters/valencia/gradient_map.png";
                            break;
                        case 4109:
                            stringParams[0] = "filters/xpro2/map.png";
                            break;
                        case 4110:
                            stringParams[0] = "filters/walden/map.png";
                            stringParams[1] = "filters/walden/vignette_map.jpg";
                            break;
                        case 4111:
                            stringParams[0] = "filters/hudson/blowout_map.jpg";
                            stringParams[1] = "filters/hudson/overlay_map.png";
                            stringParams[2] = "filters/hudson/map.png";
                            break;
                        case 4112:
                            stringParams[0] = "filters/hefe/edge_map.jpg";
                            stringParams[1] = "filters/hefe/map.png";
                            stringParams[2] = "filters/hefe/gradient_map.png";
                            stringParams[3] = "filters/hefe/softlight_map.png";
                            stringParams[4] = "filters/hefe/metal.jpg";
                            break;
                        default:
                            break;
                    }

                    /***************************************************************************
                     * 调用Native滤镜引擎处理
                     ******************************************************************************/
                    engine.doFilter(filterIds.get(i),intParams,stringParams,
                            effectInputBitmap, dst);

                    com.common.FilterItem res = new com.common.FilterItem(dst, filterNameIds.get(i));
                    filterItems.add(res);

                    // Publishing after each item lets the list fill in as each thumbnail becomes
                    // ready.
                    publishProgress(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }

            return true;
        }
    }
    /**===================================END滤镜=======================================================*/
    public class EditState {
        public long sessionId;
        public long[] values;
        public String[] paths;

        public long flags;
        public boolean dirty;
        /**
         * 初始化
         */
        public EditState() {
            sessionId = 0;
            values = new long[4];
            paths = new String[6];
            flags = 0;
            dirty = false;
        }
        /**
         * 重置参数
         */
        public void reset() {
            sessionId = 0;
            values[0] = 0;
            values[1] = 0;
            values[2] = 0;
            values[3] = 0;
            paths[0] = null;
            paths[1] = null;
            paths[2] = null;
            paths[3] = null;
            paths[4] = null;
            paths[5] = null;
            flags = 0;
            dirty = false;
        }

        /**
         * params needs at least 6 slots. paths and flags are not copied, and dirty is passed as 1
         * or 0.
         */
        public void copyTo(long[] params) {
            params[0] = sessionId;
            params[1] = values[0];
            params[2] = values[1];
            params[3] = values[2];
            params[4] = values[3];
            params[5] = dirty ? 1 : 0;
        }
    }

    public class RotateEffect {
        public long action;
        public long angle;
        public boolean flippedH;
        public boolean flippedV;

        public RotateEffect() {
            action = 0;
            angle = 0;
            flippedH = false;
            flippedV = false;
        }

        public void reset() {
            action = 0;
            angle = 0;
            flippedH = false;
            flippedV = false;
            lastAngle = 0.0f;
            mLastY = 0.0f;
        }

        public void rotateLeft() {
            action = 1;
            // Adding 270 turns the angle one step counterclockwise without it going negative,
            // because Java's % keeps the sign of the dividend. For example, 0 becomes 270 and 90
            // becomes 0.
            angle += 360 - 90;
            angle %= 360;
            mLastY = angle;
        }

        public void rotateRight() {
            action = 1;
            // The extra 360 keeps the sum positive before the modulo. For example, 270 becomes
            // 720, which the modulo turns into 0.
            angle += 90 + 360;
            angle %= 360;
            mLastY = angle;
        }

        public void flipHorizontal() {
            action = 2;
            // Mirroring reverses the direction of rotation, so the angle becomes its complement.
            // For example, 90 becomes 270, and 0 becomes 360, which the modulo turns back to 0.
            angle = 360 - angle;
            angle %= 360;
            flippedH = !flippedH;
            mLastY = angle;
        }

        public void flipVertical() {
            action = 3;
            // This uses the same complement as the horizontal flip; only the recorded action and
            // the flipped flag differ.
            angle = 360 - angle;
            angle %= 360;
            flippedV = !flippedV;
            mLastY = angle;
        }

        public void copyTo(long[] params) {
            params[0] = action;
            params[1] = angle;
        }

        /**
         * Folds the angle into [-180, 180) with at most one turn each way. For example, 270
         * becomes -90 and 180 becomes -180. Values more than one extra turn out of range are not
         * fully folded.
         */
        public void normalizeAngle() {
            if (angle < -180) {
                angle += 360;
            }
            if (angle >= 180) {
                angle -= 360;
            }
        }
    }
    public class AdjustEffect {
        public long brightness;
        public long contrast;
        public long hue;
        public long saturation;
        public long warmth;
        public long tint;
        public long vignette;
        public boolean enabled;

        public AdjustEffect() {
        }

        public void reset() {
            brightness = 0;
            contrast = 0;
            hue = 0;
            saturation = 0;
            warmth = 0;
            tint = 0;
            vignette = 0;
            enabled = false;
        }

        /**
         * params needs at least 8 slots; enabled is passed as 1 or 0 in the last one.
         */
        public void copyTo(long[] params) {
            params[0] = brightness;
            params[1] = contrast;
            params[2] = hue;
            params[3] = saturation;
            params[4] = warmth;
            params[5] = tint;
            params[6] = vignette;
            params[7] = enabled ? 1 : 0;
        }

        /**
         * Each field is limited to -100..100, except hue at -180..180 and vignette at 0..100. Max
         * then min keeps the value inside both bounds.
         */
        public void clamp() {
            brightness = Math.max(-100, brightness);
            brightness = Math.min(100, brightness);
            contrast= Math.max(-100, contrast);
            contrast= Math.min(100, contrast);
            hue = Math.max(-180, hue);
            hue = Math.min(180, hue);
            saturation = Math.max(-100, saturation);
            saturation = Math.min(100, saturation);
            warmth = Math.max(-100, warmth);
            warmth = Math.min(100, warmth);
            tint = Math.max(-100, tint);
            tint = Math.min(100, tint);
            vignette = Math.max(0, vignette);
            vignette = Math.min(100, vignette);
        }
    }

    public class BokehParams {
        public long centerX;
        public long centerY;
        public long innerRadius;
        public long endValue;
        public long strength;

        public BokehParams() {
        }

        public void reset() {
            // Integer division rounds down, so a width of 1001 gives 500. If the image size is
            // still 0, both centers become 0.
            centerX = imageWidth/2;
            centerY = imageHeight/2;
            innerRadius = 30;
            endValue = 60;
            strength = 100;
        }

        /**
         * The center stays inside 0..imageWidth and 0..imageHeight inclusive. Radius, end value
         * and strength stay within 0..100.
         */
        public void clamp() {
            centerX = Math.max(0, centerX);
            centerX = Math.min(imageWidth, centerX);
            centerY = Math.max(0, centerY);
            centerY = Math.min(imageHeight, centerY);
            innerRadius = Math.max(0, innerRadius);
            innerRadius = Math.min(100, innerRadius);
            // innerRadius is clamped first, so this lower bound is already within 0..100. The
            // result always keeps innerRadius <= endValue <= 100.
            endValue = Math.max(innerRadius, endValue);
            endValue = Math.min(100, endValue);
            strength = Math.max(0, strength);
            strength = Math.min(100, strength);
        }
        public void copyTo(long[] params) {
            params[0] = centerX;
            params[1] = centerY;
            params[2] = innerRadius;
            params[3] = endValue;
            params[4] = strength;
        }
    }

    private ImageView applyButton2 = null;


    private View contrastPanel = null;
    private View bottomBar3 = null;

    private int mode = 0xffff;

    // image info
    private int screenWidth = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    List<View> mViewList = null;
}
