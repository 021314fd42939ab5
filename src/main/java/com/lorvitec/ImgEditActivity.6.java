package com.lorvitec;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.transsion.adjust.SeekBarView;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.HorizontalSelectList;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.rotate.widget.RotateBottomMenu;

import java.io.File;

/**
 * @Description:image edit activity
 */

public class ImgEditActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, TextEffectWidgetLayout.Listener {
    private static final String TAG = "Gallery2/ImgEditActivity";

    private XImgEngine engine = null;
    private AdjustEffect adjustParams = new AdjustEffect();
    private BokehParams bokehParams = new BokehParams();
    private EditState filterParams = new EditState();
    private RotateEffect rotateParams = new RotateEffect();
    private long[] effectParams = new long[16];
    private Rect applyRect = new Rect();
    private Object loadLock = null;
    private volatile boolean processing = false;
    private Thread workerThread = null;
    private Runnable pendingTask = null;
    private int mode = 65535;
    private Button applyButton = null;//确定按钮
    private ImageView beforeAfterView = null;//前后对比按钮
    private ImageView applyButton2 = null;//确定按钮
    private XCropView cropView = null;//裁剪编辑view
    private CropBottomMenu cropMenu;
    private RotateBottomMenu rotateMenu;
    private BottomScrollView adjustBottomMenu = null;//各种基本效果编辑时的底部menu
    private ImageView previewImageView = null;//预览图片
    private int topOffset = 0;
    public boolean clickEnabled = false;
    public boolean changed = false;

    // for adjustment effect
    private SeekBarView adjustSeekBar = null;
    private TextView adjustValueText = null;
    private String filePath2 = null;//保存后图片的路径
    private boolean filterDirty = false;
    private boolean applyReady = false;
    private boolean applyLocked = false;

    // for filter effect
    private int filterIndex = 0;

    private boolean mIsRtl;

    // for background effect
    private Bitmap frameBitmap = null;
    private Bitmap borderBitmap = null;
    private Bitmap overlayBitmap = null;
    private Bitmap extraBitmap = null;
    private Bitmap beautyBitmap = null;
    private Bitmap beautyMaskBitmap = null;
    private Bitmap beautySourceBitmap = null;

    private Bitmap effectInputBitmap;
    private Bitmap effectOutputBitmap;


    // for overlay text effect
    private HorizontalSelectList fontSelectList;
    com.transsion.overlayedit.ColorListAdapter colorAdapter;
    // for bokeh scene effect
    private BokehSceneCoverView bokehCoverView;
    private SeekBar bokehSeekBar;

    private SeekBar beautyBrightSeekBar,beautyMopiSeek,beautyDayanSeek;

    private BottomScrollView adjustMenu;
    private SeekBar bokehProgressSeekBar;
    private float bokehScale = 1.95f;

    private PreviewHandler mEditHandler = new PreviewHandler();

