package com.lorvitec;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.common.FilterItem;
import com.common.TabItem;
import com.common.XTextInput;
import com.transsion.adapter.AdjustAdapter;
import com.transsion.adapter.FilterAdapter;
import com.transsion.adapter.WatermarkAdapter;
import com.transsion.frame.XFrameView;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.XOverlayEditView;
import java.util.ArrayList;
import java.util.List;

/**
 * Image editor screen. It lays out the GL preview and the overlay views at the same size and
 * offset, and routes tool clicks, seek bar changes and text-effect callbacks to the editing
 * engine.
 */
public class ImgEditActivity extends AppCompatActivity implements View.OnClickListener,
     View.OnTouchListener, TextEffectWidgetLayout.Callback  {

	 static int revision = 1;
	 
	private View bottomBar;
	private BottomScrollView watermarkScroll;
	private XImgEngine engine = null;
	private SeekBar bokehSeekBar, bokehProgressSeekBar, beautyMopiSeek, beautyDayanSeek, beautyBrightSeekBar;
	private int focusRadius, bokehProgress;
	private WatermarkAdapter overlayListAdapter;
	private static int hideDelay = 1500;
	private int[] mValueArray;

	private FilterAdapter mFilterParams;
	private BokehParams bokehParams = new BokehParams();
	/**
	 * Shared buffer for engine parameters; the bokeh update fills only the first five slots.
	 */
	private long[] effectParams = new long[16];
	private Rect applyRect = new Rect();
	private Handler handler = null;
    private AdjustEffect adjustParams = new AdjustEffect();
	private XTextInput textInput = null;
	private int mode = 65535;
	public RelativeLayout guideContainer = null;
	private XGlSurfaceView glSurface = null;
	private Button applyButton = null;
	private View contrastPanel = null;
	private View bottomBar3 = null;
	private ImageView beforeAfterView = null;
	private ImageView backButton = null;
	private ImageView applyButton2 = null;
	private XCropView cropView = null;
	private BottomScrollView adjustBottomMenu = null;
	/* tab items that to adjust image */
	private AdjustAdapter mEditSession = null;

	private ImageView previewImageView = null;
	private int screenWidth = 0;
	private int imageWidth = 0;
	private int imageHeight = 0;
	private int topOffset = 0;
	public boolean changed = false;
	public boolean dirty = false;
	public boolean exitRequested = false;
	private float bokehScale = 1.95F;
private BokehSceneCoverView bokehCoverView;
	private Uri imageUri = null;
	private BottomScrollView filterScrollView;
	private List<FilterItem> filterItems;
	private boolean mFlagZ = false;

	private XFrameView frameView = null;
	private XOverlayEditView overlayEditView = null;
	public boolean dirty2 = false;
	List<View> mViewList = null;

	private PreviewHandler mEditHandler = new PreviewHandler();

	public class BokehParams
	{
		public long centerX;
		public long centerY;
		public long innerRadius;
		public long endValue;
		public long strength;

		public void reset() {
			// Integer division puts the center at the middle of the image; a 1001-pixel-wide image
			// gives 500.
			centerX = imageWidth / 2;
			centerY = imageHeight / 2;
			innerRadius = 30;
			endValue = 60;
			strength = 100;
		}

		/**
		 * Enforces 0 <= innerRadius <= endValue <= 100 and keeps the center inside the image.
		 * innerRadius must be clamped before endValue uses it as a floor; with innerRadius at 100,
		 * endValue ends at 100 too.
		 */
		public void clamp() {
			centerX = Math.max(0, centerX);
			centerX = Math.min(imageWidth, centerX);
			centerY = Math.max(0, centerY);
			centerY = Math.min(imageHeight, centerY);
			innerRadius = Math.max(0, innerRadius);
			innerRadius = Math.min(100, innerRadius);
			// An endValue below innerRadius is raised to it, so the outer ring is never smaller
			// than the inner one.
			endValue = Math.max(innerRadius, endValue);
			endValue = Math.min(100, endValue);
			strength = Math.max(0, strength);
			strength = Math.min(100, strength);
		}

		/**
		 * Writes slots 0 to 4 in this fixed order: centerX, centerY, innerRadius, endValue,
		 * strength. The target needs at least five slots, and higher slots are left untouched.
		 */
		public void copyTo(long[] fillTarget) {
			fillTarget[0] = centerX;
			fillTarget[1] = centerY;
			fillTarget[2] = innerRadius;
			fillTarget[3] = endValue;
			fillTarget[4] = strength;
		}
	}

	public class EditState
	{
		public long sessionId;
		public long[] values = new long[4];
		public String[] paths = new String[6];
		public long flags = 0;
		public boolean dirty = false;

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
		 * Writes six slots, so the target must hold at least six. paths and flags are not copied,
		 * and dirty becomes 1 or 0.
		 */
		public void copyTo(long[] target) {
			target[0] = sessionId;
			target[1] = values[0];
			target[2] = values[1];
			target[3] = values[2];
			target[4] = values[3];
			target[5] = dirty ? 1 : 0;
		}
	}

	private void setupViews() {
		/* Set the main view as content */
		setContentView(R.layout.edit_main);

		/* Bind all the views used below. */
		bindViews();

		// Setup cropView and guideContainer
		FrameLayout panel = (FrameLayout) findViewById(R.id.surfaceview);
		cropView.setActivity(this);

		// Returning false leaves touches unconsumed, so they reach the views beneath the guide.
		guideContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth,
				imageHeight);
		params.topMargin = topOffset;
		// Centers the image horizontally. A 1080-wide screen and a 960-wide image give a 60 px
		// margin. The views placed below use the same size and offsets, so they stay stacked
		// exactly over the GL surface.
		params.leftMargin = (screenWidth - imageWidth) / 2;
		panel.addView(glSurface, params);
		LayoutInflater inflater = LayoutInflater.from(ImgEditActivity.this);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageWidth, imageHeight);
		params1.topMargin = topOffset;
		params1.leftMargin = (screenWidth - imageWidth) / 2;
		// The cover is added after the GL surface, so it draws on top of the preview.
		bokehCoverView = (BokehSceneCoverView) inflater.inflate(R.layout.bokeh_scene_cover, null);
		panel.addView(bokehCoverView, params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		params2.topMargin = topOffset;
		params2.leftMargin = (screenWidth - imageWidth) / 2;

		Rect cropRect = new Rect(0, imageWidth, 0, imageHeight);
		cropView.setCropRect(cropRect);
		cropView.setCropLimitation(cropRect);
		cropView.setLayoutParams(params2);
		cropView.setVisibility(View.INVISIBLE);

		// Set size of preview image view
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		params3.topMargin = topOffset;
		params3.leftMargin = (screenWidth - imageWidth) / 2;
		previewImageView.setLayoutParams(params3);

		// Adjust position of actionSetting
		int actionSettingTop = imageHeight + 120;

		// With no image, the button is labeled "Open" and its click picks an image or closes. It
		// starts hidden in both branches.
		if (imageUri == null) {
			applyButton.setText("Open");
			applyButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickOrCloseImage();
					}

			});
			applyButton.setVisibility(View.INVISIBLE);
		} else {
			applyButton.setVisibility(View.INVISIBLE);
		}

        /* add tab items to adjust image */
		List<TabItem> lstTem = new ArrayList<TabItem>();
		// The order of these tabs gives the position passed to selectAdjustMode.
		lstTem.add(new TabItem(R.drawable.adjust_bright, R.drawable.adjust_bright_focus, R.string.editor_adjust_bright));
		lstTem.add(new TabItem(R.drawable.adjust_contrast, R.drawable.adjust_contrast_focus, R.string.editor_adjust_contrast));
		lstTem.add(new TabItem(R.drawable.adjust_hue,R.drawable.adjust_hue_focus,R.string.editor_adjust_hue));
		lstTem.add(new TabItem(R.drawable.adjust_saturation,R.drawable.adjust_saturation_focus, R.string.editor_adjust_saturation));
		lstTem.add(new TabItem(R.drawable.adjust_highlight,R.drawable.adjust_highlight_focus,R.string.editor_adjust_highlight));
		lstTem.add(new TabItem(R.drawable.adjust_lowlight, R.drawable.adjust_lowlight_focus, R.string.editor_adjust_lowlight));
		lstTem.add(new TabItem(R.drawable.adjust_sharpen, R.drawable.adjust_sharpen_focus, R.string.editor_adjust_sharpen));
		mEditSession = new AdjustAdapter(this, lstTem);
		adjustBottomMenu.setAdapter(mEditSession);
		/* add listener to adjustBottomMenu */
		adjustBottomMenu.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {

				selectAdjustMode(view,position);
			}
		});

		FrameLayout.LayoutParams params_listEffect = new FrameLayout.LayoutParams(
				screenWidth, 190);
		params_listEffect.topMargin = actionSettingTop + 10;
		params_listEffect.leftMargin = 10;

		initFilterLists();
		filterItems = new ArrayList<FilterItem>();
		mFilterParams = new FilterAdapter(ImgEditActivity.this, filterItems);
		filterScrollView.setAdapter(mFilterParams);

		filterScrollView.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Position 0 clears mFlagZ and every other filter sets it; the filter is applied
				// in both cases.
				if (position != 0) {
					mFlagZ = true;
				} else {
					mFlagZ = false;
				}
				applyFilter(position);
			}
		});

		/* Set listeners for all the actions */
		View cropButton = findViewById(R.id.ic_filtershow_crop);
		View rotateButton = findViewById(R.id.ic_filtershow_rotate);
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// beauty function
				if (mode == 12291) {
					// When all three beauty sliders are at zero, the apply button is disabled and
					// shows its unfocused image.
					if ((beautyDayanSeek.getProgress() == 0) &&
							(beautyMopiSeek.getProgress() == 0) &&
							(beautyBrightSeekBar.getProgress() == 0)) {
						applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
						applyButton2.setEnabled(false);
					} else {
						applyButton2.setImageResource(R.drawable.apply);
						applyButton2.setEnabled(true);
					}
					showProgress();
					// The flag set in onStartTrackingTouch picks which message (1, 2 or 3) the
					// preview handler receives, so only the slider that was dragged is reapplied.
					if (exitRequested) {
						mEditHandler.sendEmptyMessage(1);
					} else if (changed) {
						mEditHandler.sendEmptyMessage(2);
					} else if (dirty) {
						mEditHandler.sendEmptyMessage(3);
					}
				}
				// The flags are cleared and all beauty sliders re-enabled on every release, in any
				// mode, undoing the lock from onStartTrackingTouch.
				changed = false;
				exitRequested = false;
				dirty = false;
				beautyDayanSeek.setEnabled(true);
				beautyMopiSeek.setEnabled(true);
				beautyBrightSeekBar.setEnabled(true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (bokehCoverView != null) {
					bokehCoverView.show();
					bokehCoverView.invalidate();
				}
				// Exactly one of changed, exitRequested and dirty is set for the beauty slider
				// being dragged. The other two beauty sliders are disabled, so only one adjustment
				// is in progress at a time.
				int id = seekBar.getId();
				if (id == R.id.beauty_seekbar_mopi) {
					changed = false;
					exitRequested = true;
					dirty = false;
					beautyDayanSeek.setEnabled(false);
					beautyMopiSeek.setEnabled(true);
					beautyBrightSeekBar.setEnabled(false);
				} else if (id == R.id.beauty_seekbar_dayan) {
					changed = true;
					exitRequested = false;
					dirty = false;
					beautyDayanSeek.setEnabled(true);
					beautyMopiSeek.setEnabled(false);
					beautyBrightSeekBar.setEnabled(false);
				} else if (id == R.id.beauty_seekbar_liangtong) {
					changed = false;
					exitRequested = false;
					dirty = true;
					beautyDayanSeek.setEnabled(false);
					beautyMopiSeek.setEnabled(false);
					beautyBrightSeekBar.setEnabled(true);
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int id = seekBar.getId();
				if (id == R.id.focus_radius_seek_bar) {
					Log.d("Gallery2/ImgEditActivity", "<onProgressChanged> focus progress=" + progress);
					// Progress below 5 is floored at 5, so the focus radius is never zero.
					if (progress < 5) {
						focusRadius = 5;
					} else {
						focusRadius = progress;
					}
					bokehParams.innerRadius = focusRadius;
					// The outer radius scales with the inner one and is truncated. For example,
					// focusRadius 40 at the default scale 1.95 gives 78.
					bokehParams.endValue = (int) (focusRadius * bokehScale);
					if (handler != null) {
						// deferred refresh after a radius change
						handler.removeMessages(16408);
						handler.sendEmptyMessageDelayed(16408, 300);
					}
                    if (bokehCoverView != null) {
                        int width = applyRect.right - applyRect.left;
                        // The radius is the seek bar's fraction of half the view width, in long
                        // arithmetic. For example, width 1000, innerRadius 40 and max 100 give
                        // 1000*40/200 = 200 px.
                        bokehCoverView.setInnerRadius((int) ((width * bokehParams.innerRadius) / (bokehSeekBar.getMax() * 2)));
                        bokehCoverView.setOuterRadius((int) ((width * bokehParams.endValue) / (bokehProgressSeekBar.getMax() * 2)));
                        bokehCoverView.invalidate();
                    }
                } else if (id == R.id.bokeh_radius_seek_bar) {
                    Log.d("Gallery2/ImgEditActivity", "<onProgressChanged> bokeh progress=" + progress);
                    bokehProgress = progress;
                    // Maps the slider linearly onto a scale from 1.5 (progress 0) to 3.0 (progress
                    // at max). With max 100, progress 30 gives 1.95, the starting value of
                    // bokehScale.
                    bokehScale = (1.5f * bokehProgress) / bokehProgressSeekBar.getMax() + 1.5f;
                    // The outer radius is recomputed from the current focusRadius, so the two
                    // sliders together set endValue.
                    bokehParams.endValue = (int) (focusRadius * bokehScale);
                    handler.removeMessages(16408);
                    handler.sendEmptyMessageDelayed(16408, 300);
                    if (bokehCoverView != null) {
                        int width2 = applyRect.right - applyRect.left;
                        bokehCoverView.setInnerRadius((int) ((width2 * bokehParams.innerRadius) / (bokehSeekBar.getMax() * 2)));
                        bokehCoverView.setOuterRadius((int) ((width2 * bokehParams.endValue) / (bokehProgressSeekBar.getMax() * 2)));
                        bokehCoverView.invalidate();
                    }
                }
			}

		};

		// One listener serves all five seek bars and tells them apart by view id.
		bokehSeekBar.setOnSeekBarChangeListener(seekBarListener);
		bokehProgressSeekBar.setOnSeekBarChangeListener(seekBarListener);

		beautyMopiSeek.setOnSeekBarChangeListener(seekBarListener);
		beautyDayanSeek.setOnSeekBarChangeListener(seekBarListener);
		beautyBrightSeekBar.setOnSeekBarChangeListener(seekBarListener);
		View backToPreviousActivityButton = findViewById(R.id.back_btn);
		View adjustButton = findViewById(R.id.ic_filtershow_adjust);
		View editButton = findViewById(R.id.ic_filtershow_edit);
		View effectButton = findViewById(R.id.ic_filtershow_lvjin);
		View watermarkButton = findViewById(R.id.ic_filtershow_watermark);
		View bokenScene = findViewById(R.id.ic_filtershow_bokeh_scene);
		View beauty = findViewById(R.id.ic_filtershow_beauty);
		View frameButton = findViewById(R.id.ic_filtershow_frame);
		View textOverlayButton = findViewById(R.id.ic_filtershow_textoverlay);

		cropButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
		contrastPanel.setOnClickListener(this);
		bottomBar3.setOnClickListener(this);
		beforeAfterView.setOnClickListener(this);
		backButton.setOnClickListener(this);
		beforeAfterView.setOnTouchListener(new View.OnTouchListener() {
		
				@Override
				public boolean onTouch(View touchedView, MotionEvent touchEvent) {
					return handleFilterTouch(touchedView, touchEvent);
				}
		});
		backToPreviousActivityButton.setOnClickListener(this);
		applyButton2.setOnClickListener(this);
		adjustButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		effectButton.setOnClickListener(this);
		watermarkButton.setOnClickListener(this);
		bokenScene.setOnClickListener(this);
		beauty.setOnClickListener(this);
		frameButton.setOnClickListener(this);
		textOverlayButton.setOnClickListener(this);

		RelativeLayout.LayoutParams params_frame = new RelativeLayout.LayoutParams(
				imageWidth, imageHeight);
		params_frame.topMargin = topOffset;
		params_frame.leftMargin = (screenWidth - imageWidth) / 2;
		frameView.setLayoutParams(params_frame);
		frameView.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams params_overlay = new RelativeLayout.LayoutParams(
				imageWidth, imageHeight);
		params_overlay.topMargin = topOffset;
		params_overlay.leftMargin = (screenWidth - imageWidth) / 2;
		overlayEditView.setLayoutParams(params_frame);
		overlayEditView.setVisibility(View.INVISIBLE);
		startLoadingThread();
		textInput.attach(this);
	}

	private void loadWatermarks()
	{
		// Preview drawables are listed in the same order as the setting tabs built below, so one
		// index selects matching entries. Keep both lists in the same order.
		mValueArray = new int[] {
				R.drawable.watermark_preview_logo10,
				R.drawable.watermark_preview_logo11,
				R.drawable.watermark_preview_logo12,
				R.drawable.watermark_preview_logo13,
				R.drawable.watermark_preview_logo14,
				R.drawable.watermark_preview_logo15,
				R.drawable.watermark_preview_logo16,
				R.drawable.watermark_preview_logo17,
				R.drawable.watermark_preview_logo18,
				R.drawable.watermark_preview_logo19,
				R.drawable.watermark_preview_logo20,
				R.drawable.watermark_preview_logo21,
				R.drawable.watermark_preview_logo22,
				R.drawable.watermark_preview_logo23,
				R.drawable.watermark_preview_logo24,
				R.drawable.watermark_preview_logo25,
				R.drawable.watermark_preview_logo26,
				R.drawable.watermark_preview_logo27,
				R.drawable.watermark_preview_logo28,
				R.drawable.watermark_preview_logo29,
				R.drawable.watermark_preview_logo30,
				R.drawable.watermark_preview_logo31,
				R.drawable.watermark_preview_logo4,
				R.drawable.watermark_preview_logo5,
				R.drawable.watermark_preview_logo6
		};
		// Reset before the watermark list is rebuilt.
		watermarkScroll.reset();
		List<TabItem> lstWatermark = new ArrayList<TabItem>();
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo10, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo11, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo12, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo13, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo14, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo15, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo16, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo17, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo18, R.drawable.is_select,0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo19, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo20, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo21, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo22, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo23, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo24, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo25, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo26, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo27, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo28, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo29, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo30, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo31, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo4, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo5, R.drawable.is_select, 0));
		lstWatermark.add(new TabItem(R.drawable.watermark_setting_logo6, R.drawable.is_select, 0));
		overlayListAdapter = new WatermarkAdapter(this, lstWatermark);
	}
	
	/**
	 * Does nothing until the engine exists. Values are clamped before copying, so the engine only
	 * gets in-range parameters. A nonzero return code is only logged, and bokehParams keeps the
	 * new values.
	 */
	private void updateBokehEffect()
	{
		if (engine == null)
			return;
		bokehParams.clamp();
		bokehParams.copyTo(effectParams);
		int rc = engine.setEffectParam(effectParams, 0, null);
		if (rc != 0) {
			Log.d("Gallery2/ImgEditActivity", "<updateBokehEffect> fail to update bokeh effect");
		}
	}


}
