package com.lorvitec;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.common.ScrollItem;
import com.common.XTextInput;
import com.transsion.adapter.FrameAdapter;
import com.transsion.adapter.WatermarkAdapter;
import com.transsion.adjust.SeekBarView;
import com.transsion.crop.widget.CropAdapter;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.frame.XFrameView;
import com.transsion.overlayedit.BaseWidget;
import com.transsion.overlayedit.ColorAdapter;
import com.transsion.overlayedit.FontAdapter;
import com.transsion.overlayedit.HorizontalSelectList;
import com.transsion.overlayedit.Pages;
import com.transsion.overlayedit.StyleAdapter;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.TextStyles;
import com.transsion.overlayedit.TextWidget;
import com.transsion.overlayedit.XOverlayEditView;
import com.transsion.rotate.widget.RotateAdapter;
import com.transsion.rotate.widget.RotateBottomMenu;
import java.util.ArrayList;
import java.util.List;

public class ImgEditActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener, TextEffectWidgetLayout.OnEffectChangeListener {

    /**
     * Static, so the value is shared by every instance of this activity and outlives any single
     * one.
     */
    public static boolean sPendingSave = false;
    private SeekBar beautyDayanSeek, beautyMopiSeek, beautyBrightSeekBar;
    private SeekBar bokehSeekBar, bokehProgressSeekBar, mSeekBarExtra;
    private View bokehContainer;
    private BottomScrollView adjustMenu, filterScrollView;
    private int[] mValueArray;
    private WatermarkAdapter watermarkAdapter;
    private XOverlayEditView.WidgetChangeListener mOverlayListener, mOverlayListenerB;
    private RotateBottomMenu rotateMenu;
    private RotateAdapter mRotateHelper;
    private CropBottomMenu cropMenu;
    private HorizontalSelectList colorSelectList, fontSelectList;
    FontAdapter fontAdapter;
    ColorAdapter colorAdapter;
    StyleAdapter mEditorC;
    private TextEffectWidgetLayout flipControl, mTextEffectB, mTextEffectC, mTextEffectD;
    private CropAdapter cropAdapter;
    private FrameAdapter frameAdapter;
    private Handler handler = null;
    private BokehParams bokehParams = new BokehParams();
    private XTextInput textInput = null;
    public static final int MODE_FRAME = 0x9000;//相框
    /**
     * Starts at a value other than MODE_FRAME, so selectFrame refuses every index until the mode
     * is switched to MODE_FRAME.
     */
    private int mode = 0xFFFF;
    public RelativeLayout guideContainer = null;
    private View bottomBar2 = null;
    private Button applyButton = null;
    private View contrastPanel = null;
    private View bottomBar3 = null;
    private ImageView beforeAfterView = null;
    private ImageView backButton = null;
    private ImageView applyButton2 = null;
    private View cropPanel = null;
    private View adjustPanel = null;
    private XCropView cropView = null;
    private BottomScrollView adjustBottomMenu = null;
    private ImageView previewImageView = null;
    private int screenWidth = 0;
    private int mScreenHeight = 0;
    public boolean initialized = false;
    public boolean changed = false;
    public boolean dirty = false;
    public boolean exitRequested = false;
    private long lastActionTime = 0L;
    private SeekBarView adjustSeekBar = null;
    private TextView adjustValueText = null;
    private XFrameView frameView = null;
    private BottomScrollView bottomPanel = null;
    private XOverlayEditView overlayEditView = null;
    private HorizontalSelectList mHorizontalListC = null;
    private RelativeLayout mRelativeLayoutB = null;
    private Pages mPagesView = null;
    private ImageView mImageViewK = null;
    List<View> mViewList = null;