    /**
     * Engine callback that drives the activity's mode state machine. It must not touch the engine
     * once it is gone, so a null engine ends the call before any event is handled.
     */
    private void onEngEvent(int event, int code, XImgEngine.CallbackParams params) {
        if(engine == null) {
            Log.e(TAG, "<onEngEvent_Callbk> engine already destroyed");
            return;
        }

        switch (event) {
            case 1: // EVENTID_PREPARED
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_PREPARED");
                openImage();
                break;
            case 2: // EVENTID_OPENIMG
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_OPENIMG");
                throttleUpdate(0L);
                // Mode 0 means an image is open and no effect is active. Mode 65535 means nothing
                // usable is loaded, and every tool click checks for mode 0, so they stay blocked.
                String s;
                if(code == 0) {
                    engine.getImageRect(applyRect);
                    s = String.format("open image successful");
                    mode = 0;
                } else {
                    s = String.format("open image failure") ;
                    mode = 65535;
                }
                // A failed open ends the activity and returns before the before/after button sync
                // at the end.
                if (mode == 65535) {
                    Toast.makeText(this, getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                Log.d(TAG, s);
                engine.refresh();
                if (applyButton != null) {
                    applyButton.setVisibility(View.INVISIBLE);
                }
                applyStateLayout();
                break;
            case 3: // EVENTID_EFFECTENTER
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECTENTER");
                // applyRect is re-read after every engine change because the crop view and the
                // bokeh cover are laid out from it.
                engine.getImageRect(applyRect);
               // Only crop starts with the whole image as both the crop box and its limit.
               // Gridlines switched off on entry are turned back on here.
               if (mode == 0x3001) {
                    cropView.setCropRect(applyRect);
                    cropView.setCropLimitation(applyRect);
                    cropView.setGridlineValid(true);
                    cropView.invalidate();
                }

                engine.refresh();
                break;
            case 4: // EVENTID_EFFECTEXIT
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECTEXIT");

                    engine.getImageRect(applyRect);

                throttleUpdate(0L);
                mode = 0;

                engine.refresh();
                applyStateLayout();

                // The per-effect input/output bitmaps are freed only after refresh, so the last
                // draw has finished with them.
                if (effectInputBitmap != null && !effectInputBitmap.isRecycled()) {
                    effectInputBitmap.recycle();
                    effectInputBitmap = null;
                }

                if (effectOutputBitmap != null && !effectOutputBitmap.isRecycled()) {
                    effectOutputBitmap.recycle();
                    effectOutputBitmap = null;
                }
                break;

            case 9: // EVENTID_EFFECT_APPEND
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECT_APPEND");
                engine.getImageRect(applyRect);

                hideProgress();
                mode = 0;
                engine.refresh();

                applyStateLayout();

                // The bitmaps captured from the apply image when frame, beauty, watermark or text
                // overlay was entered are released once the effect is merged. Each one is nulled
                // so a later entry allocates afresh.
                if (frameBitmap != null) {
                    frameBitmap.recycle();
                    frameBitmap = null;
                }
                if (borderBitmap != null) {
                    borderBitmap.recycle();
                    borderBitmap = null;
                }
                if (beautyMaskBitmap != null) {
                    beautyMaskBitmap.recycle();
                    beautyMaskBitmap = null;
                }
                if (beautyBitmap != null) {
                    beautyBitmap.recycle();
                    beautyBitmap = null;
                }
                if (beautySourceBitmap != null) {
                    beautySourceBitmap.recycle();
                    beautySourceBitmap = null;
                }
                if (overlayBitmap != null) {
                    overlayBitmap.recycle();
                    overlayBitmap = null;
                }
                if (extraBitmap != null) {
                    extraBitmap.recycle();
                    extraBitmap = null;
                }
                break;
            case 5: // EVENTID_UNDO
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_UNDO");
                engine.getImageRect(applyRect);

                throttleUpdate(0L);
                mode = 0;
                engine.refresh();
                applyStateLayout();
                break;
            case 6: // EVENTID_REDO
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_REDO");
                engine.getImageRect(applyRect);

                throttleUpdate(0L);
                mode = 0;
                engine.refresh();
                applyStateLayout();
                break;
            case 7: // EVENTID_SAVE
                Log.d(TAG, "<onEngEvent_Callbk> EVENTID_SAVE errCode=" + code + ", mSavedImagePath = " + filePath2);
                // Saving goes on only with code 0, engine params and an existing output file. An
                // empty path on success does nothing: no toast, no finish.
                if ((0 == code) && (params != null)) {
                    if (!TextUtils.isEmpty(filePath2)) {
                        File fileToSave = new File(filePath2);
                        if (fileToSave.exists()) {
                            // param1 and param2 from the engine are passed on unchanged to
                            // SaveImageTask.
                            new SaveImageTask(params.param1, params.param2).execute(fileToSave);
                        } else {
                            Log.d(TAG, "<onEngEvent_Callbk> EVENTID_SAVE" + fileToSave + " doesn't exist!");
                            Toast.makeText(this, getString(R.string.save_picture_fail),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                } else {
                    // On save failure the mode is reset to 0 before finishing, so the layout is
                    // not left in a half-saved state.
                    hideProgress();
                    mode = 0;
                    engine.refresh();
                    applyStateLayout();
                    Toast.makeText(this, getString(R.string.save_picture_fail),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 8: // effect parameters modified
                // A change only counts as unsaved when filterIndex is not 0.
                if (filterIndex != 0) {
                    applyButton2.setEnabled(true);
                    filterDirty = true;
                }
                break;
            case 10:
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECTEXIT");
                // Drops the current effect and returns to the idle layout without appending
                // anything.
                engine.resetEffect();
                engine.getImageRect(applyRect);
                mode = 0;
                engine.refresh();
                applyStateLayout();
                break;
            default:
                break;
        }
        // After any event the before/after toggle follows applyButton2: same enabled state, plus a
        // matching icon.
        if(!applyButton2.isEnabled()) {
            beforeAfterView.setImageResource(R.drawable.ic_diff_unable);
        } else {
            beforeAfterView.setImageResource(R.drawable.ic_diff);
        }
        beforeAfterView.setEnabled(applyButton2.isEnabled());
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored until clickEnabled is set.
        if (!clickEnabled) {
            return;
        }

        int id = v.getId();

        if (id == R.id.tiliang_btn) {
            if (engine == null) {
                return;
            }
            // The first parameter slot is cleared even when the mode check below rejects the
            // click.
            effectParams[0] = 0;
            if (mode != 0) {
                return;
            }
            mode = 0xc000;
            engine.startParticleEffect("shotlight/particle.png", 1000L);
        } else if (id == R.id.back_btn) {
                handleBack();
        } else if (id == R.id.apply_btn) {
            // In mode 0 the button saves the image. In an effect mode it applies the effect, but
            // while applyLocked it waits for applyReady.
            if (mode == 0) {//处于编辑状态
                    saveImage2();
            } else if (applyLocked) {
                if (applyReady) {
                    applyEffect();
                }
            } else {
                applyEffect();
            }
        } else if (id == R.id.redo_btn) {
            if (mode != 0) {
                return;
            }
            redo();
        } else if (id == R.id.undo_btn) {
            if (mode != 0) {
                return;
            }
            undo();
        } else if (id == R.id.ic_filtershow_lvjin) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }
            filterParams.reset();
            // effectParams is one shared 16-slot buffer. Each tool fills it just before
            // effectEnter, so values from the previous tool do not carry over.
            filterParams.copyTo(effectParams);
            // filter effect
            int res = engine.effectEnter(0x6001, effectParams);
            // The mode changes only after effectEnter returns 0. A rejected entry leaves the
            // activity in mode 0.
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(FILTER), res=%d", res));
                return;
            }
            mode = 0x6000;
            applyStateLayout();

        } else if (id == R.id.ic_filtershow_edit) {

            // 0x3000 is the edit sub-menu. Crop (0x3001) and rotate (0x3002) can only be entered
            // from it, not from mode 0.
            if (mode != 0) {

                return;
            }
            mode = 0x3000;
            applyStateLayout();

        } else if (id == R.id.ic_filtershow_crop) {
            if (0x3000 != mode) {
                return;
            }
            if (engine == null) {
                return;
            }
            // Gridlines stay hidden until EFFECTENTER resets the crop rect and turns them back on.
            cropView.setGridlineValid(false);
            // The crop starts as the current image rect: left, top, right, bottom in slots 0 to 3.
            effectParams[0] = applyRect.left;
            effectParams[1] = applyRect.top;
            effectParams[2] = applyRect.right;
            effectParams[3] = applyRect.bottom;
            // crop effect
            int res = engine.effectEnter(0x2002, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(), res=%d", res));
                return;
            }
            mode = 0x3001;
            cropMenu.reset();
            applyStateLayout();
        } else if (id == R.id.ic_filtershow_rotate) {
            if (0x3000 != mode) {
                return;
            }
            if (engine == null) {
                return;
            }
            effectParams[0] = 0;
            rotateParams.reset();
            // rotate effect
            int res = engine.effectEnter(0x2001, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(rotate), res=%d", res));
                return;
            }
            mode = 0x3002;
            rotateMenu.reset();
            applyStateLayout();
        }  else if (id == R.id.ic_filtershow_adjust) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }
            adjustParams.reset();
            adjustParams.copyTo(effectParams);
            // enhance effect
            int res = engine.effectEnter(0x100a, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(ENHANCE), res=%d", res));
                return;
            }
            mode = 0x4001;
            // The menu, label and slider are reset together so the UI matches the freshly reset
            // AdjustEffect values.
            adjustBottomMenu.reset();
            applyStateLayout();
            adjustValueText.setText("0");
            adjustSeekBar.setProgress(0.0f, true);
            adjustSeekBar.invalidate();
        } else if (id == R.id.ic_filtershow_bokeh_scene) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }
            bokehParams.reset();
            bokehParams.copyTo(effectParams);
            // bokeh scene effect
            int res = engine.effectEnter(0x1006, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(BOKEHSCENE), res=%d", res));
                return;
            }
            if (bokehSeekBar != null) {
                bokehSeekBar.setProgress((int) bokehParams.innerRadius);
            }
            if (bokehProgressSeekBar != null) {
                // Maps bokehScale onto the bar as max*(scale-1.5)/1.5, so 1.5 gives 0 and 3.0
                // gives max; the default 1.95 with a max of 100 gives 30.
                bokehProgressSeekBar.setProgress((int) ((bokehProgressSeekBar.getMax() * (bokehScale - 1.5f)) / 1.5f));
            }
            if (bokehCoverView != null) {
                // The cover view is sized and placed over the displayed image rect, shifted down
                // by topOffset, so its touch area matches the picture.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bokehCoverView.getLayoutParams();
                layoutParams.width = applyRect.right - applyRect.left;
                layoutParams.height = applyRect.bottom - applyRect.top;
                // In RTL layouts the offset goes into rightMargin, because the start edge is on
                // the right.
                if (mIsRtl) {
                    layoutParams.rightMargin = applyRect.left;
                } else {
                    layoutParams.leftMargin = applyRect.left;
                }
                layoutParams.topMargin = applyRect.top + topOffset;
                bokehCoverView.setLayoutParams(layoutParams);
                // The focus centre is in image-rect coordinates, so the rect origin is subtracted
                // to make it local to the cover view.
                bokehCoverView.setFocusCenter(bokehParams.centerX - applyRect.left, bokehParams.centerY
                        - applyRect.top);
            }
            mode = 0x5000;
            applyStateLayout();
        } else if (id == R.id.ic_filtershow_beauty) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }

