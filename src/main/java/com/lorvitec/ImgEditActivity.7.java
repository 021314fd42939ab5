package com.lorvitec;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.common.XTextInput;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.crop.widget.CropMenuAdapter;
import com.transsion.overlayedit.OverlayEditor;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.rotate.widget.RotateBottomMenu;
import com.transsion.rotate.widget.RotateMenuAdapter;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ImgEditActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
        TextEffectWidgetLayout.OnTextEffectListener {
    private static final String TAG = "Gallery2/ImgEditActivity";
    private static final String PREFERENCE_NAME = "guide_preference";
    private static final String GUIDE_SHOW_ADJUST = "guideshow_adjust";
    private static final String GUIDE_SHOW_ROTATE = "guideshow_rotate";
    private static final String GUIDE_SHOW_WATERMARK = "guideshow_watermark";
    private XImgEngine engine = null;
    private AdjustEffect adjustParams = new AdjustEffect();
    private Rect applyRect = new Rect();
    private XTextInput textInput = null;
    private int mode = 65535;
    OverlayEditor overlayEditor;

    private View bottomBar;
    private ArrowRectangleView guideArrow;
    private TextView guideTips;
    private TextView guideConfirm;
    private ImageView guideArrowImage;
    private ImageView guideHandImage;
    private String guideKey;
    private boolean guideShowing;
    public RelativeLayout guideContainer = null;
    private View bottomBar2 = null;
    private XGlSurfaceView glSurface = null;
    private Button applyButton = null;
    private ImageView applyButton2 = null;
    private XCropView cropView = null;
    private CropBottomMenu cropMenu;
    private CropMenuAdapter cropAdapter;
    private int cropMode;
    private RotateBottomMenu rotateMenu;
    private RotateMenuAdapter mRotateHelper;
    private List<Integer> filterNameIds;
    private List<Integer> filterIds;
    private int screenWidth = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int topOffset = 0;
    public boolean exitRequested = false;

    public class EditState {
        public long sessionId;
        public long[] values = new long[4];
        public String[] paths = new String[6];
        public long flags = 0;
        public boolean dirty = false;

        /**
         * Returns every field to zero or null. The arrays keep their lengths of 4 and 6.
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
         * dst must have room for at least 6 elements. paths and flags are not copied, and dirty is
         * stored as 1 or 0 in the last slot.
         */
        public void copyTo(long[] dst) {
            dst[0] = sessionId;
            dst[1] = values[0];
            dst[2] = values[1];
            dst[3] = values[2];
            dst[4] = values[3];
            dst[5] = dirty ? 1 : 0;
        }
    }

    public class BokehParams {
        public long centerX;
        public long centerY;
        public long innerRadius;
        public long endValue;
        public long strength;

        public void reset() {
            // Integer division truncates, so an odd width of 1001 gives a centre of 500.
            centerX = imageWidth / 2;
            centerY = imageHeight / 2;
            innerRadius = 30;
            endValue = 60;
            strength = 100;
        }

        /**
         * Order matters: innerRadius is clamped to 0..100 before endValue is raised to it. The
         * result is always 0 <= innerRadius <= endValue <= 100. Both centres are kept within
         * 0..image size, and strength within 0..100.
         */
        public void clamp() {
            centerX = Math.max(0, centerX);
            centerX = Math.min(imageWidth, centerX);
            centerY = Math.max(0, centerY);
            centerY = Math.min(imageHeight, centerY);
            innerRadius = Math.max(0, innerRadius);
            innerRadius = Math.min(100, innerRadius);
            endValue = Math.max(innerRadius, endValue);
            endValue = Math.min(100, endValue);
            strength = Math.max(0, strength);
            strength = Math.min(100, strength);
        }

        /**
         * dst must have room for at least 5 elements, in the order centerX, centerY, innerRadius,
         * endValue, strength.
         */
        public void copyTo(long[] dst) {
            dst[0] = centerX;
            dst[1] = centerY;
            dst[2] = innerRadius;
            dst[3] = endValue;
            dst[4] = strength;
        }
    }

    private void initCropMenu() {
        List<AdjustItem> items = new ArrayList<>();
        items.add(new AdjustItem(R.drawable.crop_original,
                R.drawable.crop_original_selected,
                getString(R.string.effect_original)));
        items.add(new AdjustItem(R.drawable.crop_one_one,
                R.drawable.crop_one_one_selected,
                getString(R.string.crop_one_one)));
        items.add(new AdjustItem(R.drawable.crop_four_three,
                R.drawable.crop_four_three_selected,
                getString(R.string.crop_four_three)));
        items.add(new AdjustItem(R.drawable.crop_three_four,
                R.drawable.crop_three_four_selected,
                getString(R.string.crop_three_four)));
        items.add(new AdjustItem(R.drawable.crop_three_two,
                R.drawable.crop_three_two_selected,
                getString(R.string.crop_three_two)));
        items.add(new AdjustItem(R.drawable.crop_sixteen_nine,
                R.drawable.crop_sixteen_nine_selected,
                getString(R.string.crop_sixteen_nine)));

        // Menu positions follow the order of items: 0 original, 1 one-one, 2 four-three, 3
        // three-four, 4 three-two, 5 sixteen-nine. These match the cropMode cases in
        // applyCropRatio.
        cropAdapter = new CropMenuAdapter(this, items);
        cropMenu.setOnItemClickListener(new CropBottomMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Each ratio hides the crop view while the rect and layout change, then shows it
                // again. Apply is enabled only when the new crop differs in size from applyRect.
                // Case 0 leaves the apply button in its current state.
                switch (position) {
                    case 0:
                        cropMode = 0;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        cropMode = 1;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        } else {
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }
                        break;
                    case 2:
                        cropMode = 2;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        } else {
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }
                        break;
                    case 3:
                        cropMode = 3;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        } else {
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }
                        break;
                    case 4:
                        cropMode = 4;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        } else {
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }
                        break;
                    case 5:
                        cropMode = 5;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton2.setEnabled(false);
                        } else {
                            applyButton2.setImageResource(R.drawable.apply);
                            applyButton2.setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Fits a crop rectangle of the ratio chosen by cropMode inside applyRect, centred on the long
     * axis, and keeps the crop view from leaving applyRect. The image aspect is height over width,
     * so a ratio test such as "< 4/3" asks whether the image is wider than the target shape. For
     * example, with applyRect 1000 wide by 600 high (aspect 0.6) and mode 2, the crop width is 600
     * * 3 / 4 = 450 and the offset is (1000 - 450) / 2 = 275.
     */
    private void applyCropRatio(int cropMode) {
        float width = applyRect.right - applyRect.left;
        float height = applyRect.bottom - applyRect.top;
        // A zero-width applyRect makes this division give infinity or NaN, and every branch below
        // then compares against that value.
        float imageAspect = height / width;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        layoutParams.topMargin = topOffset;
        // Centres the crop view horizontally. For example, with screen width 1080 and image width
        // 1000, the left margin is 40.
        layoutParams.leftMargin = (screenWidth - imageWidth) / 2;
        android.graphics.Rect cropRect = new android.graphics.Rect();
        // The limit is a copy of applyRect, so the crop handles stay inside the shown image
        // whatever ratio is picked.
        android.graphics.Rect limitRect = new android.graphics.Rect();
        limitRect.left = applyRect.left;
        limitRect.right = applyRect.right;
        limitRect.top = applyRect.top;
        limitRect.bottom = applyRect.bottom;
        // An unknown mode falls to default and leaves cropRect as an empty rectangle at the
        // origin.
        switch (cropMode) {
            case 0:
                cropRect.left = applyRect.left;
                cropRect.right = applyRect.right;
                cropRect.top = applyRect.top;
                cropRect.bottom = applyRect.bottom;
                break;
            case 1:
                // Square crop: a landscape area keeps full height and trims the sides, and a
                // portrait area keeps full width and trims top and bottom. For example, 1000 by
                // 600 gives left + 200 to left + 800.
                if (imageAspect < 1.0f) {
                    float offset = (width - height) / 2.0f;
                    // The int casts truncate, so the crop can be one pixel narrower than the float
                    // size.
                    cropRect.left = (int) (applyRect.left + offset);
                    cropRect.right = (int) (applyRect.left + offset + height);
                    cropRect.top = applyRect.top;
                    cropRect.bottom = applyRect.bottom;
                } else {
                    cropRect.left = applyRect.left;
                    cropRect.right = applyRect.right;
                    float offset = (height - width) / 2.0f;
                    cropRect.top = (int) (applyRect.top + offset);
                    cropRect.bottom = (int) (applyRect.top + offset + width);
                }
                break;
            case 2:
                // Produces height:width = 4:3, which is taller than wide.
                if (imageAspect < 4.0f / 3.0f) {
                    float cropWidth = height * 3.0f / 4.0f;
                    float offset = (width - cropWidth) / 2.0f;
                    cropRect.left = (int) (applyRect.left + offset);
                    cropRect.right = (int) (applyRect.left + offset + cropWidth);
                    cropRect.top = applyRect.top;
                    cropRect.bottom = applyRect.bottom;
                } else {
                    cropRect.left = applyRect.left;
                    cropRect.right = applyRect.right;
                    float cropHeight = width * 4.0f / 3.0f;
                    float offset = (height - cropHeight) / 2.0f;
                    cropRect.top = (int) (applyRect.top + offset);
                    cropRect.bottom = (int) (applyRect.top + offset + cropHeight);
                }
                break;
            case 3:
                // Produces height:width = 3:4. In this branch the offset is measured from both
                // edges, so the width is width - 2 * offset, which equals height * 4 / 3.
                if (imageAspect < 3.0f / 4.0f) {
                    float offset = (width - height * 4.0f / 3.0f) / 2.0f;
                    cropRect.left = (int) (applyRect.left + offset);
                    cropRect.right = (int) (applyRect.right - offset);
                    cropRect.top = applyRect.top;
                    cropRect.bottom = applyRect.bottom;
                } else {
                    cropRect.left = applyRect.left;
                    cropRect.right = applyRect.right;
                    float cropHeight = width * 3.0f / 4.0f;
                    float offset = (height - cropHeight) / 2.0f;
                    cropRect.top = (int) (applyRect.top + offset);
                    cropRect.bottom = (int) (applyRect.top + offset + cropHeight);
                }
                break;
            case 4:
                // Produces height:width = 3:2.
                if (imageAspect < 3.0f / 2.0f) {
                    float cropWidth = height * 2.0f / 3.0f;
                    float offset = (width - cropWidth) / 2.0f;
                    cropRect.left = (int) (applyRect.left + offset);
                    cropRect.right = (int) (applyRect.left + offset + cropWidth);
                    cropRect.top = applyRect.top;
                    cropRect.bottom = applyRect.bottom;
                } else {
                    cropRect.left = applyRect.left;
                    cropRect.right = applyRect.right;
                    float cropHeight = width * 3.0f / 2.0f;
                    float offset = (height - cropHeight) / 2.0f;
                    cropRect.top = (int) (applyRect.top + offset);
                    cropRect.bottom = (int) (applyRect.top + offset + cropHeight);
                }
                break;
            case 5:
                // Produces height:width = 16:9.
                if (imageAspect < 16.0f / 9.0f) {
                    float cropWidth = height * 9.0f / 16.0f;
                    float offset = (width - cropWidth) / 2.0f;
                    cropRect.left = (int) (applyRect.left + offset);
                    cropRect.right = (int) (applyRect.left + offset + cropWidth);
                    cropRect.top = applyRect.top;
                    cropRect.bottom = applyRect.bottom;
                } else {
                    cropRect.left = applyRect.left;
                    cropRect.right = applyRect.right;
                    float cropHeight = width * 16.0f / 9.0f;
                    float offset = (height - cropHeight) / 2.0f;
                    cropRect.top = (int) (applyRect.top + offset);
                    cropRect.bottom = (int) (applyRect.top + offset + cropHeight);
                }
                break;
            default:
                break;
        }
        // The layout is applied before the new rect and limit are set on the crop view.
        applyStateLayout();
        cropView.setCropRect(cropRect);
        cropView.setCropLimitation(limitRect);
        cropView.setLayoutParams(layoutParams);
    }

    private void initRotateMenu() {
        List<AdjustItem> items = new ArrayList<>();
        items.add(new AdjustItem(R.drawable.crop_original,
                R.drawable.crop_original_selected,
                getString(R.string.effect_original)));
        items.add(new AdjustItem(R.drawable.ic_rotate_left,
                R.drawable.ic_rotate_left_selected,
                getString(R.string.editor_rotate_left)));
        items.add(new AdjustItem(R.drawable.ic_rotate_right,
                R.drawable.rotate_right_selected,
                getString(R.string.editor_rotate_right)));
        items.add(new AdjustItem(R.drawable.ic_rotate_leftright,
                R.drawable.rotate_leftright_selected,
                getString(R.string.editor_rotate_left_right)));
        items.add(new AdjustItem(R.drawable.ic_rotate_updown,
                R.drawable.ic_rotate_updown_selected,
                getString(R.string.editor_rotate_up_down)));

        mRotateHelper = new RotateMenuAdapter(this, items);
        // Consume touches so they do not reach the views below the menu
        rotateMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Passes the menu position straight through: 0 original, 1 rotate left, 2 rotate right, 3
        // left-right flip, 4 up-down flip, in the order the items are added above.
        rotateMenu.setOnItemClickListener(new RotateBottomMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                applyRotate(position);
            }
        });
    }

    private void startBackgroundTask(int action) {
        new FilterTask().execute(new Integer[0]);
    }

    /**
     * filterIds and filterNameIds are parallel lists: the entry at index i in one goes with the
     * entry at index i in the other. Both must gain or lose entries together and keep 16 entries
     * each. Index 0 pairs id 0 with the "original" name.
     */
    private void initFilterLists() {
        filterNameIds = new ArrayList<>();
        filterIds = new ArrayList<>();
        filterIds.add(0x0);
        filterIds.add(0x1001);
        filterIds.add(0x1002);
        filterIds.add(0x1003);
        filterIds.add(0x1004);
        filterIds.add(0x1005);
        filterIds.add(0x1006);
        filterIds.add(0x1007);
        filterIds.add(0x1008);
        filterIds.add(0x100a);
        filterIds.add(0x100b);
        filterIds.add(0x100c);
        filterIds.add(0x100d);
        filterIds.add(0x100e);
        filterIds.add(0x100f);
        filterIds.add(0x1010);
        filterNameIds.add(R.string.effect_original);
        filterNameIds.add(R.string.filter_a_one);
        filterNameIds.add(R.string.filter_a_two);
        filterNameIds.add(R.string.filter_a_three);
        filterNameIds.add(R.string.filter_a_four);
        filterNameIds.add(R.string.filter_b_one);
        filterNameIds.add(R.string.filter_b_two);
        filterNameIds.add(R.string.filter_b_three);
        filterNameIds.add(R.string.filter_b_four);
        filterNameIds.add(R.string.filter_b_five);
        filterNameIds.add(R.string.filter_b_six);
        filterNameIds.add(R.string.filter_b_seven);
        filterNameIds.add(R.string.filter_b_eight);
        filterNameIds.add(R.string.filter_b_nine);
        filterNameIds.add(R.string.filter_b_ten);
        filterNameIds.add(R.string.filter_b_eleven);
    }

    // guidetype: 1 adjust, 2 rotate, 3 watermark
    private boolean showGuide(int guidetype) {
        switch (guidetype) {
            case 1:
                guideKey = GUIDE_SHOW_ADJUST;
                if (!isGuideShown(guideKey)) {
                    Log.d(TAG, "<guideShow> guide had never be shown");
                    inflateGuide();
                    String tipText = getString(R.string.guide_tips_adjust);
                    guideTips.setText(tipText);
                    guideConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the guideKey field when the click happens, not the key from
                            // when the listener was set.
                            hideGuide(guideKey);
                        }
                    });
                    return false;
                }
                break;
            case 2:
                guideKey = GUIDE_SHOW_ROTATE;
                if (!isGuideShown(guideKey)) {
                    Log.d(TAG, "<guideShow> guide had never be shown");
                    inflateGuide();
                    String tipText = getString(R.string.guide_tips_rotate);
                    guideTips.setText(tipText);
                    guideConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideGuide(guideKey);
                        }
                    });
                    return false;
                }
                break;
            case 3:
                guideKey = GUIDE_SHOW_WATERMARK;
                if (!isGuideShown(guideKey)) {
                    Log.d(TAG, "<guideShow> guide had never be shown");
                    inflateGuide();
                    // The watermark guide hides the arrow image. The other guide types keep it.
                    guideArrowImage.setVisibility(View.GONE);
                    String tipText = getString(R.string.guide_tips_watermark);
                    guideTips.setText(tipText);
                    guideConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            hideGuide(guideKey);
                        }
                    });
                    return true;
                }
                break;
            default:
                break;
        }
        Log.i(TAG, "<guideShow> <==Exit");
        return true;
    }

    /**
     * Returns false when no guide overlay is attached. Otherwise it removes the overlay, restores
     * the system UI, records the key as seen, and ends the state that blocks Back.
     */
    private boolean hideGuide(String key) {
        if (bottomBar == null) {
            return false;
        }
        Log.i(TAG, "<guideHide> ==>Enter");
        if (bottomBar != null) {
            guideContainer.removeView(this.bottomBar);
            this.bottomBar = null;
        }
        showSystemUi();
        // Once saved as true, showGuide never shows this guide type again for the app's stored
        // preferences.
        setGuideShown(key, true);
        Log.i(TAG, "<guideHide> <==Exit");
        guideShowing = false;
        return true;
    }

    private SharedPreferences getGuidePrefs() {
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void setGuideShown(String key, boolean value) {
        SharedPreferences.Editor editor = getGuidePrefs().edit();
        editor.putBoolean(key, value);
        // apply() writes asynchronously, so a read made at once still sees the new value through
        // the same preferences object.
        editor.apply();
        Log.d(TAG, "<guideSetSharePreference> finished, put " + key);
    }

    private boolean isGuideShown(String key) {
        // A key that was never written counts as not shown, so every guide appears once on first
        // use.
        return getGuidePrefs().getBoolean(key, false);
    }

    /**
     * guideContainer must already be set, or addView fails. The overlay fills the container
     * because -1 is MATCH_PARENT for both dimensions.
     */
    private void inflateGuide() {
        this.bottomBar = View.inflate(this, R.layout.guide_layout, null);
        FrameLayout.LayoutParams paramContainer = new FrameLayout.LayoutParams(-1, -1);
        this.bottomBar.setLayoutParams(paramContainer);
        this.guideContainer.addView(this.bottomBar);
        // Swallow clicks on the overlay
        this.bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.guideArrow = (ArrowRectangleView) this.bottomBar.findViewById(R.id.guide_arrow_rectangle_one);
        this.guideTips = (TextView) this.bottomBar.findViewById(R.id.textview_tips);
        this.guideConfirm = (TextView) this.bottomBar.findViewById(R.id.textview_confirm);
        this.guideArrowImage = (ImageView) this.bottomBar.findViewById(R.id.imageview_arrow);
        this.guideHandImage = (ImageView) this.bottomBar.findViewById(R.id.imageview_hand);
        this.guideConfirm.setText(getString(R.string.guide_confirm));
        // Alpha 0 makes the tips background fully transparent.
        this.guideTips.setBackgroundColor(Color.argb(0, 0, 0, 0));
        this.guideShowing = true;
    }

    private void showSystemUi() {
        View decorView = getWindow().getDecorView();
        // Zero clears all system UI visibility flags, which shows the status and navigation bars
        // again.
        decorView.setSystemUiVisibility(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while a guide is showing, so the user can close it only through its
        // confirm button.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.guideShowing) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Apply is disabled when the crop rect has the same width and height as applyRect, because
     * cropping then would not change the size.
     */
    public void updateApplyButton() {
        if (cropView.getCropRect().height() == applyRect.height()
                && cropView.getCropRect().width() == applyRect.width()) {
            applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
            applyButton2.setEnabled(false);
        } else {
            applyButton2.setImageResource(R.drawable.apply);
            applyButton2.setEnabled(true);
        }
    }

    /**
     * Any one of the seven adjust values being nonzero counts as an edit. When all are zero, the
     * image has no adjustments.
     */
    public boolean hasEdits() {
        return adjustParams.brightness != 0
                || adjustParams.contrast != 0
                || adjustParams.hue != 0
                || adjustParams.saturation != 0
                || adjustParams.warmth != 0
                || adjustParams.tint != 0
                || adjustParams.vignette != 0;
    }
}