    //获取文件真实路径
    public String getPathFromUri(final Uri uri) {
        // Returns null when the resolver gives no cursor or the query throws; the exception is
        // printed and not rethrown.
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        String path = null;

        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                // On an empty cursor moveToFirst fails and getString(0) throws, and the catch
                // below turns that into a null result.
                cursor.moveToFirst();
                // Index 0 is the DATA column because the projection asks for that one column only.
                path = cursor.getString(0);//具体路径
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on both the normal and the exception path, so the cursor is closed either way.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    private void buildFrameList() {
        List<ScrollItem> frames = new ArrayList<>();
        frames.add(new ScrollItem(R.drawable.frame_b1, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b2, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b3, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b4, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b5, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b6, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b7, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b8, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b9, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b10, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b11, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b12, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b13, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b14, R.drawable.is_select, 0));
        frames.add(new ScrollItem(R.drawable.frame_b15, R.drawable.is_select, 0));
        frameAdapter = new FrameAdapter(this, frames);
    }

    /**
     * Applies a frame only in MODE_FRAME and only while the frame view reports UI state 1. Returns
     * whether the frame was applied.
     */
    private boolean selectFrame(int idx) {
        if (this.mode != MODE_FRAME) {
            return false;
        }
        if (1 != this.frameView.getUIState()) {
            return false;
        }
        // Adapter positions are 0-based but frames are numbered from 1, so position 0 selects
        // frame 1.
        this.frameView.setFrame(idx + 1);
        this.frameView.invalidate();
        // Choosing a frame is an edit, so the apply button is switched to its active icon and
        // enabled.
        this.applyButton2.setImageResource(R.drawable.apply);
        this.applyButton2.setEnabled(true);
        return true;
    }

    private void throttleUpdate(long base) {
        // Within 600 ms of lastActionTime, message 0x4015 is queued again for 600 ms later instead
        // of hiding progress. Math.abs makes a clock that moved backwards count as recent too.
        if (Math.abs(System.currentTimeMillis() - this.lastActionTime) < 600) {
            this.handler.sendEmptyMessageDelayed(0x4015, 600);
        } else {
            this.hideProgress();
        }
    }

    /**
     * Builds the text-style controls and collects the panel's children into mViewList for the
     * pages view. Needs screenWidth set first.
     */
    private void inflateTextPanel() {
        ViewGroup panel = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.textedit_panel_pages, (ViewGroup) null);

        fontAdapter = new FontAdapter(this, TextStyles.Font.values());
        fontSelectList = (HorizontalSelectList) panel.findViewById(R.id.page1_fontSelector);

        colorAdapter = new ColorAdapter(this, TextStyles.Color.values());
        colorSelectList = (HorizontalSelectList) panel.findViewById(R.id.page2_colorSelector);

        mEditorC = new StyleAdapter(this, TextStyles.Style.values());
        mSeekBarExtra = (SeekBar) panel.findViewById(R.id.page3_transparencyController);
        ViewGroup.LayoutParams params2 = mSeekBarExtra.getLayoutParams();
        // The transparency bar takes 35% of the screen width, e.g. 1080 px gives 378 px. With
        // screenWidth still 0 it gets zero width.
        params2.width = (int) (screenWidth * 0.35f);
        mSeekBarExtra.setLayoutParams(params2);

        flipControl = (TextEffectWidgetLayout) panel.findViewById(R.id.page3_Flip);
        mTextEffectB = (TextEffectWidgetLayout) panel.findViewById(R.id.page3_Zoom);
        mTextEffectC = (TextEffectWidgetLayout) panel.findViewById(R.id.page3_Rotate);
        mTextEffectD = (TextEffectWidgetLayout) panel.findViewById(R.id.page3_Transparency);

        // The field lookups above must come before removeAllViews; once the children are detached,
        // the panel can no longer find them.
        mViewList = new ArrayList<>();
        Log.e("TextOverlayInit", "pages child count : " + panel.getChildCount());
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            mViewList.add(child);
        }

        // A view can have only one parent, so the children are detached here before mPagesView
        // adopts them in bindOverlayListeners.
        panel.removeAllViews();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    /**
     * Does nothing without a focused widget. Ids not handled below, such as the transparency page,
     * only cause a redraw.
     */
    @Override
    public void onEffectChanged(View view, boolean b) {
        BaseWidget wgt = this.overlayEditView.getFocusedWgt();
        if (wgt == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.page3_Flip:
                // b chooses the axis: true toggles the vertical flip, false the horizontal one.
                if (b) {
                    wgt.setVerticalFlip(!wgt.isVerticalFlip());
                } else {
                    wgt.setHorizontalFlip(!wgt.isHorizontalFlip());
                }
                break;
            case R.id.page3_Zoom: {
                float scale = wgt.getScale();
                // Each step is 5% of the current scale, so steps compound: 1.0 becomes 1.05 and
                // then 1.1025. One step out and one in does not return exactly: 1.0 × 0.95 × 1.05
                // = 0.9975.
                wgt.setScale(b ? scale + (0.05f * scale) : scale - (0.05f * scale));
                break;
            }
            case R.id.page3_Rotate: {
                int rotate = wgt.getRotation();
                // b true turns by -5 degrees and false by +5.
                rotate = b ? rotate - 5 : rotate + 5;
                // Java's % keeps the sign, so the angle stays in -355..355. For example, -5 stays
                // -5 and 360 becomes 0.
                wgt.setRotation(rotate % 360);
                break;
            }
        }

        overlayEditView.invalidate();
    }