            // sizes[0] is the width and sizes[1] the height of the apply image. Zero or negative
            // means the engine has no image to hand over.
            long[] sizes = new long[4];
            engine.getApplySize(sizes);
            if ((sizes[0] <= 0) || (sizes[1] <= 0)) {
                Log.e(TAG, "<onClick> frame, fail to get apply size");
                return;
            }

            beautyBitmap = Bitmap.createBitmap((int) sizes[0], (int) sizes[1], Bitmap.Config.ARGB_8888);
            if (beautyBitmap == null) {
                Log.e(TAG, "<onClick> frame, fail to create input apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                return;
            }

            // The engine copies its current apply image into the new bitmap. If that fails, the
            // bitmap is recycled and the mode stays 0.
            int res = engine.getApplyBitmap(beautyBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> frame, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                beautyBitmap.recycle();
                beautyBitmap = null;
                return;
            }

            // Default strengths for the beauty sliders, set before processing starts so the first
            // pass uses them.
            beautyDayanSeek.setProgress(70);
            beautyMopiSeek.setProgress(80);
            beautyBrightSeekBar.setProgress(70);
            showProgress();
            // The preview is cleared while the beauty result is computed. Message 1 to the handler
            // starts that computation.
            previewImageView.setImageBitmap(null);
            // start the beauty processing
            mEditHandler.sendEmptyMessage(1);

            mode = 0x3003;

            applyStateLayout();
        }  else if (id == R.id.ic_filtershow_watermark) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }
            // The scroll position is reset on every entry.
            adjustMenu.resetScroll();

            long[] sizes = new long[4];
            engine.getApplySize(sizes);
            if ((sizes[0] <= 0) || (sizes[1] <= 0)) {
                Log.e(TAG, "<onClick> text overlay, fail to get apply size");
                return;
            }

            // Watermark and text overlay share overlayBitmap. Both are entered only from mode 0,
            // so only one can hold it at a time.
            overlayBitmap = Bitmap.createBitmap((int) sizes[0], (int) sizes[1], Bitmap.Config.ARGB_8888);
            if (overlayBitmap == null) {
                Log.e(TAG, "<onClick> text overlay, fail to create input apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                return;
            }

            int res = engine.getApplyBitmap(overlayBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> text overlay, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                overlayBitmap.recycle();
                overlayBitmap = null;
                return;
            }

            mode = 0x7000;
            applyStateLayout();
        } else if (id == R.id.ic_filtershow_frame) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }

            long[] sizes = new long[4];
            engine.getApplySize(sizes);
            if ((sizes[0] <= 0) || (sizes[1] <= 0)) {
                Log.e(TAG, "<onClick> frame, fail to get apply size");
                return;
            }

            frameBitmap = Bitmap.createBitmap((int) sizes[0], (int) sizes[1], Bitmap.Config.ARGB_8888);
            if (frameBitmap == null) {
                Log.e(TAG, "<onClick> frame, fail to create input apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                return;
            }

            int res = engine.getApplyBitmap(frameBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> frame, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                frameBitmap.recycle();
                frameBitmap = null;
                return;
            }

             mode = 0x9000;
            applyStateLayout();

        } else if (id == R.id.ic_filtershow_textoverlay) {
            if (mode != 0) {
                return;
            }
            if (engine == null) {
                return;
            }

            // The colour adapter is attached on every entry, before the apply image is fetched.
            fontSelectList.setAdapter(colorAdapter);
             long[] sizes = new long[4];
            engine.getApplySize(sizes);
            if ((sizes[0] <= 0) || (sizes[1] <= 0)) {
                Log.e(TAG, "<onClick> text overlay, fail to get apply size");
                return;
            }

            overlayBitmap = Bitmap.createBitmap((int) sizes[0], (int) sizes[1], Bitmap.Config.ARGB_8888);
            if (overlayBitmap == null) {
                Log.e(TAG, "<onClick> text overlay, fail to create input apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                return;
            }

            int res = engine.getApplyBitmap(overlayBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> text overlay, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                overlayBitmap.recycle();
                overlayBitmap = null;
                return;
            }

            mode = 0xa000;
            applyStateLayout();

        }
    }



}
