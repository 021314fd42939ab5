package com.lorvitec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.storage.StorageUtils;
import com.transsion.adjust.SeekBarView;
import com.transsion.frame.XFrameView;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.OverlayEditor;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.XOverlayEditView;

public class ImgEditActivity extends AppCompatActivity
    implements View.OnClickListener, View.OnTouchListener, TextEffectWidgetLayout.Callback
{
    private XImgEngine     engine        = null;
    private Handler        handler       = null;
    private AdjustEffect   adjustParams  = new AdjustEffect();
    private BokehParams    bokehParams   = new BokehParams();
    private EditState      filterParams  = new EditState();
    private RotateEffect   rotateParams  = new RotateEffect();
    /**
     * Shared scratch buffer of 16 longs. Every effect writes its values from index 0 before each
     * engine call, so its contents only matter for the call that follows.
     */
    private long[]         effectParams  = new long[16];
    private Rect           applyRect     = new Rect();
    private Object         loadLock      = null;
    private volatile boolean processing  = false;
    private Thread         workerThread = null;
    private Runnable       pendingTask  = null;

    /**
     * 65535 is the state with no image open; pickOrCloseImage() and handleBack() treat it that
     * way.
     */
    private int            mode        = 65535;

    private XGlSurfaceView glSurface        = null;
    private ImageView      beforeAfterView  = null;
    private ImageView      applyButton2     = null;

    private XCropView      cropView     = null;
    private int            screenWidth  = 0;

    public boolean         dirty        = false;

    OverlayEditor overlayEditor;

    private long mLastTime;
    private long           mTimeE  = 0;

    // rotation pivot, touch positions and accumulated angle
    private float centerX;
    private float centerY;
    private float downX;
    private float downY;
    private float mDownX;
    private float mDownY;
    private float lastAngle;
    private float mLastY;

    /**
     * Initial bokeh scale. Leaving bokeh mode, whether by apply or back, resets it to this value.
     */
    private float bokehScale   =  1.95f;
    private SeekBarView adjustSeekBar = null;
    private TextView    adjustValueText = null;

    private String         filePath     = null;
    private String         filePath2    = null;

    private boolean closing = false;

    private XFrameView  frameView   = null;
    private Bitmap      frameBitmap = null;
    private Bitmap      borderBitmap = null;

    private XOverlayEditView overlayEditView = null;
    private Bitmap           overlayBitmap   = null;

    private Bitmap       mBitmapX   = null;

    private Bitmap      beautyBitmap = null;
    private  Bitmap     beautyMaskBitmap = null;

    private  SeekBar bokehProgressSeekBar;

    private BottomScrollView filterScrollView;
    private BokehSceneCoverView bokehCoverView;

    private PreviewHandler mEditHandler = new PreviewHandler();

    private SeekBar bokehSeekBar;
    private SeekBar beautyMopiSeek;
    private SeekBar beautyDayanSeek;
    private SeekBar beautyBrightSeekBar;

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        // Adjust modes are the open range 16385..16638, but the switch below handles only
        // 16385-16391. Any other value in that range falls to the default branch and returns
        // without sending parameters.
        boolean   isAdjustMode = (mode > 16384 && mode < 16639);
        int          action;
        int          res;
        // Touches that arrive after the engine is gone are consumed so nothing reaches a null
        // engine.
        if (engine == null)
        {
            Log.d("Gallery2/ImgEditActivity", "<onTouch> engine already destroyed");
            return  true;
        }
        if (isAdjustMode || mode == 12290)
        {
            action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                downX      = ev.getX();
                downY      = ev.getY();
                // The value at press is the base for the whole drag. Each move recomputes from
                // this base plus the total offset, so moves do not accumulate rounding.
                mLastTime  = currentAdjustValue();
                lastAngle  = angleBetween(centerX, centerY, downX, downY);
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {

                mDownX = ev.getX();
                // A drag of half the screen width moves a value by 100 units, or 180 for hue. With
                // screenWidth 1080, fW is 540, so a 270 px drag adds 50 (hue: 90) to the value
                // captured at ACTION_DOWN. screenWidth must be nonzero before a drag arrives.
                float fDelta = mDownX - downX;
                float fW = (screenWidth / 2);
                engine.getEffectId();
                switch (mode)
                {
                    case 16385:
                        adjustParams.brightness = mLastTime + (long)(fDelta * 100.0f / fW);
                        // Clamp before copying and before updating the text and seek bar, so the
                        // label, bar and engine all show the same bounded value.
                        adjustParams.clamp();
                        adjustParams.copyTo(effectParams);
                        if (adjustParams.brightness > 0)
                        {
                            // Positive values get an explicit "+"; zero and negative values print
                            // as they are, the minus sign coming from the number.
                            adjustValueText.setText("+"+adjustParams.brightness);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.brightness);
                        }
                        adjustSeekBar.setProgress(adjustParams.brightness*
                                getResources().getDimension(R.dimen.adjust_mode_one) , true);
                        adjustSeekBar.invalidate();
                        // Apply is enabled only while hasEdits() reports a change, so dragging
                        // back to neutral disables it again.
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 16386:
                        adjustParams.contrast = mLastTime + (long)(fDelta * 100.0f / fW);
                        adjustParams.clamp();
                        if (adjustParams.contrast > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.contrast);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.contrast);
                        }
                        adjustParams.copyTo(effectParams);
                        adjustSeekBar.setProgress(adjustParams.contrast*
                                getResources().getDimension(R.dimen.adjust_mode_one), true);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 16389:
                        adjustParams.warmth = mLastTime + (long)(fDelta * 100.0f / fW);
                        adjustParams.clamp();
                        adjustParams.copyTo(effectParams);
                        if (adjustParams.warmth > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.warmth);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.warmth);
                        }
                        adjustSeekBar.setProgress(adjustParams.warmth*
                                getResources().getDimension(R.dimen.adjust_mode_one), true);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 16387:
                        adjustParams.hue = mLastTime + (long)(fDelta * 180.0f / fW);
                        adjustParams.clamp();
                        if (adjustParams.hue > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.hue);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.hue);
                        }
                        adjustParams.copyTo(effectParams);
                        adjustSeekBar.setProgress(adjustParams.hue*
                                getResources().getDimension(R.dimen.adjust_mode_two), true);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 16390:
                        adjustParams.tint = mLastTime + (long)(fDelta * 100.0f / fW);
                        adjustParams.clamp();
                        adjustParams.copyTo(effectParams);
                        if (adjustParams.tint > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.tint);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.tint);
                        }
                        adjustSeekBar.setProgress(adjustParams.tint*
                                getResources().getDimension(R.dimen.adjust_mode_one), true);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 16388:
                        adjustParams.saturation = mLastTime + (long)(fDelta * 100.0f / fW);
                        adjustParams.clamp();
                        if (adjustParams.saturation > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.saturation);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.saturation);
                        }
                        adjustParams.copyTo(effectParams);
                        adjustSeekBar.setProgress(adjustParams.saturation*
                                getResources().getDimension(R.dimen.adjust_mode_one), true);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 16391:
                        adjustParams.vignette = mLastTime + (long)(fDelta * 100.0f / fW);
                        adjustParams.clamp();
                        adjustParams.copyTo(effectParams);
                        if (adjustParams.vignette > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.vignette);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.vignette);
                        }
                        adjustSeekBar.setProgress(adjustParams.vignette*
                                getResources().getDimension(R.dimen.adjust_mode_three),false);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }else{
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }
                        break;

                    case 12290:
                    {
                        this.mDownX = ev.getX();
                        this.mDownY = ev.getY();
                        downX = mDownX;
                        downY = mDownY;

                        // Rotation follows the finger's angle around the pivot (centerX, centerY),
                        // not the horizontal drag used by the adjust modes.
                        float angle = angleBetween(centerX, centerY, mDownX, mDownY);
                        float diff = angle - lastAngle;
                        // keep the step continuous when the angle wraps around
                        if(diff < -270){
                            diff = 360 + diff;
                        } else if(diff > 270){
                            diff =  diff - 360;
                        }

                        // mLastY accumulates the rotation over all moves, not just this gesture.
                        this.mLastY += diff;

                        // Java's float % keeps the sign, so -370 becomes -10 and 370 becomes 10.
                        // The total then stays within ±360.
                        if(this.mLastY > 360 || this.mLastY < -360){
                            this.mLastY = (float)(this.mLastY % 360);
                        }
                        lastAngle = angle;

                        rotateParams.action = 1;
                        // The cast truncates toward zero, so 12.9 degrees becomes 12 before
                        // normalizeAngle() runs.
                        rotateParams.angle  = (long)mLastY;
                        rotateParams.normalizeAngle();
                        mTimeE = rotateParams.angle ;

                        rotateParams.copyTo(effectParams);
                        // Restores the normalized angle saved before copyTo, because the enable
                        // check below reads rotateParams.angle.
                        rotateParams.angle = mTimeE;

                        // Rotation counts as an edit only if the angle is nonzero or either flip
                        // is set.
                        if (rotateParams.angle == 0 && (!rotateParams.flippedH) && (!rotateParams.flippedV))
                        {
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        }else{
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }
                    }
                    break;

                    default:
                        return true;
                }

                // The before/after toggle always mirrors the apply button, in both icon and
                // enabled state.
                if(!applyButton2.isEnabled()){
                    beforeAfterView.setImageResource(R.drawable.ic_diff_unable);
                }else{
                    beforeAfterView.setImageResource(R.drawable.ic_diff);
                }
                beforeAfterView.setEnabled(applyButton2.isEnabled());

                // Sent once per move, after the UI has been updated. On failure the event is still
                // consumed and the UI keeps the new value.
                res = engine.setEffectParam(effectParams, 0, null);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(ENHANCE), res=%d", res));
                    return  true;
                }
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                // Re-reads the base after release so the next gesture starts from the clamped
                // value actually kept.
                mLastTime = currentAdjustValue();
            }
        }
        else if (mode == 20480)
        {
            action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                // The bokeh centre is in view coordinates. Only press and move update it; every
                // other action only refreshes the cover view.
                bokehParams.centerX = (long) ev.getX();
                bokehParams.centerY = (long) ev.getY();
                bokehParams.clamp();
                bokehParams.copyTo(effectParams);

                res = engine.setEffectParam(effectParams, 0, null);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(BOKEHSCENE), res=%d", res));
                    return  true;
                }
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {
                bokehParams.centerX = (long)ev.getX();
                bokehParams.centerY = (long)ev.getY();
                bokehParams.clamp();
                bokehParams.copyTo(effectParams);

                res = engine.setEffectParam(effectParams, 0, null);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(BOKEHSCENE), res=%d", res));
                    return  true;
                }
            }
            // The cover view is drawn relative to the image area, so the point is shifted by
            // applyRect's top-left corner. A failed setEffectParam returns before this and skips
            // the refresh.
            if (bokehCoverView != null)
            {
                bokehCoverView.setTouchPoint(ev.getX() - applyRect.left, ev.getY() - applyRect.top);
                bokehCoverView.invalidate();
            }
        }
        return  true;
    }

    /**
     * With no image open, launches the system picker with request code 1. Otherwise closes the
     * image and returns to mode 65535; if closing fails, the mode is left unchanged.
     */
    private void pickOrCloseImage()
    {
        if (!engine.isOpened())
        {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            return;
        }
        int res = engine.closeImage();
        if (res != 0)
        {
            Log.d("Gallery2/ImgEditActivity", "fail to close photo");
            return;
        }
        mode = 65535;
        applyStateLayout();
    }


    private void undo()
    {
        // Undo and redo work only in mode 0 and only when the engine reports a step available. A
        // failure is logged and nothing else changes.
        if (mode != 0)
        {
            return;
        }
        if (engine == null)
        {
            return;
        }
        if (engine.getUndoSteps() <= 0)
        {
            return;
        }
        int res = engine.undo();
        if (res != 0)
        {
            Log.d("Gallery2/ImgEditActivity", String.format("fail to Undo(), res=%d", res));
            return;
        }
    }


    private void redo()
    {
        if (mode != 0)
        {
            return;
        }
        if (engine == null)
        {
            return;
        }
        if (engine.getRedoSteps() <= 0)
        {
            return;
        }
        int res = engine.redo();
        if (res != 0)
        {
            Log.d("Gallery2/ImgEditActivity", String.format("fail to Redo(), res=%d", res));
            return;
        }
    }

    /**
     * Press and release must pair up. Press sets filterParams.dirty or adjustParams.enabled and
     * pushes it; release clears the flag and pushes again. Other actions change nothing.
     */
    private  boolean handleFilterTouch(View v, MotionEvent ev){
        boolean isAdjustMode = (mode > 16384 && mode < 16639);
        if (isAdjustMode || mode == 24576)
        {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                int res;
                if (mode == 24576) {
                    filterParams.dirty = true;
                    filterParams.copyTo(effectParams);
                    // Filters also pass their flags and paths; adjust modes pass 0 and null.
                    res = engine.setEffectParam(effectParams, filterParams.flags, filterParams.paths);
                    if (res != 0) {
                        Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(FILTER), res=%d", res));
                        return true;
                    }
                    beforeAfterView.setImageResource(R.drawable.ic_diff_focus);
                } else{
                    adjustParams.enabled = true;
                    adjustParams.copyTo(effectParams);
                    res = engine.setEffectParam(effectParams, 0, null);
                    if (res != 0) {
                        Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(ADJUST), res=%d", res));
                        return true;
                    }
                    beforeAfterView.setImageResource(R.drawable.ic_diff_focus);
                }
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                int res;
                if (mode == 24576) {
                    filterParams.dirty = false;
                    filterParams.copyTo(effectParams);
                    res = engine.setEffectParam(effectParams, filterParams.flags, filterParams.paths);
                    if (res != 0) {
                        Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(FILTER), res=%d", res));
                        return  true;
                    }
                    beforeAfterView.setImageResource(R.drawable.ic_diff);
                } else{
                    adjustParams.enabled = false;
                    adjustParams.copyTo(effectParams);
                    res = engine.setEffectParam(effectParams, 0, null);
                    if (res != 0) {
                        Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(ADJUST), res=%d", res));
                        return true;
                    }
                    beforeAfterView.setImageResource(R.drawable.ic_diff);
                }
            }
        }
        return  true;
    }

    private void saveImage2()
    {
        // Saves only from mode 0 and only when there is at least one undo step; otherwise there is
        // nothing to write.
        if (mode != 0)
        {
            return;
        }
        if (engine == null)
        {
            return;
        }
        if (engine.getUndoSteps() <= 0)
        {
            return;
        }
        String  newImg     = null;
        if (!TextUtils.isEmpty(filePath))
        {
            // The new name keeps the path before the last dot and adds a millisecond timestamp.
            // For example, /a/b.png becomes /a/b_<millis>.jpg. Without a dot, or with no source
            // path, a fresh path is generated.
            int dot = filePath.lastIndexOf(".");
            if (dot != -1)
            {
                String imgDirPath0 = filePath.substring(0, dot);
                filePath.substring(dot);
                newImg = imgDirPath0+"_"+System.currentTimeMillis()+".jpg";
            }
            else
            {
                newImg = com.transsion.util.ImagePathUtils.newImagePath();
            }
        }
        else
        {
            newImg = com.transsion.util.ImagePathUtils.newImagePath();
        }
        Log.d("Gallery2/ImgEditActivity", "<onBtn_Save> newImgFile="+newImg);
        // filePath2 holds the target path that saveImage() writes to.
        filePath2  = newImg;
        try{
            // Saving happens only when the target is not on removable storage. Any exception,
            // including NoSuchMethodError, shows a toast and closes the screen.
            if(!StorageUtils.isRemovableStorage(ImgEditActivity.this, filePath2)){
                saveImage();
            }
        }catch (NoSuchMethodError | Exception e){
            Toast.makeText(this, getString(R.string.save_picture_fail), Toast.LENGTH_SHORT).show();
            finish();
        }

    }



    private void handleBack()
    {
        int res = 0;

        // Back is ignored while closing, and when the engine is already gone.
        if(this.closing){
            return;
        }

        if (engine == null)
        {
            Log.d("Gallery2/ImgEditActivity", "<onBtn_Back> engine already destroyed");
            return;
        }
        // From mode 0 or 65535, back leaves the screen. From a sub-mode, it returns to mode 0, or
        // to 12291 when in 12292.
        if (mode == 0 || mode == 65535)
        {
            finish();
        }
        else if (mode == 12288)
        {
            mode = 0;
            applyStateLayout();
        }
        else if (mode == 12291)
        {
            // Mode 12291 leaves the GL surface hidden, so it must be shown again before returning
            // to mode 0.
            glSurface.setVisibility(View.VISIBLE);
            mode = 0;
            applyStateLayout();
        }
        else if (mode == 12292)
        {
            mode = 12291;
            applyStateLayout();
        }
        else if (mode == 36864)
        {
            // Back is ignored while the frame view is busy, so it is not released mid-operation.
            if(frameView.isBusy() == true){
                return;
            }
            frameView.release();
            if( frameBitmap != null )
            {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            mode = 0;
            applyStateLayout();
        }
        else if (   mode == 40960
                ||  mode == 28672)
        {
            overlayEditView.release();
            // The overlay bitmap may already be recycled, so it is checked first and the reference
            // is always cleared.
            if ( overlayBitmap != null && overlayBitmap.isRecycled() == false )
            {
                overlayBitmap.recycle();
            }
            overlayBitmap = null;
            mode = 0;
            applyStateLayout();
        } else if( mode == 45056){
            mode = 0;
            applyStateLayout();
        }else if( mode == 49152){
            engine.stopSpotlight();
            mode = 0;
            applyStateLayout();
        }
        else
        {
            // Other effect modes discard their changes through exitEffect(false). The mode field
            // is not changed here.
            if (mode == 20480)
            {
                bokehScale = 1.95f;
            }

            res = engine.exitEffect(false);
            if (res != 0)
            {
                Log.d("Gallery2/ImgEditActivity", String.format("fail to EffectExit(false), res=%d", res));
            }
        }
    }

    private void applyEffect()
    {
        int    res;
        if (mode == 65535 || mode == 0)
        {
            return;
        }
        if (engine == null)
        {
            return;
        }
        if (mode == 36864) // frame template
        {
            // Apply is ignored while the frame view is in UI state 2.
            if(2 == frameView.getUIState()){
                return;
            }
            int currTemplateId = frameView.getCurrTemplateId();
            // Render the bordered bitmap before release(), since release tears down the frame
            // view.
            borderBitmap = frameView.renderToBitmap();
            if( borderBitmap == null  )
            {
                return;
            }
            frameView.release();
            if( frameBitmap != null )
            {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            if  (borderBitmap == null)
            {
                String msg = String.format("fail to apply border");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = 0;
                applyStateLayout();
            }
            else if (currTemplateId <= 0)
            {
                mode = 0;
                applyStateLayout();
            }
            else
            {
                effectParams[0] = currTemplateId;
                // Append effects return early and do not call exitEffect(true). A failed append
                // recycles the bitmap it was given.
                res = engine.appendEffect(28673, effectParams, borderBitmap);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append effect, res=%d", res));
                    borderBitmap.recycle();
                    borderBitmap = null;
                    return;
                }
                handler.sendEmptyMessageDelayed(16406, 0);
            }
            return;
        } else if(mode == 12291){ // beauty
            // Apply is ignored when all three beauty sliders are at 0.
            if(0 == beautyDayanSeek.getProgress()
                    && 0 == beautyMopiSeek.getProgress()
                    && 0 == beautyBrightSeekBar.getProgress()){
                return;
            }
            // Copy the preview before recyclePreview() frees it; the copy is handed to the engine.
            beautyMaskBitmap = Bitmap.createBitmap(mEditHandler.previewBitmap);
            beautyBitmap.recycle();
            beautyBitmap = null;
            mEditHandler.recyclePreview();

            if (beautyMaskBitmap == null)
            {
                String msg = String.format("fail to apply border");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = 0;
                applyStateLayout();
            } else{
                // Engine order is mopi, dayan, then bright in indices 0-2.
                effectParams[0] = beautyMopiSeek.getProgress();
                effectParams[1] = beautyDayanSeek.getProgress();
                effectParams[2] = beautyBrightSeekBar.getProgress();
                res = engine.appendEffect(45057, effectParams, beautyMaskBitmap);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append effect, res=%d", res));
                    beautyMaskBitmap.recycle();
                    beautyMaskBitmap = null;
                    return;
                }
                handler.sendEmptyMessageDelayed(16406, 0);
            }
            String beautyParams = "griding_skin"+"="+beautyMopiSeek.getProgress() + ","
                    +"big_eye"+"="+beautyDayanSeek.getProgress() + ","
                    +"bright_pupil"+"="+beautyBrightSeekBar.getProgress()+" ";
            return;
        } else if (mode == 40960) // text overlay
        {
            // Apply is ignored while the overlay view is in UI state 4. As with frames, render
            // before release.
            if (4 == overlayEditView.getUIState())
            {
                return;
            }
            mBitmapX = overlayEditView.renderToBitmap();
            overlayEditView.release();
            if ( overlayBitmap != null )
            {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            if  (mBitmapX == null)
            {
                String msg = String.format("fail to apply text editor");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = 0;
                applyStateLayout();
            }
            else
            {
                effectParams[0] = 0;
                res = engine.appendEffect(32769, effectParams, mBitmapX);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append text, res=%d", res));
                    mBitmapX.recycle();
                    mBitmapX = null;
                    return;
                }
                handler.sendEmptyMessageDelayed(16406, 0);
            }
            return;
        }
        else if (mode == 28672) // text overlay
        {
            if (4 == overlayEditView.getUIState())
            {
                return;
            }
            mBitmapX = overlayEditView.renderToBitmap();
            overlayEditView.release();
            if ( overlayBitmap != null )
            {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            if  (mBitmapX == null)
            {
                String msg = String.format("fail to apply text editor");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = 0;
                applyStateLayout();
            }
            else
            {
                effectParams[0] = 0;
                res = engine.appendEffect(32769, effectParams, mBitmapX);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append text, res=%d", res));
                    mBitmapX.recycle();
                    mBitmapX = null;
                    return;
                }
                handler.sendEmptyMessageDelayed(16406, 0);
            }
            return;
        }
        else if (mode == 12289) // crop
        {
            Rect r = cropView.getCropRect();
            // The crop rect is passed as left, top, right, bottom in indices 0-3. If this fails,
            // it returns before exitEffect, so the crop stays open.
            effectParams[0] = (long)r.left;
            effectParams[1] = (long)r.top;
            effectParams[2] = (long)r.right;
            effectParams[3] = (long)r.bottom;
            res = engine.setEffectParam(effectParams, 0, null);
            if (res != 0)
            {
                Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(), res=%d", res));
                return;
            }
        }
        else if (mode == 24576) // filter
        {
            filterScrollView.getFocusedItemPos();
        }
        else if (mode == 20480) // bokeh
        {
            bokehScale = 1.95f;
            String bokehParamsText = "BokenCenter"+"="+bokehCoverView.getBokehCenter() + " "
                    +"FocusSeekBar"+"="+bokehSeekBar.getProgress()+" "
                    + "BokehSeekBar"+"="+bokehProgressSeekBar.getProgress()+" ";
        }
        else if (mode == 12290)
        {
            // nothing to do
        }
        else if (   mode == 16385
                ||  mode == 16386
                ||  mode == 16389
                ||  mode == 16387
                ||  mode == 16390
                ||  mode == 16388
                ||  mode == 16391
        ) {
            StringBuilder stringBuilder = new StringBuilder();
            if(adjustParams.brightness != 0){
                stringBuilder.append("adjust_bright").append("=").append(adjustParams.brightness).append(" ");
            }
            if(adjustParams.contrast != 0){
                stringBuilder.append("adjust_contrast").append("=").append(adjustParams.contrast).append(" ");
            }
            if(adjustParams.warmth  != 0){
                stringBuilder.append("adjust_highlight").append("=").append(adjustParams.warmth).append(" ");
            }
            if(adjustParams.hue != 0){
                stringBuilder.append("adjust_hue").append("=").append(adjustParams.hue).append(" ");
            }
            if(adjustParams.tint != 0){
                stringBuilder.append("adjust_lowlight").append("=").append(adjustParams.warmth).append(" ");
            }
            if(adjustParams.saturation != 0){
                stringBuilder.append("adjust_saturation").append("=").append(adjustParams.saturation).append(" ");
            }
            if(adjustParams.vignette != 0){
                stringBuilder.append("adjust_sharpen").append("=").append(adjustParams.vignette).append(" ");
            }

        }
        // Commits the current effect. Refresh message 16406 is posted for every mode except 28672.
        res = engine.exitEffect(true);
        if (res != 0)
        {
            Log.d("Gallery2/ImgEditActivity", String.format("fail to EffectExit(true), res=%d", res));
            return;
        }
        if(mode != 28672){
            handler.sendEmptyMessageDelayed(16406, 0);
        }
    }

}