    /**
     * Every field touched here must already be set by bindViews and inflateTextPanel.
     */
    public void setControlsEnabled(boolean enabled) {
        mHorizontalListC.setEnable(enabled);
        fontSelectList.setEnable(enabled);
        colorSelectList.setEnable(enabled);
        flipControl.setEnable(enabled);
        mTextEffectB.setEnable(enabled);
        mTextEffectC.setEnable(enabled);
        mTextEffectD.setEnable(enabled);
        mSeekBarExtra.setEnabled(enabled);
    }

    /**
     * initialized is set before any binding. Needs bindViews, inflateTextPanel and buildFrameList
     * to have run first, and mValueArray to be set before a watermark item is clicked.
     */
    public void bindOverlayListeners() {
        initialized = true;

        if (mHorizontalListC != null) {
            mHorizontalListC.setAdapter(fontAdapter);
        }

        if (colorSelectList != null) {
            colorSelectList.setAdapter(mEditorC);
        }

        if (cropMenu != null) {
            cropMenu.setAdapter(cropAdapter);
        }

        if (rotateMenu != null) {
            rotateMenu.setAdapter(mRotateHelper);
        }

        if (mPagesView != null) {
            mPagesView.setPages(mViewList);
        }

        // Keeps the apply button enabled exactly while the overlay holds at least one widget.
        mOverlayListenerB = new XOverlayEditView.WidgetChangeListener() {
            @Override
            public void onWidgetAdded(BaseWidget base) {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() > 0) {
                    ImgEditActivity.this.applyButton2.setImageResource(R.drawable.apply);
                    ImgEditActivity.this.applyButton2.setEnabled(true);
                }
            }

            @Override
            public void onWidgetRemoved() {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() <= 0) {
                    ImgEditActivity.this.applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                    ImgEditActivity.this.applyButton2.setEnabled(false);
                }
            }

            @Override
            public void onFocusChanged(final BaseWidget base) {
                // Losing focus disables the style controls. Gaining it re-enables them and loads
                // the widget's font, color and transparency into them.
                if (base == null) {
                    ImgEditActivity.this.setControlsEnabled(false);
                } else {
                    ImgEditActivity.this.setControlsEnabled(true);
                    ImgEditActivity.this.mHorizontalListC.setChecked(ImgEditActivity.this.mPagesView.getCurrentPage());

                    TextWidget widget = (TextWidget) base;
                    ImgEditActivity.this.fontSelectList.selectItem(widget.getFont());
                    ImgEditActivity.this.colorSelectList.selectItem(widget.getColor());
                    // This setProgress fires the seek bar listener below, which writes the same
                    // transparency back to the focused widget.
                    ImgEditActivity.this.mSeekBarExtra.setProgress(widget.getTransparency());
                }
            }
        };

        this.mHorizontalListC.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // -1 means the check was cleared rather than a button chosen.
                if (checkedId == -1) {
                    return;
                }
                // With nothing focused, the controls are disabled, the add-new button is raised,
                // and the page stays as it is.
                if (ImgEditActivity.this.overlayEditView.getFocusedWgt() == null) {
                    ImgEditActivity.this.setControlsEnabled(false);
                    ImgEditActivity.this.mImageViewK.bringToFront();
                }
                final TextWidget wgt = (TextWidget) ImgEditActivity.this.overlayEditView.getFocusedWgt();
                if (wgt == null) {
                    return;
                }
                // The position of the checked button among the group's children is used as the
                // page index, so button order must match page order.
                final int index = group.indexOfChild(group.findViewById(checkedId));
                ImgEditActivity.this.mPagesView.showPage(index);
            }
        });

        this.mImageViewK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ImgEditActivity.this.overlayEditView.addNewText();
            }
        });

        this.fontSelectList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == -1) {
                    return;
                }
                final BaseWidget wgt = ImgEditActivity.this.overlayEditView.getFocusedWgt();
                if (wgt == null || !(wgt instanceof TextWidget)) {
                    return;
                }
                TextWidget temp = (TextWidget) wgt;
                // The font name is carried in the view's tag as a String.
                temp.setFont((String) group.findViewById(checkedId).getTag());
                temp.refresh();
                ImgEditActivity.this.overlayEditView.invalidate();
            }
        });

        this.colorSelectList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if (checkedId == -1) {
                    return;
                }
                final BaseWidget wgt = ImgEditActivity.this.overlayEditView.getFocusedWgt();
                if (wgt == null || !(wgt instanceof TextWidget)) {
                    return;
                }
                TextWidget temp = (TextWidget) wgt;
                // The color is carried in the tag as an Integer; a tag of another type throws
                // ClassCastException here.
                temp.setColor((int) group.findViewById(checkedId).getTag());
                temp.refresh();
                ImgEditActivity.this.overlayEditView.invalidate();
            }
        });

        this.mSeekBarExtra.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // fromUser is not checked, so changes made in code apply to the focused widget as
                // well.
                final BaseWidget wgt = ImgEditActivity.this.overlayEditView.getFocusedWgt();
                if (wgt == null) {
                    return;
                }
                wgt.setTransparency(progress);
                ImgEditActivity.this.overlayEditView.invalidate();
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        this.flipControl.setOnEffectChangeListener(this);
        this.mTextEffectB.setOnEffectChangeListener(this);
        this.mTextEffectC.setOnEffectChangeListener(this);
        this.mTextEffectD.setOnEffectChangeListener(this);

        // Clicks pass the adapter position straight to selectFrame, which ignores them outside
        // frame mode.
        this.bottomPanel.setAdapter(this.frameAdapter);
        this.bottomPanel.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                ImgEditActivity.this.selectFrame(position);
            }
        });

        this.adjustMenu.setAdapter(this.watermarkAdapter);
        this.adjustMenu.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // Positions beyond the end of mValueArray are ignored rather than indexed.
                if (position < ImgEditActivity.this.mValueArray.length) {
                    ImgEditActivity.this.overlayEditView.addWatermark(ImgEditActivity.this.mValueArray[position]);
                }
            }
        });

        // Toggles the apply button the same way as mOverlayListenerB but ignores focus changes.
        this.mOverlayListener = new XOverlayEditView.WidgetChangeListener() {
            @Override
            public void onWidgetAdded(BaseWidget base) {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() > 0) {
                    ImgEditActivity.this.applyButton2.setImageResource(R.drawable.apply);
                    ImgEditActivity.this.applyButton2.setEnabled(true);
                }
            }

            @Override
            public void onWidgetRemoved() {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() <= 0) {
                    ImgEditActivity.this.applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                    ImgEditActivity.this.applyButton2.setEnabled(false);
                }
            }

            @Override
            public void onFocusChanged(BaseWidget base) {
                // do nothing
            }
        };
    }

    public void bindViews() {
        // findViewById returns null for these ids unless the layout that holds them is already the
        // content view.
        this.guideContainer = (RelativeLayout) findViewById(R.id.main);
        this.previewImageView = (ImageView) findViewById(R.id.imgView);

        this.cropView = (XCropView) findViewById(R.id.cropview);
        this.applyButton = (Button) findViewById(R.id.btn_openclose);
        this.adjustBottomMenu = (BottomScrollView) findViewById(R.id.id_horizontalScrollView);
        this.adjustPanel = findViewById(R.id.beauty_bottommenu);
        this.cropPanel = findViewById(R.id.edit_bottommenu);
        this.beautyMopiSeek = (SeekBar) findViewById(R.id.beauty_seekbar_mopi);
        this.beautyDayanSeek = (SeekBar) findViewById(R.id.beauty_seekbar_dayan);
        this.beautyBrightSeekBar = (SeekBar) findViewById(R.id.beauty_seekbar_liangtong);

        this.bokehContainer = findViewById(R.id.bokeh_scene);
        this.bokehSeekBar = (SeekBar) findViewById(R.id.focus_radius_seek_bar);
        this.bokehProgressSeekBar = (SeekBar) findViewById(R.id.bokeh_radius_seek_bar);

        this.bottomBar2 = findViewById(R.id.bottommenu);
        this.contrastPanel = findViewById(R.id.redo_btn);
        this.bottomBar3 = findViewById(R.id.undo_btn);
        this.beforeAfterView = (ImageView) findViewById(R.id.diff_btn);
        this.backButton = (ImageView) findViewById(R.id.tiliang_btn);
        this.applyButton2 = (ImageView) findViewById(R.id.apply_btn);
        this.adjustSeekBar = (SeekBarView) findViewById(R.id.adjust_bar);
        this.adjustValueText = (TextView) findViewById(R.id.tv_adjust);
        this.filterScrollView = (BottomScrollView) findViewById(R.id.filter_bottommenu);
        this.frameView = (XFrameView) findViewById(R.id.frameview);
        this.overlayEditView = (XOverlayEditView) findViewById(R.id.overlayeditview);
        this.mRelativeLayoutB = (RelativeLayout) findViewById(R.id.overlay_menulayout);
        this.mPagesView = (Pages) findViewById(R.id.overlay_panel);
        this.mImageViewK = (ImageView) findViewById(R.id.overlay_addnew);
        this.mHorizontalListC = (HorizontalSelectList) findViewById(R.id.overlay_menubar);
        this.textInput = (XTextInput) findViewById(R.id.txtinput_root);
        this.adjustMenu = (BottomScrollView) findViewById(R.id.watermark_scroll_list);
        this.cropMenu = (CropBottomMenu) findViewById(R.id.crop_bottommenu);
        this.rotateMenu = (RotateBottomMenu) findViewById(R.id.rotate_bottommenu);

        this.bottomPanel = (BottomScrollView) findViewById(R.id.frame_bottommenu);

        // size the overlay menu relative to the screen dimensions
        ViewGroup.LayoutParams params = mRelativeLayoutB.getLayoutParams();
        // The overlay menu is 20% of the screen height, e.g. 2400 px gives 480 px. With
        // mScreenHeight still 0 it collapses.
        params.height = (int) (mScreenHeight * 0.2f);
        mRelativeLayoutB.setLayoutParams(params);

        ViewGroup.LayoutParams params1 = mHorizontalListC.getLayoutParams();
        // The overlay menu bar is 80% of the screen width, e.g. 1080 px gives 864 px.
        params1.width = (int) (screenWidth * 0.8f);
        mHorizontalListC.setLayoutParams(params1);
    }

    public class BokehParams {
        public long centerX;
        public long centerY;
        public long innerRadius;
        public long endValue;
        public long strength;

        public void reset() {
            // Integer division places the center on the lower pixel for odd sizes, e.g. a width of
            // 1001 gives 500.
            this.centerX = ImgEditActivity.this.imageWidth / 2;
            this.centerY = ImgEditActivity.this.imageHeight / 2;
            this.innerRadius = 30;
            this.endValue = 60;
            this.strength = 100;
        }

        /**
         * Keeps the center inside the image, innerRadius and strength in 0..100, and endValue
         * between innerRadius and 100.
         */
        public void clamp() {
            this.centerX = Math.max(0, this.centerX);
            this.centerX = Math.min(ImgEditActivity.this.imageWidth, this.centerX);
            this.centerY = Math.max(0, this.centerY);
            this.centerY = Math.min(ImgEditActivity.this.imageHeight, this.centerY);
            this.innerRadius = Math.max(0, this.innerRadius);
            this.innerRadius = Math.min(100, this.innerRadius);
            // innerRadius is clamped before it bounds endValue, so endValue can never fall below
            // it. For example, inner 120 and end 50 become 100 and 100.
            this.endValue = Math.max(this.innerRadius, this.endValue);
            this.endValue = Math.min(100, this.endValue);
            this.strength = Math.max(0, this.strength);
            this.strength = Math.min(100, this.strength);
        }

        /**
         * params needs at least 5 slots, filled in the order x, y, inner radius, end value,
         * strength.
         */
        public void copyTo(long[] params) {
            params[0] = this.centerX;
            params[1] = this.centerY;
            params[2] = this.innerRadius;
            params[3] = this.endValue;
            params[4] = this.strength;
        }
    }

    public class EditState {
        public long sessionId;
        public long[] values = new long[4];
        public String[] paths = new String[6];
        public long flags = 0L;
        public boolean dirty = false;

        public void reset() {
            this.sessionId = 0L;
            this.values[0] = 0L;
            this.values[1] = 0L;
            this.values[2] = 0L;
            this.values[3] = 0L;
            this.paths[0] = null;
            this.paths[1] = null;
            this.paths[2] = null;
            this.paths[3] = null;
            this.paths[4] = null;
            this.paths[5] = null;
            this.flags = 0L;
            this.dirty = false;
        }

        /**
         * results needs at least 6 slots. paths and flags are not copied, and dirty is written as
         * 1 or 0.
         */
        public void copyTo(long[] results) {
            results[0] = this.sessionId;
            results[1] = this.values[0];
            results[2] = this.values[1];
            results[3] = this.values[2];
            results[4] = this.values[3];
            results[5] = this.dirty ? 1 : 0;
        }
    }
}
