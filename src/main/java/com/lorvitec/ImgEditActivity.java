/*
 * Full-screen image editor that drives an XImgEngine through a GL surface and a set of
 * mode-specific panels. The integer field mode selects which views applyStateLayout shows and
 * which branch onTouch, onClick, onBackPressed, handleBack and applyEffect take. Tool clicks from
 * MAIN_MODE either call engine.enterEffect or copy the engine's apply bitmap into an overlay
 * editor. The engine reports back through handler messages whose code minus 8192 reaches
 * onEngEvent, and most of those events end in MAIN_MODE. Effect values reach the engine through
 * the shared effectParams array, filled by the copyTo methods of AdjustEffect, BokehParams,
 * EditState and RotateEffect. A loading thread builds the menus and sets clickEnabled, and saving
 * writes the engine's JPEG through SafHelper before SaveImageTask registers the file and finishes.
 */
package com.lorvitec;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import com.common.BottomScrollView;
import com.common.FilterItem;
import com.common.MenuItem;
import com.common.PermissionUtils;
import com.common.XTextInput;
import com.transsion.adapter.AdjustAdapter;
import com.transsion.adapter.FilterAdapter;
import com.transsion.adapter.FrameAdapter;
import com.transsion.adapter.WatermarkAdapter;
import com.transsion.adjust.SeekBarView;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.frame.XFrameView;
import com.transsion.graffiti.GraffitiView;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.ColorAdapter;
import com.transsion.overlayedit.FontAdapter;
import com.transsion.overlayedit.HorizontalSelectList;
import com.transsion.overlayedit.Pages;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.XOverlayEditView;
import com.transsion.rotate.widget.RotateBottomMenu;
import com.transsion.util.NotchUtils;
import com.transsion.util.SystemUiHelper;
import java.util.List;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import java.util.ArrayList;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.TextUtils;
import com.telletia.SafHelper;
import com.transsion.utils.DialogUtils;
import com.transsion.widgetslib.dialog.PromptDialog;
import java.io.File;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import com.transsion.crop.widget.CropMenuAdapter;
import com.transsion.rotate.widget.RotateMenuAdapter;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import com.transsion.overlayedit.BaseWidget;
import com.transsion.overlayedit.StyleAdapter;
import com.transsion.overlayedit.TextStyles;
import com.transsion.overlayedit.TextWidget;
import android.content.ContentValues;
import android.os.AsyncTask;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Acts as the click listener for every tool and top-bar button, as the touch listener for the GL
 * surface that turns drags into effect parameters, and as the effect-change listener for the text
 * panel's flip, zoom and rotate controls.
 */
public class ImgEditActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener,
        TextEffectWidgetLayout.OnEffectChangeListener
{
    private final static String TAG = "Gallery2/ImgEditActivity";

    /**
     * Local message codes for the activity handler. doDestroy removes all five from its queue
     * before dropping the handler, and handleMessage treats any code outside this set as an engine
     * event.
     */
    private static final int MSG_SHOW_PROGRESS_DIALOG = 16406;
    private static final int MSG_HIDE_PROGRESS_DIALOG = 16405;
    private static final int MSG_APPLY_SUB_FILTER = 16407;
    private static final int MSG_APPLY_BOKEH_EFFECT = 16408;
    /**
     * Posted 1200 ms after entering the beauty preview, watermark, frame or text layouts, so the
     * GL surface hides once the overlay view has taken its place. MAIN_MODE removes this message
     * and shows the surface again.
     */
    private static final int MSG_SURFACEVIEW_INVISIBLE = 16409;

    private static List<Integer> sIndexList;
    /**
     * Shared across instances. The settings button of the permission dialog and a granted request
     * set it, and showPermissionDialog clears it right after showing. onResume shows the dialog
     * again while it is set and storage permissions are still missing.
     */
    public static boolean sPendingSave;
    static int revision = 1;
    private static int hideDelay = 1500;

    /**
     * Created and initialised in doCreate. Other paths check it for null because doDestroy
     * releases it and sets it to null.
     */
    private XImgEngine engine = null;
    /**
     * Main-thread handler built in doCreate. It receives both the local MSG_ codes and engine
     * callbacks, and it is set to null in doDestroy; after that, hideProgress and the focus-radius
     * listener skip it.
     */
    private Handler handler = null;

    /**
     * These four holders keep the state of the effect being edited. Each one's copyTo writes its
     * values into the shared effectParams array just before an engine call.
     */
    private AdjustEffect adjustParams = new AdjustEffect();
    private BokehParams bokehParams = new BokehParams();
    private EditState filterParams = new EditState();
    private RotateEffect rotateParams = new RotateEffect();
    /**
     * Shared buffer for every engine call. Each copyTo writes only its leading slots (AdjustEffect
     * 8, EditState 6, BokehParams 5, RotateEffect 2), so slots past those keep whatever an earlier
     * call left there.
     */
    private long[] effectParams = new long[16];
    /**
     * Displayed image rectangle in GL-surface coordinates. engine.getDisplayRect refreshes it on
     * open, effect enter and exit, append, undo and redo. Crop limits, crop ratios and the bokeh
     * overlay geometry are all derived from it.
     */
    private Rect applyRect = new Rect();

    private Object loadLock = null;
    /**
     * Set to true at the start of the loading runnable, and each loading step runs only while it
     * is true.
     */
    private volatile boolean processing = false;
    /**
     * Loading thread started by startLoadingThread. bindOverlayListeners joins it so that the
     * menus and adapters it builds exist before they are attached.
     */
    private Thread workerThread = null;
    private Runnable pendingTask = null;

    // text input
    private XTextInput textInput = null;

    // adjust value array
    private int[] mValueArray;

    // current mode
    private int mode = MODE_MIN;

    /**
     * Root layout (R.id.main). inflateGuide adds the full-screen guide overlay to it and hideGuide
     * removes it.
     */
    public RelativeLayout guideContainer = null;
    private View guideView;
    private View bottomMenu = null;
    private XGlSurfaceView glSurface = null;
    private Button openButton = null;

    private View redoButton = null;
    private View undoButton = null;
    private ImageView beforeAfterView = null;
    private ImageView spotlightButton = null;
    private ImageView applyButton = null;

    private View editPanel = null;

    private View beautyPanel = null;

    private XCropView cropView = null;
    private BottomScrollView adjustBottomMenu = null;
    private AdjustAdapter adjustAdapter = null;
    private CropBottomMenu cropMenu;
    private CropMenuAdapter cropAdapter;
    private int cropMode;
    private RotateBottomMenu rotateMenu;
    private RotateMenuAdapter rotateAdapter;
    private BottomScrollView watermarkMenu;

    private ProgressDialog mProgressDialog = null;

    private ImageView previewImageView = null;

    /**
     * Screen size in pixels from the display metrics, read once in doCreate.
     */
    private int screenWidth = 0;

    private int mScreenHeight = 0;
    /**
     * Size of the preview area. The width equals the screen width, and the height is the screen
     * height minus the top and bottom menu heights and, on notch screens, the notch height. Every
     * overlay view is laid out at this size.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    private BottomScrollView filterScrollView;

    /**
     * Pointer positions and angles for the rotate drag in onTouch. centerX and centerY are the
     * pivot passed to angleBetween.
     */
    private float downX, downY;
    private float centerX, centerY;
    private float lastAngle;
    private float mDownX;
    private float mDownY;
    /**
     * Rotation in degrees, accumulated across all drags. The rotate menu buttons overwrite it
     * through RotateEffect, and RotateEffect.reset sets it back to 0.
     */
    private float rotationAngle;

    /**
     * Top margin in pixels from R.dimen.surfaceview_top_margin. It is applied to the GL surface
     * and every overlay so they line up.
     */
    private int topOffset = 0;
    public boolean initialized = false;
    /**
     * Stays false until the loading thread finishes. onClick and onBackPressed return early while
     * it is false, so no tool can start before its menus are built.
     */
    public boolean clickEnabled = false;
    /**
     * Flags for the beauty seek bars. onStartTrackingTouch sets exactly one of changed,
     * exitRequested or dirty according to the bar touched. onStopTrackingTouch maps that flag to
     * PreviewHandler message 2, 1 or 3 and then clears all three.
     */
    public boolean changed = false;
    public boolean dirty = false;
    public boolean exitRequested = false;
    private float mScaleValue = 0.0F;

    private boolean mFlagQ = false;
    private long mTimeA = 0L;
    private long mTimeB = 0L;
    private long mTimeC = 0L;
    private long mTimeD = 0L;
    /**
     * Last normalised rotate angle, written by applyRotate and by the rotate drag.
     */
    private long savedAngle = 0L;
    private long mTimeF = 0L;

    /**
     * Time of the last showProgress call. hideProgress resets it to 0, and throttleUpdate compares
     * against it.
     */
    private long lastActionTime;
    private WatermarkAdapter watermarkAdapter;
    /**
     * Ratio of the bokeh end value to the focus radius. The bokeh bar sets it to 1.5 + 1.5 ×
     * progress / max, so it spans 1.5 to 3.0; 1.95 is what progress 30 of 100 gives. handleBack
     * and applyEffect restore 1.95 when bokeh ends.
     */
    private float bokehScale = 1.95f;
    private boolean mIsRtl;

    private XOverlayEditView.WidgetChangeListener watermarkListener;
    private SeekBarView adjustSeekBar = null;
    private TextView adjustValueText = null;
    private TextView adjustTitleText = null;
    private TextView adjustHintText = null;

    private FilterAdapter filterAdapter;
    /**
     * Source image for the filter thumbnails. FilterTask creates it once at 180 × 180 and has the
     * engine fill it. Effect exit recycles it, so the next FilterTask makes a fresh one.
     */
    private Bitmap effectInputBitmap;
    private Bitmap effectOutputBitmap;
    private List<FilterItem> filterItems;
    private List<Integer> filterNameIds;
    private List<Integer> filterIds;

    private FrameAdapter frameAdapter;
    private XFrameView frameView = null;
    private Bitmap frameInputBitmap = null;
    private Bitmap frameOutputBitmap = null;
    private BottomScrollView frameScrollView = null;

    private View bokehContainer;
    private BokehSceneCoverView bokehCoverView;
    private SeekBar bokehSeekBar;
    private SeekBar radiusSeekBar;
    private SeekBar edgeSeekBar;
    private SeekBar blurSeekBar;
    private SeekBar strengthSeekBar;
    /**
     * Focus radius from the focus bar, never below 5. bokehParams.innerRadius mirrors it.
     */
    private int focusRadius;
    private int bokehProgress;

    // Guide overlay
    private ArrowRectangleView guideArrow;
    private TextView guideTips;
    private TextView guideConfirm;
    private ImageView guideArrowImage;
    private ImageView guideHandImage;
    private String guideKey;
    private boolean guideShowing;

    private SeekBar transparencySeekBar;
    private boolean mPermissionPending;

    private XOverlayEditView.WidgetChangeListener textListener;
    FontAdapter fontAdapter;
    ColorAdapter colorAdapter;
    private HorizontalSelectList styleSelectList = null;
    private RelativeLayout pagesContainer = null;
    private Pages pages = null;
    private ImageView pagesIcon = null;
    List<View> pageViews = null;
    private HorizontalSelectList fontSelectList, colorSelectList;
    private TextEffectWidgetLayout flipControl;
    private TextEffectWidgetLayout zoomControl, rotateControl, transparencyControl;

    private XOverlayEditView overlayEditView = null;
    private Bitmap overlayInputBitmap = null;
    private Bitmap overlayOutputBitmap = null;

    private GraffitiView graffitiView = null;
    private View graffitiPanel = null;

    private Bitmap beautyBitmap = null;
    private Bitmap beautyMaskBitmap = null;
    private Bitmap beautySourceBitmap = null;

    private String mCurrentPath;

    private String filePath = null;

    private Uri imageUri = null;
    private String savePath = null;
    private int loadMode = 0;

    /**
     * Set only after registerReceiver and cleared only after a successful unregister, so onPause
     * unregisters once per registration.
     */
    private volatile boolean mReceiverRegistered = false;

    /**
     * Set by engine event 8 while a non-original filter is chosen. applyFilter clears it when
     * another index is picked and uses it to enable apply.
     */
    private boolean filterDirty = false;
    private boolean filterSelected = false;
    private boolean closing = false;
    private boolean applyLocked = false;
    private boolean mIntentLoaded = false;
    /**
     * Read from the "mainMenu" and "camera" intent extras. When either is true, onSaveFinished
     * leaves the activity result unset.
     */
    private boolean isPickerMode = false;
    private boolean isExternalCall = false;
    private int selectedIndex = 0;

    /**
     * Dialog built by showPermissionDialog. Setting dirty2 to true keeps the dialog's dismissal
     * from finishing the activity, and dirty2 is cleared on every dismiss.
     */
    public AlertDialog mPermissionDialog = null;
    public boolean dirty2 = false;

    // quits the editor when the storage holding the image is removed
    private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "<onReceive>: action is: " + intent.getAction());
            // The receiver finishes only when the image Uri no longer maps to a file path.
            // getPathFromUri yields null when the query fails, finds no row or throws.
            if (getPathFromUri(imageUri) == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.fail_to_load_image),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    /**
     * Bokeh parameters sent to the engine. The focus centre is in GL-surface pixels taken from
     * touches; inner radius, end value and strength are on a 0 to 100 scale. copyTo fills slots 0
     * to 4 in that order.
     */
    public class BokehParams {
        public long centerX;
        public long centerY;
        public long innerRadius;
        public long endValue;
        public long strength;

        public BokehParams() {
        }

        /**
         * Puts the focus at the middle of the preview area with radius 30, end 60 and full
         * strength. The bokeh click sends these values when entering the effect.
         */
        public void reset() {
            centerX = imageWidth/2;
            centerY = imageHeight/2;
            innerRadius = 30;
            endValue = 60;
            strength = 100;
        }

        /**
         * Order matters here: innerRadius is clamped before endValue uses it as a floor, so
         * endValue never ends below innerRadius. For innerRadius 120 and endValue 50, innerRadius
         * becomes 100, endValue becomes max(100, 50) = 100, and then stays at the 100 cap.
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
        public void copyTo(long[] params) {
            params[0] = centerX;
            params[1] = centerY;
            params[2] = innerRadius;
            params[3] = endValue;
            params[4] = strength;
        }
    }


	/**
	 * Filter parameters. sessionId is the filter id, values hold the numeric arguments some
	 * filters use, paths hold asset map paths, and dirty is toggled while the before/after button
	 * is held.
	 */
	public class EditState {
        public long sessionId;
        public long[] values = new long[4];
        public String[] paths = new String[6];
        // number of valid entries in paths
        public long flags = 0;
        public boolean dirty = false;

        /**
         * Clears every field, so the filter effect is entered with sessionId 0, the original
         * image.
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
         * Writes six slots. flags and paths are not copied here because setEffectParam takes them
         * as separate arguments.
         */
        public void copyTo(long[] data) {
            data[0] = sessionId;
            data[1] = values[0];
            data[2] = values[1];
            data[3] = values[2];
            data[4] = values[3];
            // dirty is sent as 1 or 0 in slot 5, so pressing and releasing the before/after button
            // changes only this slot.
            data[5] = dirty ? 1 : 0;
        }
    }

    /**
     * Returns false and shows nothing when the system reports that a rationale should be shown for
     * both storage permissions; callers then finish. Otherwise it shows a dialog that offers the
     * permission settings screen and returns true.
     */
    public boolean showPermissionDialog() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false;
        }
        android.app.AlertDialog.Builder builder =
            new android.app.AlertDialog.Builder(ImgEditActivity.this, R.style.AlertDialogTheme);
        builder.setTitle(R.string.permission_title);
        builder.setMessage(getString(R.string.permission_denied_title));
        builder.setNegativeButton(R.string.cancel,null);
        builder.setPositiveButton(R.string.permission_setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Records that the user went to settings, so the dismiss listener below neither
                // clears the request flag nor finishes.
                mPermissionPending = true;
                // Uses a custom settings action with the package name as an extra. If no activity
                // handles it, the ActivityNotFoundException is swallowed and the dialog simply
                // closes.
                Intent intent = new Intent("com.android.setting.ACTION_GET_PERMISSION_DETAILS");
                intent.putExtra("packagename", getPackageName());
                try {
                    ImgEditActivity.sPendingSave = true;
                    PermissionUtils.setPermissionRequested(true);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        mPermissionDialog = builder.create();
        mPermissionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cancelling or dismissing without using settings ends the editor unless dirty2
                // was set. Both flags are reset either way, so the next dialog starts from a known
                // state.
                if (!mPermissionPending) {
                    PermissionUtils.setPermissionRequested(false);
                    if (!dirty2) {
                        finish();
                    }
                }
                dirty2 = false;
                mPermissionPending = false;
            }
        });
        mPermissionDialog.setCancelable(true);
        mPermissionDialog.show();
        // These flags are cleared as soon as the dialog shows. The positive button sets them
        // again, so they stay true only when the user chose to open settings.
        ImgEditActivity.sPendingSave = false;
        PermissionUtils.setPermissionRequested(false);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // On a full grant the intent is read and the image opened right away, because onCreate
        // skipped loadIntentExtras without permissions.
        if (PermissionUtils.allGranted(permissions, grantResults)) {
            this.loadIntentExtras();
            openImage();
            ImgEditActivity.sPendingSave = true;
        } else {
            // When the dialog is shown, the activity stays open and the dialog decides. When it is
            // not shown, there is no way to continue, so the pending flag is cleared and the
            // activity finishes.
            if (showPermissionDialog()) {
                return;
            }
            ImgEditActivity.sPendingSave = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // doCreate builds the engine and views before permissions are checked. With permissions
        // the intent is read here, so onResume sees mIntentLoaded and does not call openImage;
        // openImage is then reached through engine event 1.
        doCreate();
        if (PermissionUtils.hasPermissions(this)) {
            this.loadIntentExtras();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultWindowMode) {
        super.onMultiWindowModeChanged(isInMultWindowMode);
        // Any change to multi-window mode ends the editor instead of laying out the fixed-size
        // preview again.
        finish();
    }

    /**
     * Sets up the window, computes the preview size, creates the handler and the engine, then
     * builds the views. mode stays MODE_MIN until the engine reports an open image.
     */
    public void doCreate() {
        Log.d(TAG, "<doCreate>");
        // Read before the window setup so the layout params built in setupViews can use it.
        topOffset = (int) getResources().getDimension(R.dimen.surfaceview_top_margin);

        // Window flags and features are set before setupViews calls setContentView, which Android
        // requires for requestWindowFeature.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        imageWidth = screenWidth;
        // For example, a 1080 × 2160 screen with a 200 px bottom menu and a 120 px top menu gives
        // a 1080 × 1840 preview. An 80 px notch then lowers it to 1760 and clears the full-screen
        // flag.
        imageHeight = mScreenHeight - (int) getResources().getDimension(R.dimen.bottom_menu_height)
                - (int) getResources().getDimension(R.dimen.top_menu_height);

        Log.d(TAG, "<onCreate> : isNotchScreen :"
                + NotchUtils.isNotchScreen(this));
        if (NotchUtils.isNotchScreen(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            imageHeight -= NotchUtils.getNotchHeight(this);
        }

        Log.i(TAG, "<onCreate()> screenWidth = " + screenWidth
                + ", screenHeight = " + mScreenHeight);

        // In right-to-left layouts the bokeh overlay is positioned with a right margin instead of
        // a left one.
        mIsRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // Pivot for rotate drags: the horizontal middle of the screen and the vertical middle of
        // the preview area. Integer division happens before the float assignment, so odd sizes
        // round down.
        centerX = screenWidth / 2;
        centerY = imageHeight / 2;

        // Created on the UI thread in onCreate, so handleMessage and everything it calls,
        // including onEngEvent, run on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Codes MSG_HIDE_PROGRESS_DIALOG to MSG_SURFACEVIEW_INVISIBLE are handled here. Every other code falls through to the
                // last branch and is passed to onEngEvent with 8192 subtracted, so a new local
                // message code must get its own branch above it.
                if (message.what == MSG_SHOW_PROGRESS_DIALOG) {
                    showProgress();
                } else if (message.what == MSG_HIDE_PROGRESS_DIALOG) {
                    hideProgress();
                } else if (message.what == MSG_APPLY_SUB_FILTER) {
                    applyFilter(message.arg1);
                } else if (message.what == MSG_APPLY_BOKEH_EFFECT) {
                    updateBokehEffect();
                } else if (message.what == MSG_SURFACEVIEW_INVISIBLE) {
                    if (glSurface != null) {
                        glSurface.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // all other messages are engine events offset by 8192
                    int event = message.what - 8192;
                    // The engine's CallbackParams travel in message.obj; only the save event reads
                    // them.
                    onEngEvent(event, message.arg1,
                            (XImgEngine.CallbackParams) message.obj);
                }
            }
        };

        engine = new XImgEngine();
        // On failure doCreate returns before the surface and views exist, which leaves glSurface
        // and every view field null.
        if (0 != engine.init(this, handler)) {
            Log.e(TAG, "<onCreate> [ERROR] Exit, fail to create engine");
            return;
        }

        glSurface = new XGlSurfaceView(this);
        glSurface.setEngine(engine);
        glSurface.setOnTouchListener(this);
        // The surface and the engine hold references to each other, and the surface also sends all
        // its touches to onTouch.
        engine.setSurfaceView(glSurface);

        // MODE_MIN hides every tool until the open event switches to MAIN_MODE.
        mode = MODE_MIN;
        setupViews();
        applyStateLayout();
    }

    public void loadIntentExtras() {
        // Set first so onResume does not read the intent again and call openImage a second time.
        mIntentLoaded = true;
        Intent intent = getIntent();
        imageUri = intent.getData();
        Uri uri = this.imageUri;
        isPickerMode = intent.getBooleanExtra("mainMenu", false);
        isExternalCall = intent.getBooleanExtra("camera", false);

        if (!isPickerMode) {
            boolean edit = isExternalCall;
        }
        // loadMode comes from the "orientation" extra and is passed to every engine.openImage
        // call.
        loadMode = intent.getIntExtra("orientation", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume after permissions became available, the intent is read and the image
        // opened here. If the save flow was left pending and permissions are still missing, the
        // dialog is shown again only when PermissionUtils reports a request.
        if (mIntentLoaded == false && PermissionUtils.hasPermissions(this)) {
            this.loadIntentExtras();
            openImage();
        } else if (ImgEditActivity.sPendingSave && !PermissionUtils.hasPermissions(this)) {
            if (PermissionUtils.permissionRequested) {
                showPermissionDialog();
            }
        }

        // Every resume checks again that the image still has a file path. When it has none and
        // permissions are held, the editor closes before the receiver is registered.
        if (imageUri != null) {
            mCurrentPath = getPathFromUri(imageUri);
            if (mCurrentPath == null && PermissionUtils.hasPermissions(this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.fail_to_load_image),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Registered on every resume and unregistered on every pause, so the receiver is active
        // only while the editor is in front.
        registerMediaReceiver();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "<onDestroy> Enter");
        super.onDestroy();
        doDestroy();
        Log.d(TAG, "<onDestroy> Exit");
    }

    private void doDestroy() {
        Log.d(TAG, "<doDestroy>");
        // The surface is destroyed before engine.uninit; it was given the engine in doCreate.
        if (glSurface != null) {
            Log.d(TAG, "<doDestroy> GLSurfaceView destroying...");
            glSurface.destroy();
            glSurface = null;
            Log.d(TAG, "<doDestroy> GLSurfaceView destroyed");
        }

        if (engine != null) {
            Log.d(TAG, "<doDestroy> engine destroying...");
            engine.uninit();
            engine = null;
            Log.d(TAG, "<doDestroy> engine destroyed.");
        }

        // Only bitmaps that are not yet recycled are recycled, so this can run after onEngEvent or
        // FilterTask already freed them.
        if (effectInputBitmap != null && !effectInputBitmap.isRecycled()) {
            effectInputBitmap.recycle();
            effectInputBitmap = null;
        }

        if (effectOutputBitmap != null && !effectOutputBitmap.isRecycled()) {
            effectOutputBitmap.recycle();
            effectOutputBitmap = null;
        }

        // Each filter thumbnail is recycled and unset in its item before the list is cleared, so
        // the adapter holds no recycled bitmaps.
        if (filterItems != null && filterItems.size() > 0) {
            for (FilterItem item : filterItems) {
                Bitmap bitmap = item.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                    item.setBitmap(null);
                }
            }
            filterItems.clear();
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
        // Dismisses the dialog while the handler still exists, so hideProgress can also drop
        // queued hide messages.
        hideProgress();
        // Pending local messages are removed so none runs after teardown. The handler is then set
        // to null, which the null checks elsewhere rely on.
        if (handler != null) {
            handler.removeMessages(MSG_SHOW_PROGRESS_DIALOG);
            handler.removeMessages(MSG_HIDE_PROGRESS_DIALOG);
            handler.removeMessages(MSG_APPLY_SUB_FILTER);
            handler.removeMessages(MSG_APPLY_BOKEH_EFFECT);
            handler.removeMessages(MSG_SURFACEVIEW_INVISIBLE);
            handler = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "<onPause>");
        // Guarded because onPause can follow an onResume that finished early without registering.
        if (mReceiverRegistered) {
            unregisterMediaReceiver();
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "<finish> doDestroy()");
        super.finish();
        // The fade transition must follow super.finish to replace the default exit animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SystemUiHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "<onStop>");
        super.onStop();
        SystemUiHelper.onActivityStop(this);
    }

    private void registerMediaReceiver() {
        IntentFilter inf = new IntentFilter();
        // The eject and unmount broadcasts carry a file Uri for the storage volume, so the filter
        // needs the "file" scheme to match them.
        inf.setPriority(1000);
        inf.addAction(Intent.ACTION_MEDIA_EJECT);
        inf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        inf.addDataScheme("file");
        registerReceiver(mMediaReceiver, inf);
        mReceiverRegistered = true;
    }

    private void unregisterMediaReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; the flag stays set in that case.
            unregisterReceiver(mMediaReceiver);
            mReceiverRegistered = false;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }


	private SeekBar bokehProgressSeekBar, beautyMopiSeek, beautyDayanSeek, beautyBrightSeekBar;
	List<View> mViewList = null;

	/**
	 * Created during construction on the UI thread, so its messages are handled there even when
	 * renderPreview posts from a worker thread.
	 */
	private PreviewHandler mEditHandler = new PreviewHandler();

	/**
	 * Builds the screen. It inflates the layout, places the GL surface and bokeh overlay at the
	 * preview position, and gives the crop, preview, frame and overlay views the same geometry. It
	 * then wires all listeners and starts the loading thread.
	 */
	private void setupViews() {
		/* Set the main view as content */
		setContentView(R.layout.edit_main);

		/* Bind all the views used below. */
		bindViews();

		// Setup cropView and guideContainer
		FrameLayout panel = findViewById(R.id.surfaceview);
		// Gives the crop view the activity, which exposes updateApplyButton.
		cropView.setActivity(this);

		// Returning false lets the container handle each touch normally.
		guideContainer.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageWidth,
				imageHeight);
		params.topMargin = topOffset;
		// imageWidth equals screenWidth, so this left margin works out to 0. The same formula is
		// repeated for every overlay.
		params.leftMargin = (screenWidth - imageWidth) / 2;
		panel.addView(glSurface, params);
		LayoutInflater inflater = LayoutInflater.from(ImgEditActivity.this);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageWidth, imageHeight);
		params1.topMargin = topOffset;
		params1.leftMargin = (screenWidth - imageWidth) / 2;
		// Inflated without a parent, so the FrameLayout params passed to addView set its size and
		// position, matching the GL surface.
		bokehCoverView = (BokehSceneCoverView) inflater.inflate(R.layout.bokeh_scene_cover, null);
		panel.addView(bokehCoverView, params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		params2.topMargin = topOffset;
		params2.leftMargin = (screenWidth - imageWidth) / 2;

		// Until the crop effect is entered, the crop rectangle and its limits cover the whole
		// preview area. Event 3 replaces them with applyRect.
		Rect cropRect = new Rect(0, 0, imageWidth, imageHeight);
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

		if (imageUri == null) {
			// The open button is hidden in both branches. With no image Uri it still gets a
			// listener that opens the picker or closes the image.
			openButton.setText("Open");
			openButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pickOrCloseImage();
					}

			});
			openButton.setVisibility(View.INVISIBLE);
		} else {
			openButton.setVisibility(View.INVISIBLE);
		}

        /* add tab items to adjust image */
		List<MenuItem> lstTem = new ArrayList<MenuItem>();
		// Seven entries; their positions 0 to 6 are the cases selectAdjustMode switches on.
		lstTem.add(new MenuItem(R.drawable.adjust_bright, R.drawable.adjust_bright_focus, R.string.editor_adjust_bright));
		lstTem.add(new MenuItem(R.drawable.adjust_contrast, R.drawable.adjust_contrast_focus, R.string.editor_adjust_contrast));
		lstTem.add(new MenuItem(R.drawable.adjust_hue,R.drawable.adjust_hue_focus,R.string.editor_adjust_hue));
		lstTem.add(new MenuItem(R.drawable.adjust_saturation,R.drawable.adjust_saturation_focus, R.string.editor_adjust_saturation));
		lstTem.add(new MenuItem(R.drawable.adjust_highlight,R.drawable.adjust_highlight_focus,R.string.editor_adjust_highlight));
		lstTem.add(new MenuItem(R.drawable.adjust_lowlight, R.drawable.adjust_lowlight_focus, R.string.editor_adjust_lowlight));
		lstTem.add(new MenuItem(R.drawable.adjust_sharpen, R.drawable.adjust_sharpen_focus, R.string.editor_adjust_sharpen));
		adjustAdapter = new AdjustAdapter(this, lstTem);
		adjustBottomMenu.setAdapter(adjustAdapter);
		/* add listener to adjustBottomMenu */
		adjustBottomMenu.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {

				// selectAdjustMode ignores clicks unless an adjust mode is active.
				selectAdjustMode(view,position);
			}
		});

		FrameLayout.LayoutParams params_listEffect = new FrameLayout.LayoutParams(
				screenWidth, 190);
		params_listEffect.topMargin = actionSettingTop + 10;
		params_listEffect.leftMargin = 10;

		// Filter ids and name ids are built before the adapter. filterItems starts empty, and
		// FilterTask fills it each time filter mode is entered.
		initFilterLists();
		filterItems = new ArrayList<FilterItem>();
		filterAdapter = new FilterAdapter(ImgEditActivity.this, filterItems);
		filterScrollView.setAdapter(filterAdapter);

		filterScrollView.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Position 0 clears filterSelected and every other filter sets it; the filter is applied
				// in both cases.
				if (position != 0) {
					// filterSelected is only recorded here; applyFilter receives the raw position
					// as the filter index.
					filterSelected = true;
				} else {
					filterSelected = false;
				}
				applyFilter(position);
			}
		});

		/* Set listeners for all the actions */
		View cropButton = findViewById(R.id.ic_filtershow_crop);
		View rotateButton = findViewById(R.id.ic_filtershow_rotate);
		// One listener serves five seek bars. The two bokeh bars are handled in onProgressChanged
		// and the three beauty bars in the tracking callbacks.
		SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// beauty function
				if (mode == 12291) {
					// 12291 is 0x3003, the mode the beauty button sets. Apply is enabled when any
					// of the three beauty strengths is above zero.
					if ((beautyDayanSeek.getProgress() == 0) &&
							(beautyMopiSeek.getProgress() == 0) &&
							(beautyBrightSeekBar.getProgress() == 0)) {
						applyButton.setImageResource(R.drawable.ic_apply_unfocus);
						applyButton.setEnabled(false);
					} else {
						applyButton.setImageResource(R.drawable.apply);
						applyButton.setEnabled(true);
					}
					// The progress dialog opened here is dismissed by PreviewHandler message 4
					// once the new preview is rendered.
					showProgress();
					if (exitRequested) {
						mEditHandler.sendEmptyMessage(1);
					} else if (changed) {
						mEditHandler.sendEmptyMessage(2);
					} else if (dirty) {
						mEditHandler.sendEmptyMessage(3);
					}
				}
				// Runs after every drag on any of the five bars. It clears the flags and
				// re-enables the three beauty bars that onStartTrackingTouch locked.
				changed = false;
				exitRequested = false;
				dirty = false;
				beautyDayanSeek.setEnabled(true);
				beautyMopiSeek.setEnabled(true);
				beautyBrightSeekBar.setEnabled(true);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The bokeh overlay is shown for a drag on any of the five bars.
				if (bokehCoverView != null) {
					bokehCoverView.show();
					bokehCoverView.invalidate();
				}
				int id = seekBar.getId();
				// Dragging one beauty bar disables the other two, so only one strength changes per
				// drag. The flag set here tells onStopTrackingTouch which bar moved.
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
				// Focus radius example: progress 40 with bokehScale 1.95 gives innerRadius 40 and
				// endValue (int) 78.0 = 78. Progress below 5 is raised to 5.
				int id = seekBar.getId();
				if (id == R.id.focus_radius_seek_bar) {
					Log.d("Gallery2/ImgEditActivity", "<onProgressChanged> focus progress=" + progress);
					if (progress < 5) {
						focusRadius = 5;
					} else {
						focusRadius = progress;
					}
					bokehParams.innerRadius = focusRadius;
					bokehParams.endValue = (int) (focusRadius * bokehScale);
					if (handler != null) {
						// deferred refresh after a radius change
						handler.removeMessages(MSG_APPLY_BOKEH_EFFECT);
						// Removing before posting delays the engine update until the bar pauses:
						// only the last change within 300 ms reaches updateBokehEffect.
						handler.sendEmptyMessageDelayed(MSG_APPLY_BOKEH_EFFECT, 300);
					}
                    if (bokehCoverView != null) {
                        // The overlay radii in pixels scale the 0 to 100 values by half the
                        // displayed width. For a 1000 px wide image, innerRadius 40 and a bar max
                        // of 100, the inner circle gets 1000 × 40 / 200 = 200 px.
                        int width = applyRect.right - applyRect.left;
                        bokehCoverView.setInnerRadius((int) ((width * bokehParams.innerRadius) / (bokehSeekBar.getMax() * 2)));
                        bokehCoverView.setOuterRadius((int) ((width * bokehParams.endValue) / (bokehProgressSeekBar.getMax() * 2)));
                        bokehCoverView.invalidate();
                    }
                } else if (id == R.id.bokeh_radius_seek_bar) {
                    Log.d("Gallery2/ImgEditActivity", "<onProgressChanged> bokeh progress=" + progress);
                    bokehProgress = progress;
                    // Progress 30 of 100 gives 1.5 × 30 / 100 + 1.5 = 1.95; progress 0 gives 1.5
                    // and the maximum gives 3.0. The end value is recomputed from the current
                    // focus radius.
                    bokehScale = (1.5f * bokehProgress) / bokehProgressSeekBar.getMax() + 1.5f;
                    bokehParams.endValue = (int) (focusRadius * bokehScale);
                    handler.removeMessages(MSG_APPLY_BOKEH_EFFECT);
                    handler.sendEmptyMessageDelayed(MSG_APPLY_BOKEH_EFFECT, 300);
                    if (bokehCoverView != null) {
                        int width2 = applyRect.right - applyRect.left;
                        bokehCoverView.setInnerRadius((int) ((width2 * bokehParams.innerRadius) / (bokehSeekBar.getMax() * 2)));
                        bokehCoverView.setOuterRadius((int) ((width2 * bokehParams.endValue) / (bokehProgressSeekBar.getMax() * 2)));
                        bokehCoverView.invalidate();
                    }
                }
			}

		};

		bokehSeekBar.setOnSeekBarChangeListener(seekBarListener);
		bokehProgressSeekBar.setOnSeekBarChangeListener(seekBarListener);

		beautyMopiSeek.setOnSeekBarChangeListener(seekBarListener);
		beautyDayanSeek.setOnSeekBarChangeListener(seekBarListener);
		beautyBrightSeekBar.setOnSeekBarChangeListener(seekBarListener);
		View backToPreviousActivityButton = findViewById(R.id.back_btn);
		View adjustButton = findViewById(R.id.ic_filtershow_adjust);
		View editButton = findViewById(R.id.ic_filtershow_edit);
		View filterButton = findViewById(R.id.ic_filtershow_lvjin);
		View watermarkButton = findViewById(R.id.ic_filtershow_watermark);
		View bokenScene = findViewById(R.id.ic_filtershow_bokeh_scene);
		View beauty = findViewById(R.id.ic_filtershow_beauty);
		View frameButton = findViewById(R.id.ic_filtershow_frame);
		View textOverlayButton = findViewById(R.id.ic_filtershow_textoverlay);

		// Every tool button routes to onClick, which tells them apart by view id.
		cropButton.setOnClickListener(this);
		rotateButton.setOnClickListener(this);
		redoButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		beforeAfterView.setOnClickListener(this);
		spotlightButton.setOnClickListener(this);
		// handleFilterTouch returns true for every event, so this listener consumes all touches on
		// the before/after button.
		beforeAfterView.setOnTouchListener(new View.OnTouchListener() {
		
				@Override
				public boolean onTouch(View touchedView, MotionEvent touchEvent) {
					return handleFilterTouch(touchedView, touchEvent);
				}
		});
		backToPreviousActivityButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		adjustButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		watermarkButton.setOnClickListener(this);
		bokenScene.setOnClickListener(this);
		beauty.setOnClickListener(this);
		frameButton.setOnClickListener(this);
		textOverlayButton.setOnClickListener(this);

		RelativeLayout.LayoutParams params_frame = new RelativeLayout.LayoutParams(
				imageWidth, imageHeight);
		params_frame.topMargin = topOffset;
		params_frame.leftMargin = (screenWidth - imageWidth) / 2;
		// The frame and overlay editors share the preview geometry and stay invisible until their
		// modes show them.
		frameView.setLayoutParams(params_frame);
		frameView.setVisibility(View.INVISIBLE);

		RelativeLayout.LayoutParams params_overlay = new RelativeLayout.LayoutParams(
				imageWidth, imageHeight);
		params_overlay.topMargin = topOffset;
		params_overlay.leftMargin = (screenWidth - imageWidth) / 2;
		overlayEditView.setLayoutParams(params_overlay);
		overlayEditView.setVisibility(View.INVISIBLE);
		// Loads the menus off the UI thread; clickEnabled stays false until loading ends.
		startLoadingThread();
		textInput.attach(this);
	}

	/**
	 * Runs on the loading thread. The adapter built here is attached to watermarkMenu later, in
	 * bindOverlayListeners.
	 */
	private void loadWatermarks()
	{
		// Preview drawables for the watermarks. Index i here pairs with item i of lstWatermark
		// below, and a watermark click adds mValueArray[position]. Both lists hold 25 entries.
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
		watermarkMenu.reset();
		List<MenuItem> lstWatermark = new ArrayList<MenuItem>();
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo10, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo11, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo12, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo13, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo14, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo15, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo16, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo17, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo18, R.drawable.is_select,0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo19, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo20, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo21, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo22, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo23, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo24, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo25, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo26, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo27, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo28, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo29, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo30, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo31, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo4, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo5, R.drawable.is_select, 0));
		lstWatermark.add(new MenuItem(R.drawable.watermark_setting_logo6, R.drawable.is_select, 0));
		watermarkAdapter = new WatermarkAdapter(this, lstWatermark);
	}
	
	/**
	 * Runs when MSG_APPLY_BOKEH_EFFECT arrives, 300 ms after the last radius change.
	 */
	private void updateBokehEffect()
	{
		// The delayed bokeh message can arrive after doDestroy released the engine.
		if (engine == null)
			return;
		// Clamping before copying keeps the centre inside the preview and endValue at or above
		// innerRadius. For example, focus 80 at scale 1.95 yields 156, which is sent as 100.
		bokehParams.clamp();
		bokehParams.copyTo(effectParams);
		int rc = engine.setEffectParam(effectParams, 0, null);
		if (rc != 0) {
			Log.d("Gallery2/ImgEditActivity", "<updateBokehEffect> fail to update bokeh effect");
		}
	}
	/**
	 * Cleared on entry to FILTER_MODE and TEXT_MODE.
	 */
	private boolean effectChanged = false;
	/**
	 * Cleared on each entry to MAIN_MODE.
	 */
	private boolean advanceAllowed = false;
	/**
	 * Only FILTER_MODE sets this to true. MAIN_MODE and TEXT_MODE clear it.
	 */
	private boolean filterMode = false;
	/**
	 * Copy of the engine's apply image for the frame editor. It is recycled when leaving frame
	 * mode and after an append.
	 */
	private Bitmap frameBitmap = null;
	private BottomScrollView bottomPanel = null;
	/**
	 * Copy of the engine's apply image shared by the watermark and text editors. It is released
	 * when leaving either mode and after an append.
	 */
	private Bitmap overlayBitmap = null;
	private View graffitiContainer = null;

	// Shows and hides the editing views for the current mode.
	private void applyStateLayout(){
		// No mode is active, so every control is hidden, including the spotlight, undo and redo buttons and the
		// bottom menu. glSurface is left as it is. INVISIBLE rather than GONE keeps each view's layout
		// space, so the layout does not reflow between modes.
		if(mode==MODE_MIN){
			// With no mode active, every panel and button is hidden and the cached beauty and
			// preview bitmaps are dropped.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			// Recycling also sets each field to null, so later null checks in applyEffect and
			// onEngEvent skip these bitmaps.
			if(beautyMaskBitmap!=null){
				beautyMaskBitmap.recycle();
				beautyMaskBitmap = null;
			}
			if(beautyBitmap!=null){
				beautyBitmap.recycle();
				beautyBitmap = null;
			}
			if(mEditHandler!=null){
				mEditHandler.recyclePreview();
			}
			if(beautySourceBitmap!=null){
				beautySourceBitmap.recycle();
				beautySourceBitmap = null;
			}
		}else if(mode==MAIN_MODE){
			// Main screen: only the bottom menu, undo, redo and spotlight buttons and GL surface stay up. The sub-mode
			// flags advanceAllowed and filterMode are cleared here.
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			advanceAllowed = false;
			filterMode = false;
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			// Undo, redo and spotlight become visible only in this branch; every other branch
			// hides them.
			redoButton.setVisibility(View.VISIBLE);
			undoButton.setVisibility(View.VISIBLE);
			spotlightButton.setVisibility(View.VISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			// The save button is enabled only when the engine reports at least one undo step.
			// undoButton follows the same rule.
			if(engine.getUndoSteps()<=0L){
				undoButton.setEnabled(false);
				applyButton.setImageResource(R.drawable.ic_cant_save);
				applyButton.setEnabled(false);
			}else{
				undoButton.setEnabled(true);
				applyButton.setImageResource(R.drawable.save);
				applyButton.setEnabled(true);
			}
			// redoButton is enabled only when at least one redo step exists.
			if(engine.getRedoSteps()<=0L){
				redoButton.setEnabled(false);
			}else{
				redoButton.setEnabled(true);
			}
			bottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			// This releases the same four bitmaps as MODE_MIN. These two are the only modes that
			// free them.
			if(beautyMaskBitmap!=null){
				beautyMaskBitmap.recycle();
				beautyMaskBitmap = null;
			}
			if(beautyBitmap!=null){
				beautyBitmap.recycle();
				beautyBitmap = null;
			}
			if(mEditHandler!=null){
				mEditHandler.recyclePreview();
			}
			if(beautySourceBitmap!=null){
				beautySourceBitmap.recycle();
				beautySourceBitmap = null;
			}
			// This cancels any delayed MSG_SURFACEVIEW_INVISIBLE message queued by modes 12291, WATERMARK_MODE, FRAME_MODE or TEXT_MODE,
			// so it cannot fire after returning to the main screen.
			handler.removeMessages(MSG_SURFACEVIEW_INVISIBLE);
			// MAIN_MODE is the only branch that makes the GL surface visible.
			glSurface.setVisibility(View.VISIBLE);
			// This runs on every entry to MAIN_MODE until initialized becomes true.
			if(!initialized){
				// bindOverlayListeners sets initialized at its start and then waits for the
				// loading thread. The first MAIN_MODE layout therefore blocks until the menus
				// exist, and later entries skip the call.
				bindOverlayListeners();
			}
		}else if(mode==8193){
			// 8193 is 0x2001. This layout hides every panel and the top buttons but leaves apply
			// enabled with the apply icon.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			applyButton.setImageResource(R.drawable.apply);
			applyButton.setEnabled(true);
		}else if(mode==12288){
			// Only the edit panel is shown. Apply starts disabled.
			spotlightButton.setVisibility(View.INVISIBLE);
			// 12288 is 0x3000, the edit sub-menu set by the edit button; crop and rotate are
			// entered from here.
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
		}else if(mode==12289){
			// 12289 is 0x3001, the crop mode. The crop view and crop menu are shown, and apply
			// starts disabled until a ratio item or updateApplyButton finds a rectangle of a
			// different size.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.VISIBLE);
			cropView.invalidate();
			cropMenu.setVisibility(View.VISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
		}else if(mode==ROTATE_MODE){
			// Rotate layout: only the rotate menu is shown. Apply starts disabled, and applyRotate
			// or a rotate drag enables it.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.VISIBLE);
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
			// ROTATE_MODE passes 2 to showGuide. The adjust modes ADJUST_MODE_MIN and BRIGHTNESS_MODE pass 1.
			showGuide(2);
		}else if(mode==ADJUST_MODE_MIN){
			// Adjust layout shared by modes ADJUST_MODE_MIN to VIGNETTE_MODE: adjust menu, seek bar, value text and
			// before/after toggle.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			// Unlike modes BRIGHTNESS_MODE to VIGNETTE_MODE, this mode decides apply from the brightness value
			// alone. Zero brightness leaves apply disabled.
			if(adjustParams.brightness!=0L){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
			showGuide(1);
		}else if(mode==BRIGHTNESS_MODE){
			// Same layout as ADJUST_MODE_MIN, but apply depends on hasEdits(). Among modes BRIGHTNESS_MODE to
			// VIGNETTE_MODE, only this one also calls showGuide.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
			showGuide(1);
		}else if(mode==12291){
			// Preview layout: the preview image and beauty panel are shown, and apply starts
			// enabled.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.VISIBLE);
			beautyPanel.setVisibility(View.VISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			// The MSG_SURFACEVIEW_INVISIBLE message is delivered 1200 ms later with both args set to 0. MAIN_MODE is the
			// only place that removes it.
			Message tipMsg = handler.obtainMessage(MSG_SURFACEVIEW_INVISIBLE, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			applyButton.setImageResource(R.drawable.apply);
			applyButton.setEnabled(true);
		}else if(mode==CONTRAST_MODE){
			// Same layout and apply rule as BRIGHTNESS_MODE, without showGuide.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
		}else if(mode==HUE_MODE){
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
		}else if(mode==SATURATION_MODE){
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
		}else if(mode==WARMTH_MODE){
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
		}else if(mode==TINT_MODE){
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
		}else if(mode==VIGNETTE_MODE){
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton.setImageResource(R.drawable.apply);
				applyButton.setEnabled(true);
			}else{
				applyButton.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton.setEnabled(false);
			}
		}else if(mode==20480){
			// 20480 is 0x5000, the bokeh mode. The bokeh controls and overlay are shown, and apply
			// is enabled from the start.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.VISIBLE);
			bokehCoverView.setVisibility(View.VISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			applyButton.setImageResource(R.drawable.apply);
			applyButton.setEnabled(true);
		}else if(mode==FILTER_MODE){
			// Filter layout: only the filter list and the before/after toggle are shown. Apply
			// starts disabled; applyFilter or engine event 8 enables it.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			effectChanged = false;
			filterMode = true;
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.VISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
			// This background task starts only after the filter views are visible. It is started
			// again on every entry into FILTER_MODE.
			startBackgroundTask(0);
		}else if(mode==WATERMARK_MODE){
			// This overlay mode shows the watermark menu with the overlay view. TEXT_MODE uses the
			// overlay panel instead.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.VISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			Message tipMsg = handler.obtainMessage(MSG_SURFACEVIEW_INVISIBLE, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
			// WATERMARK_MODE and TEXT_MODE pass the same overlayBitmap and image size to setup. They
			// differ only in the listener attached afterwards.
			overlayEditView.setup(textInput, imageWidth, imageHeight, overlayBitmap);
			// The listener is attached after setup, so callbacks in this mode go to
			// watermarkListener.
			overlayEditView.setOnXOverlayWgtChangedListener(watermarkListener);
		}else if(mode==FRAME_MODE){
			// Frame layout: the frame view takes over from the GL surface, which hides 1200 ms
			// later.
			spotlightButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayMenuLayout.setVisibility(View.INVISIBLE);
			Message tipMsg = handler.obtainMessage(MSG_SURFACEVIEW_INVISIBLE, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			frameView.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.VISIBLE);
			bottomPanel.reset();
			// frameBitmap was copied from the engine in onClick, and frameView draws on top of it
			// at preview size.
			frameView.setup(getAssets(), textInput, imageWidth, imageHeight, frameBitmap);
			frameView.invalidate();
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
		}else if(mode==TEXT_MODE){
			// Text layout. effectChanged and filterMode are cleared at entry, as in FILTER_MODE
			// and MAIN_MODE.
			spotlightButton.setVisibility(View.INVISIBLE);
			effectChanged = false;
			filterMode = false;
			previewImageView.setVisibility(View.INVISIBLE);
			beautyPanel.setVisibility(View.INVISIBLE);
			undoButton.setVisibility(View.INVISIBLE);
			redoButton.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			editPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			watermarkMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			Message tipMsg = handler.obtainMessage(MSG_SURFACEVIEW_INVISIBLE, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			overlayMenuLayout.setVisibility(View.VISIBLE);
			overlayMenuBar.refresh();
			overlayEditView.setVisibility(View.VISIBLE);
			applyButton.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton.setEnabled(false);
			// This sets up the same overlay view as WATERMARK_MODE, but with textListener, so
			// text widget changes are routed separately.
			overlayEditView.setup(textInput, imageWidth, imageHeight, overlayBitmap);
			overlayEditView.setOnXOverlayWgtChangedListener(textListener);
			// This adds a new text widget on every entry into TEXT_MODE. editFocusedText is
			// called right after it.
			overlayEditView.addTextWidget();
			overlayEditView.editFocusedText();
			// The first style tab is checked, and the font and color lists are reset for the newly
			// added widget.
			overlayMenuBar.setChecked(0);
			fontSelectList.reset();
			colorSelectList.reset();
		}else if(mode==45056){
			// This mode hides views with hideAllViews instead of the explicit list. It leaves
			// applyButton and the cached bitmaps untouched. A mode value with no branch here
			// changes nothing.
			hideAllViews();
			graffitiView.setVisibility(View.VISIBLE);
			graffitiContainer.setVisibility(View.VISIBLE);
		}
	}
    /**
     * Request code that onActivityResult treats as the storage access result: on success the image
     * is saved, on failure a toast is shown and the activity finishes.
     */
    private static final int REQUEST_OPENFILE_DOCLEMENT_TREE = 4010;
	/**
	 * Request code of the picker that pickOrCloseImage starts with the literal 1.
	 */
	private final static int RESULT_LOAD = 1;

    // Editor modes; the adjust modes lie in [ADJUST_MODE_MIN, ADJUST_MODE_MAX)
    private final static int MAIN_MODE = 0;
    private final static int ROTATE_MODE = 0x3002;
    private final static int ADJUST_MODE_MIN = 0x4000;
    private final static int BRIGHTNESS_MODE = 0x4001;
    private final static int CONTRAST_MODE = 0x4002;
    private final static int HUE_MODE = 0x4003;
    private final static int SATURATION_MODE = 0x4004;
    private final static int WARMTH_MODE = 0x4005;
    private final static int TINT_MODE = 0x4006;
    private final static int VIGNETTE_MODE = 0x4007;
    private final static int ADJUST_MODE_MAX = 0x40FF;
    private final static int FILTER_MODE = 0x6000;
    private final static int WATERMARK_MODE = 0x7000;
    private final static int FRAME_MODE = 0x9000;
    private final static int TEXT_MODE = 0xA000;
    /**
     * Initial mode, and the mode after closing an image or failing to open one. Its branch in
     * applyStateLayout hides every tool.
     */
    private final static int MODE_MIN = 0xFFFF;
    public boolean isEdited = false;
	public boolean needLoadBinder = false;

	
	private RelativeLayout overlayMenuLayout = null;
	private Pages mPagesView = null;
	


    /**
     * Hides panels in one call. Unlike the per-mode lists, it does not touch previewImageView,
     * editPanel or adjustBottomMenu, and it also hides the graffiti views and mPagesView.
     */
    private void hideAllViews() {
        spotlightButton.setVisibility(View.INVISIBLE);
        beautyPanel.setVisibility(View.INVISIBLE);
        undoButton.setVisibility(View.INVISIBLE);
        redoButton.setVisibility(View.INVISIBLE);
        bottomMenu.setVisibility(View.INVISIBLE);
        watermarkMenu.setVisibility(View.INVISIBLE);
        filterScrollView.setVisibility(View.INVISIBLE);
        cropView.setVisibility(View.INVISIBLE);
        bottomMenu.setVisibility(View.INVISIBLE);

        cropMenu.setVisibility(View.INVISIBLE);
        rotateMenu.setVisibility(View.INVISIBLE);
        bokehContainer.setVisibility(View.INVISIBLE);
        bokehCoverView.setVisibility(View.INVISIBLE);
        beforeAfterView.setVisibility(View.INVISIBLE);

        adjustSeekBar.setVisibility(View.INVISIBLE);
        adjustValueText.setVisibility(View.INVISIBLE);
		bottomPanel.setVisibility(View.INVISIBLE);
		overlayEditView.setVisibility(View.INVISIBLE);
		graffitiView.setVisibility(View.INVISIBLE);
		graffitiContainer.setVisibility(View.INVISIBLE);
		
		frameView.setVisibility(View.INVISIBLE);
		overlayMenuLayout.setVisibility(View.INVISIBLE);
		mPagesView.setVisibility(View.INVISIBLE);
    }

    private void showProgress() {
        // The dialog is created once and reused. lastActionTime records when it was shown so that
        // throttleUpdate can keep it up for at least 600 ms.
        if (mProgressDialog == null) {
            mProgressDialog = DialogUtils.createProgressDialog(ImgEditActivity.this);
        }
        mProgressDialog.show();
        lastActionTime = System.currentTimeMillis();
    }

    private void hideProgress() {
        if (handler != null) {
            // Any queued delayed hide is dropped because the dialog is being dismissed now.
            handler.removeMessages(MSG_HIDE_PROGRESS_DIALOG);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Reset only when a dialog exists, so throttleUpdate treats the next event as not
            // recent.
            lastActionTime = 0;
        }
    }

    private void openImage() {
		Log.d(TAG, "<openImage>: imageUri = " + imageUri);
        // Without a Uri there is nothing to open; the open button handles that case.
        if(imageUri == null){
		    return;		
        }
    // openImage is called from onResume, from the permission result and from engine event 1, so
    // this guard turns repeated calls into no-ops.
    if (engine.isOpened()) {
        Log.d(TAG, "<openImage>: ImgEng has opened a image");
        return;
    }
	
	try {
		// res starts at 1, so a missing cursor, row or path counts as a failure and ends the
		// editor.
		int res = 1;
		final ContentResolver cr = getContentResolver();
		// The DATA column gives the file path, which the engine opens by name.
		final Cursor cursor = cr.query(imageUri,
                            new String[] {MediaStore.Images.Media.DATA},
                            null, null, null);
		try {
            if (cursor != null && cursor.moveToFirst()) {
                final String filePath = cursor.getString(0);
                Log.d(TAG, "<openImage> file path="+filePath);
                if (!TextUtils.isEmpty(filePath)) {
                	this.filePath = filePath;
                    res = engine.openImage(filePath,loadMode);
                }
            }
			// Posted with no delay, so the dialog is hidden after this method returns, on the next
			// handler turn.
			handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS_DIALOG, 0);
            if(res!=0){
                Toast.makeText(getApplicationContext(),getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
                finish();
            }
            // Refreshes the layout with the current mode; the switch to MAIN_MODE happens later,
            // in event 2.
            applyStateLayout();
        } finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	} catch (Exception e) {
		// Query and engine exceptions are only logged, and the activity stays open.
		Log.d(TAG, "<openImage>", e);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_OPENFILE_DOCLEMENT_TREE == requestCode) {
            // SafHelper decides whether the result granted access. Without access, saving cannot
            // continue, so the editor closes.
            if (SafHelper.handleActivityResult(this, requestCode, resultCode, data)) {
                Log.d(TAG, "<onActivityResult> start save file");
                saveImage();
            } else {
                Toast.makeText(this, R.string.persisted_permission_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // A picked image is opened the same way as in openImage, except that a failure shows a
        // toast but does not finish the activity.
        if (RESULT_LOAD == requestCode) {
            int res = 1;
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                try {
                    final ContentResolver cr = getContentResolver();
					final Cursor cursor = cr.query(uri,
                            new String[] {MediaStore.Images.Media.DATA},
                            null, null, null);
					try {
						if (cursor != null && cursor.moveToFirst()) {
                            final String filePath = cursor.getString(0);
                            Log.d(TAG, "<onActivityResult> file path="+filePath);
                            if (!TextUtils.isEmpty(filePath)) {
                            	this.filePath = filePath;
                                res = engine.openImage(filePath,loadMode);
                            }
                        }
                        handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS_DIALOG, 0);
                        if(res!=0){
                            Toast.makeText(getApplicationContext(),getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
                        }
                        applyStateLayout();
                    } finally {
						if (cursor != null) {
							cursor.close();
						}
					}
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(),getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    private void selectAdjustMode(View adjustLayout,int whichMode){
    	// Works only inside the adjust range, so clicks on the adjust menu while another tool is
    	// active are ignored.
    	if(mode<ADJUST_MODE_MIN||mode>=ADJUST_MODE_MAX){
            return;
        }
        // Positions 0 to 6 select brightness, contrast, hue, saturation, warmth, tint and
        // vignette. Each case switches mode, refreshes the layout, and then moves the seek bar to
        // the stored value times a dimension scale.
        switch (whichMode){
            case 0:
                mode = BRIGHTNESS_MODE;
                applyStateLayout();
                // The value text shows a plus sign only for positive values: 25 shows "+25", -10
                // shows "-10" and 0 shows "0".
                adjustSeekBar.setProgress(adjustParams.brightness * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekBar.invalidate();
                if (adjustParams.brightness > 0) {
                    adjustValueText.setText("+" + adjustParams.brightness);
                }else {
                    adjustValueText.setText("" + adjustParams.brightness);
                }
                break;

            case 1:
                mode = CONTRAST_MODE;
                applyStateLayout();
                adjustSeekBar.setProgress(adjustParams.contrast* getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekBar.invalidate();
                if (adjustParams.contrast > 0) {
                    adjustValueText.setText("+" + adjustParams.contrast);
                }else {
                    adjustValueText.setText("" + adjustParams.contrast);
                }
                break;

            case 2:
                mode = HUE_MODE;
                applyStateLayout();
                // Hue uses the adjust_mode_two scale, and its clamp range is ±180 rather than
                // ±100.
                adjustSeekBar.setProgress(adjustParams.hue * getResources().getDimension(R.dimen.adjust_mode_two), true);
                adjustSeekBar.invalidate();
                if (adjustParams.hue > 0) {
                    adjustValueText.setText("+" + adjustParams.hue);
                }else {
                    adjustValueText.setText("" + adjustParams.hue);
                }
                break;

            case 3:
                mode = SATURATION_MODE;
                applyStateLayout();
                adjustSeekBar.setProgress(adjustParams.saturation * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekBar.invalidate();
                if (adjustParams.saturation > 0) {
                    adjustValueText.setText("+" + adjustParams.saturation);
                }else {
                    adjustValueText.setText("" + adjustParams.saturation);
                }
                break;

            case 4:
                mode = WARMTH_MODE;
                applyStateLayout();
                adjustSeekBar.setProgress(adjustParams.warmth * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekBar.invalidate();
                if (adjustParams.warmth > 0) {
                    adjustValueText.setText("+" + adjustParams.warmth);
                }else {
                    adjustValueText.setText("" + adjustParams.warmth);
                }
                break;

            case 5:
                mode = TINT_MODE;
                applyStateLayout();
                adjustSeekBar.setProgress(adjustParams.tint * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekBar.invalidate();
                if (adjustParams.tint > 0) {
                    adjustValueText.setText("+" + adjustParams.tint);
                }else {
                    adjustValueText.setText("" + adjustParams.tint);
                }
                break;

            case 6:
                mode = VIGNETTE_MODE;
                applyStateLayout();
                // Vignette uses the adjust_mode_three scale and passes false as the second
                // argument, unlike the other six; its clamp range is 0 to 100.
                adjustSeekBar.setProgress(adjustParams.vignette * getResources().getDimension(R.dimen.adjust_mode_three), false);
                adjustSeekBar.invalidate();
                if (adjustParams.vignette > 0) {
                    adjustValueText.setText("+" + adjustParams.vignette);
                }else {
                    adjustValueText.setText("" + adjustParams.vignette);
                }
                break;

            default:
                break;
        }
    }

    
    private void applyFilter(int filterIndex) {
        // The filter handler message can arrive after teardown or after leaving filter mode, and
        // both cases are ignored.
        if(engine == null)
            return;
        if (mode != FILTER_MODE) {
            return;
        }

        // filterDirty belongs to the previously chosen filter. Picking a different one clears it,
        // so apply waits for a new event 8.
        if (filterDirty && this.filterIndex != filterIndex)
            filterDirty = false;

        this.filterIndex = filterIndex;

        // Both branches leave apply disabled and differ only in the icon. Apply is enabled only
        // when filterDirty is already set.
        if (filterIndex != 0) {
            applyButton.setImageResource(R.drawable.apply);
            applyButton.setEnabled(false);
        } else {
            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
            applyButton.setEnabled(false);
        }
        if (filterDirty) {
            applyButton.setImageResource(R.drawable.apply);
            applyButton.setEnabled(true);
        }

        // Indices 1 to 4 select ids 4097 to 4100 with two numeric values. Indices 5 to 15 select
        // asset maps, with flags equal to the number of paths set; index 15, for example, sets
        // five paths and flags 5. Indices 16 to 21 set other ids with flags 1.
        switch(filterIndex) {
            case 0:{
                // Index 0 sends sessionId 0 with no paths.
                filterParams.sessionId = 0;
                filterParams.flags = 0;
                break;
            }
            case 1: {
                filterParams.sessionId = 4097;
                filterParams.values[0] = 1;
                filterParams.values[1] = 40;
                filterParams.flags = 1;
                break;
            }
            case 2: {
                filterParams.sessionId = 4098;
                filterParams.values[0] = 2;
                filterParams.values[1] = -56;
                filterParams.flags = 1;
                break;
            }
            case 3:{
                filterParams.sessionId = 4099;
                filterParams.values[0] = 3;
                filterParams.values[1] = -140;
                filterParams.flags = 1;
                break;
            }
            case 4:{
                filterParams.sessionId = 4100;
                filterParams.values[0] = 4;
                filterParams.values[1] = -38;
                filterParams.flags = 1;
                break;
            }
            case 5:{
                filterParams.sessionId = 4101;
                filterParams.flags = 1;
                // values and paths are not cleared between selections, so entries past flags can
                // still hold paths from an earlier filter.
                filterParams.paths[0] = "filters/amatorka/map.png";
                break;
            }
            case 6:{
                filterParams.sessionId = 4102;
                filterParams.flags = 1;
                filterParams.paths[0] = "filters/lordkelvin/map.png";
                break;
            }
            case 7:{
                filterParams.sessionId = 4103;
                filterParams.flags = 1;
                filterParams.paths[0] = "filters/nashville/map.png";
                break;
            }
            case 8:{
                filterParams.sessionId = 4104;
                filterParams.flags = 1;
                filterParams.paths[0] = "filters/1977/map.png";
                break;
            }
            case 9:{
                // Index 9 maps to 4106, skipping 4105. This matches filterIds, so indices 0 to 15
                // here and in FilterTask refer to the same filters.
                filterParams.sessionId = 4106;
                filterParams.flags = 1;
                filterParams.paths[0] = "filters/inkwell/map.png";
                break;

            }
            case 10:{
                filterParams.sessionId = 4107;
                filterParams.flags = 2;
                filterParams.paths[0] = "filters/lomofi/map.png";
                filterParams.paths[1] ="filters/lomofi/vignette_map.jpg";
                break;
            }
            case 11:{
                filterParams.sessionId = 4108;
                filterParams.flags = 2;
                filterParams.paths[0] = "filters/valencia/map.png";
                filterParams.paths[1] = "filters/valencia/gradient_map.png";
                break;
            }
            case 12:{
                filterParams.sessionId = 4109;
                filterParams.flags = 1;
                filterParams.paths[0] = "filters/xpro2/map.png";
                break;
            }
            case 13:{
                filterParams.sessionId = 4110;
                filterParams.flags = 2;
                filterParams.paths[0] = "filters/walden/map.png";
                filterParams.paths[1] = "filters/walden/vignette_map.jpg";
                break;
            }
            case 14:{
                filterParams.sessionId = 4111;
                filterParams.flags = 3;
                filterParams.paths[0] = "filters/hudson/blowout_map.jpg";
                filterParams.paths[1] = "filters/hudson/overlay_map.png";
                filterParams.paths[2] = "filters/hudson/map.png";
                break;
            }
            case 15:{
                filterParams.sessionId = 4112;
                filterParams.flags = 5;
                filterParams.paths[0] = "filters/hefe/edge_map.jpg";
                filterParams.paths[1] = "filters/hefe/map.png";
                filterParams.paths[2] = "filters/hefe/gradient_map.png";
                filterParams.paths[3] = "filters/hefe/softlight_map.png";
                filterParams.paths[4] = "filters/hefe/metal.jpg";
                break;
            }
            case 16: {
                filterParams.sessionId = 17;
                filterParams.flags = 1;
                break;
            }
            case 17: {
                filterParams.sessionId = 18;
                filterParams.flags = 1;
                break;
            }
            case 18: {
                filterParams.sessionId = 20;
                filterParams.flags = 1;
                break;
            }
            case 19: {
                filterParams.sessionId = 27;
                filterParams.flags = 1;
                break;
            }
            case 20: {
                filterParams.sessionId = 28;
                filterParams.flags = 1;
                break;
            }
            case 21: {
                filterParams.sessionId = 19;
                filterParams.flags = 1;
                break;
            }
            // An unknown index returns before anything reaches the engine, but filterIndex and
            // the apply button have already been updated.
            default: {
                return;
            }
        }

        filterParams.copyTo(effectParams);
        // Event 8 from the engine, handled in onEngEvent, is what enables apply for a non-original
        // filter.
        int res = engine.setEffectParam(effectParams, filterParams.flags, filterParams.paths);
        if (res != 0) {
            Log.d(TAG, String.format("fail to SetEffectParam(FILTER), res=%d", res));
            return;
        }
    }

    private void applyRotate(int whichMode) {
        // Rotate menu clicks act only in rotate mode.
        if(mode != ROTATE_MODE) {
            return;
        }

        // Position 0 restores the original and disables apply; any other position enables it.
        switch(whichMode) {
            case 0: {
                applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                applyButton.setEnabled(false);
                break;
            }

            default: {
                applyButton.setImageResource(R.drawable.apply);
                applyButton.setEnabled(true);
                break;
            }
        }

        // Each button updates the angle and flips, normalises to [-180, 180) and records
        // savedAngle. From 0, left gives (0 + 270) % 360 = 270, normalised to -90. From -90, right
        // gives (-90 + 450) % 360 = 0.
        switch(whichMode) {
            case 0: {
                rotateParams.reset();
                break;
            }
            case 1: {
                rotateParams.rotateLeft();
                rotateParams.normalizeAngle();
                savedAngle = rotateParams.angle;
                break;
            }
            case 2: {
                rotateParams.rotateRight();
                rotateParams.normalizeAngle();
                savedAngle = rotateParams.angle;
                break;
            }
            case 3: {
                rotateParams.flipHorizontal();
                rotateParams.normalizeAngle();
                savedAngle = rotateParams.angle;
                break;
            }
            case 4: {
                rotateParams.flipVertical();
                rotateParams.normalizeAngle();
                savedAngle = rotateParams.angle;
                break;
            }
            default: {
                return;
            }
        }
        // Normalised again before copyTo, so position 0, which skips the per-case call, also sends
        // a value in range.
        rotateParams.normalizeAngle();
        rotateParams.copyTo(effectParams);
        int res = engine.setEffectParam(effectParams, 0, null);
        if (res != 0) {
            Log.d(TAG, String.format("fail to SetEffectParam(ROTATE), res=%d", res));
            return;
        }
    }
    @Override
    public void onBackPressed() {
        // Back can arrive after teardown; with no engine there is nothing to exit.
        if (engine == null) {
            Log.d(TAG, "<onBackPressed> MainIdle statue, engine already destroyed");
            return;
        }
        // Back is ignored until the loading thread has built the menus.
        if(!clickEnabled){
            Log.i (TAG, "<onBackPressed> the loading thread is running..." );
            return;
        }
        boolean isApplyEnabled = false;
        switch (mode) {
            case MAIN_MODE: {
                // closing is set by a dialog's positive button while a save or apply is in
                // progress. Until an engine event clears it, back shows no new dialog.
                if (engine.getUndoSteps() > 0 && !closing) {
                    PromptDialog dialog = new PromptDialog.Builder(ImgEditActivity.this)
                            .setMessage(getResources().getString(R.string.editor_save_message))
                            .setPositiveButton(getResources().getString(R.string.gallery_save_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Marks the save as in progress, so handleBack returns early
                                    // until it completes.
                                    closing = true;
                                    onSaveClicked();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.gallery_save_negative), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
									closing = false;
                                    handleBack();
                                }
                            })
                            .setCancelable(true)
                            .create();
				    // Reset before showing, so a cancelled dialog leaves back working normally.
				    closing = false;
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_menu_color));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                } else {
                    handleBack();
                }
                break;
            }
            case WATERMARK_MODE:
                // If the text input is open, back only closes it.
                if (overlayEditView.hideTextInput()) {return;}
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            case FRAME_MODE:
                // Back is consumed when frameView.handleBackPressed returns true.
                if (frameView.handleBackPressed()) {return;}
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            case TEXT_MODE:
                if (overlayEditView.hideTextInput()) {return;}
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            case FILTER_MODE:
                // The filter prompt depends on whether a filter is chosen, not on the apply
                // button, which stays disabled until engine event 8.
                isApplyEnabled = filterParams.sessionId != 0;
                break;

            // these modes ask before leaving only while the apply button is enabled
            case 0x3001:
            // 0x3000 and the spotlight mode 0xC000 are not listed and fall to default, so back
            // leaves them without asking.
            case ROTATE_MODE:
            case 0x3003:
            case 0x3004:
            case ADJUST_MODE_MIN:
            case BRIGHTNESS_MODE:
            case CONTRAST_MODE:
            case HUE_MODE:
            case SATURATION_MODE:
            case WARMTH_MODE:
            case TINT_MODE:
            case VIGNETTE_MODE:
            case 0x5000:
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            default:
                break;
        }
        // Any sub-mode with pending changes asks whether to apply; otherwise handleBack leaves the
        // mode directly.
        if (mode != MAIN_MODE) {
            if (isApplyEnabled && !closing) {
                PromptDialog dialog = new PromptDialog.Builder(ImgEditActivity.this)
                        .setMessage(getResources().getString(R.string.editor_apply_message))
                        .setPositiveButton(getResources().getString(R.string.gallery_save_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                closing = true;
                                // applyEffect commits the change. The engine's exit or append
                                // event then returns to MAIN_MODE and clears closing.
                                applyEffect();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.gallery_save_negative), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                closing = false;
                                handleBack();
                            }
                        })
                        .setCancelable(true)
                        .create();
		        closing = false;
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_menu_color));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            } else {
                handleBack();
                return;
            }
        }
    }

    private long currentAdjustValue() {
        // Value at the start of a drag for the current mode. ADJUST_MODE_MIN and the non-adjust
        // modes give 0.
        switch (mode) {
            case ROTATE_MODE:{
                return rotateParams.angle;
            }
            case BRIGHTNESS_MODE:{
                return adjustParams.brightness;
            }
            case SATURATION_MODE:{
                return adjustParams.saturation;
            }
            case CONTRAST_MODE:{
                return adjustParams.contrast;
            }
            case HUE_MODE:{
                return adjustParams.hue;
            }
            case WARMTH_MODE:{
                return adjustParams.warmth;
            }
            case TINT_MODE:{
                return adjustParams.tint;
            }
            case VIGNETTE_MODE:{
                return adjustParams.vignette;
            }
            default:{
                return 0;
            }
        }
    }

    public float angleBetween(float fromX, float fromY, float toX, float toY)
    {
        // Returns the direction from the pivot to the point in degrees, in screen coordinates
        // where y grows downward. For x ≠ 0 the result is in [0, 360): from (0, 0) to (1, -1)
        // gives 2π − π/4, which is 315°.
        double angle;
        float x = toX-fromX;
        float y = toY-fromY;
        if(x != 0)
        {
            float temp = Math.abs(y/x);
            if(x > 0)
            {
                if(y >= 0)
                    angle = Math.atan(temp);   // 第一象限
                else
                    angle = 2*Math.PI - Math.atan(temp); // 第四象限
            }
            else
            {
                if(y >= 0)
                    angle = Math.PI - Math.atan(temp);   // 第二象限
                else
                    angle = Math.PI + Math.atan(temp);   // 第三象限
            }
        }
        else
        {
            // With x = 0 the result is 90 for y > 0 and -90 otherwise, including the pivot point
            // itself. The wrap check in onTouch treats -90 and 270 alike.
            if(y > 0)
                angle = Math.PI/2;
            else
                angle = -Math.PI/2;
        }
        float degree = (float) (angle*180/Math.PI);

        return degree;
    }

    /**
     * Value of the active adjustment when the finger went down; drags are measured from it.
     */
    private long startValue;
    private Bitmap      borderBitmap = null;

    /**
     * Rendered text or watermark overlay passed to engine.appendEffect. It is recycled here only
     * when the append fails.
     */
    private Bitmap       overlayResultBitmap   = null;

    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        // Adjust modes lie strictly between ADJUST_MODE_MIN and ADJUST_MODE_MAX, but the switch below handles only
        // BRIGHTNESS_MODE to VIGNETTE_MODE. Any other value in that range falls to the default branch and returns
        // without sending parameters.
        boolean   isAdjustMode = (mode > ADJUST_MODE_MIN && mode < ADJUST_MODE_MAX);
        // Drags on the GL surface edit the active adjustment or rotation; in bokeh mode they move
        // the focus centre. Every path returns true, so the surface keeps receiving the gesture.
        int          action;
        int          res;
        // Touches can arrive after doDestroy released the engine.
        if (engine == null)
        {
            Log.d("Gallery2/ImgEditActivity", "<onTouch> engine already destroyed");
            return  true;
        }
        if (isAdjustMode || mode == ROTATE_MODE)
        {
            action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                downX      = ev.getX();
                downY      = ev.getY();
                // Captured on down, so each gesture adds to the value left by the previous one.
                startValue  = currentAdjustValue();
                lastAngle  = angleBetween(centerX, centerY, downX, downY);
            }
            else if (action == MotionEvent.ACTION_MOVE)
            {

                mDownX = ev.getX();
                float fDelta = mDownX - downX;
                // Half the screen width maps to a change of 100 (180 for hue). On a 1080 px screen
                // fW is 540, so a 135 px drag to the right adds 135 × 100 / 540 = 25. The long
                // cast truncates, so a 134 px drag adds 24.
                float fW = (screenWidth / 2);
                engine.getEffectId();
                switch (mode)
                {
                    case BRIGHTNESS_MODE:
                        adjustParams.brightness = startValue + (long)(fDelta * 100.0f / fW);
                        // Clamping keeps each value in the range AdjustEffect.clamp sets before
                        // the text, the seek bar and the engine see it.
                        adjustParams.clamp();
                        adjustParams.copyTo(effectParams);
                        if (adjustParams.brightness > 0)
                        {
                            adjustValueText.setText("+"+adjustParams.brightness);
                        }
                        else
                        {
                            adjustValueText.setText(""+adjustParams.brightness);
                        }
                        adjustSeekBar.setProgress(adjustParams.brightness*
                                getResources().getDimension(R.dimen.adjust_mode_one) , true);
                        adjustSeekBar.invalidate();
                        if(hasEdits()){
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case CONTRAST_MODE:
                        adjustParams.contrast = startValue + (long)(fDelta * 100.0f / fW);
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
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case WARMTH_MODE:
                        adjustParams.warmth = startValue + (long)(fDelta * 100.0f / fW);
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
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case HUE_MODE:
                        // Hue moves faster: the same 135 px drag on a 1080 px screen adds 135 ×
                        // 180 / 540 = 45.
                        adjustParams.hue = startValue + (long)(fDelta * 180.0f / fW);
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
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case TINT_MODE:
                        adjustParams.tint = startValue + (long)(fDelta * 100.0f / fW);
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
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case SATURATION_MODE:
                        adjustParams.saturation = startValue + (long)(fDelta * 100.0f / fW);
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
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case VIGNETTE_MODE:
                        adjustParams.vignette = startValue + (long)(fDelta * 100.0f / fW);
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
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }else{
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }
                        break;

                    case ROTATE_MODE:
                    {
                        this.mDownX = ev.getX();
                        this.mDownY = ev.getY();
                        downX = mDownX;
                        downY = mDownY;

                        // The angle is measured around the pivot and compared with the previous
                        // move, so the rotation follows the finger around the centre.
                        float angle = angleBetween(centerX, centerY, mDownX, mDownY);
                        float diff = angle - lastAngle;
                        // keep the step continuous when the angle wraps around
                        if(diff < -270){
                            // A jump of more than 270° is treated as a wrap across 0°/360°. For
                            // lastAngle 315 and angle 5 the raw diff is -310, corrected to +50.
                            diff = 360 + diff;
                        } else if(diff > 270){
                            diff =  diff - 360;
                        }

                        // rotationAngle accumulates the rotation over all moves, not just this gesture.
                        this.rotationAngle += diff;

                        // Only values beyond ±360 are reduced, so the accumulator can still hold
                        // exactly 360 or -360.
                        if(this.rotationAngle > 360 || this.rotationAngle < -360){
                            this.rotationAngle = this.rotationAngle % 360;
                        }
                        lastAngle = angle;

                        rotateParams.action = 1;
                        // The long cast drops the fraction, and normalizeAngle brings the value
                        // into [-180, 180); 200° is sent as -160.
                        rotateParams.angle  = (long)rotationAngle;
                        rotateParams.normalizeAngle();
                        savedAngle = rotateParams.angle ;

                        rotateParams.copyTo(effectParams);
                        rotateParams.angle = savedAngle;

                        // Apply is enabled when the image is rotated or flipped in either
                        // direction.
                        if (rotateParams.angle == 0 && (!rotateParams.flippedH) && (!rotateParams.flippedV))
                        {
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        }else{
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }
                    }
                    break;

                    default:
                        return true;
                }

                // The before/after toggle follows apply: it is usable only when there is something
                // to compare.
                if(!applyButton.isEnabled()){
                    beforeAfterView.setImageResource(R.drawable.ic_diff_unable);
                }else{
                    beforeAfterView.setImageResource(R.drawable.ic_diff);
                }
                beforeAfterView.setEnabled(applyButton.isEnabled());

                // One engine call per move event sends the buffer filled by the case above.
                res = engine.setEffectParam(effectParams, 0, null);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(ENHANCE), res=%d", res));
                    return  true;
                }
            }
            else if (action == MotionEvent.ACTION_UP)
            {
                // Refreshing on release keeps startValue in step with the value that ended the
                // drag.
                startValue = currentAdjustValue();
            }
        }
        else if (mode == 20480)
        {
            action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                // In bokeh mode the touch point becomes the focus centre, and clamp keeps it
                // within [0, imageWidth] × [0, imageHeight]. Unlike radius changes, these updates
                // go to the engine at once, without the 300 ms delay.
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
            if (bokehCoverView != null)
            {
                // The overlay is placed at applyRect's corner, so surface coordinates are shifted
                // by applyRect.left and applyRect.top into overlay coordinates.
                bokehCoverView.setTouchPoint(ev.getX() - applyRect.left, ev.getY() - applyRect.top);
                bokehCoverView.invalidate();
            }
        }
        return  true;
    }

    /**
     * With no image open, launches the system picker with request code 1. Otherwise closes the
     * image and returns to MODE_MIN; if closing fails, the mode is left unchanged.
     */
    private void pickOrCloseImage()
    {
        // The picker uses request code 1, which onActivityResult handles as RESULT_LOAD.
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
        mode = MODE_MIN;
        applyStateLayout();
    }


    private void undo()
    {
        // Undo and redo work only in MAIN_MODE and only when the engine reports a step available. A
        // failure is logged and nothing else changes.
        if (mode != MAIN_MODE)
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
        // The layout is refreshed when onEngEvent receives event 5 (EVENTID_UNDO), which also sets
        // mode to MAIN_MODE.
        int res = engine.undo();
        if (res != 0)
        {
            Log.d("Gallery2/ImgEditActivity", String.format("fail to Undo(), res=%d", res));
            return;
        }
    }


    private void redo()
    {
        // Same guards as undo, checked against redo steps. onEngEvent's event 6 refreshes the
        // layout afterwards.
        if (mode != MAIN_MODE)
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

    private  boolean handleFilterTouch(View v, MotionEvent ev){
        // Holding the before/after button sends the current parameters with the compare flag set,
        // and releasing it sends them with the flag cleared. This acts only in filter mode and in
        // the adjust modes above ADJUST_MODE_MIN.
        boolean isAdjustMode = (mode > ADJUST_MODE_MIN && mode < ADJUST_MODE_MAX);
        if (isAdjustMode || mode == FILTER_MODE)
        {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                int res;
                if (mode == FILTER_MODE) {
                    // In filter mode the flag is EditState.dirty, which travels in slot 5.
                    filterParams.dirty = true;
                    filterParams.copyTo(effectParams);
                    res = engine.setEffectParam(effectParams, filterParams.flags, filterParams.paths);
                    if (res != 0) {
                        Log.d("Gallery2/ImgEditActivity", String.format("fail to SetEffectParam(FILTER), res=%d", res));
                        return true;
                    }
                    beforeAfterView.setImageResource(R.drawable.ic_diff_focus);
                } else{
                    // In adjust modes the flag is AdjustEffect.enabled, which travels in slot 7.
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
                if (mode == FILTER_MODE) {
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

    private void onSaveClicked()
    {
        // Saves only from MAIN_MODE and only when there is at least one undo step; otherwise there is
        // nothing to write.
        if (mode != MAIN_MODE)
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
        // The new file goes next to the original with a timestamp:
        // "/storage/emulated/0/DCIM/IMG1.png" becomes
        // "/storage/emulated/0/DCIM/IMG1_<millis>.jpg". Without a known path or a dot,
        // ImagePathUtils supplies the path.
        if (!TextUtils.isEmpty(filePath))
        {
            int dot = filePath.lastIndexOf(".");
            if (dot != -1)
            {
                String imgDirPath0 = filePath.substring(0, dot);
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
        // savePath holds the target path that saveImage() writes to.
        savePath  = newImg;
        try{
            // On removable storage without access, the card's access is requested first and
            // onActivityResult saves. Any exception, including NoSuchMethodError, shows a toast
            // and closes the screen.
            if(!SafHelper.requestAccess(ImgEditActivity.this, savePath)){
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

        // While a save or apply started from a dialog is pending, back does nothing; onEngEvent
        // clears closing when the engine reports back.
        if(this.closing){
            return;
        }

        if (engine == null)
        {
            Log.d("Gallery2/ImgEditActivity", "<onBtn_Back> engine already destroyed");
            return;
        }
        // From MAIN_MODE or MODE_MIN, back leaves the screen. From a sub-mode, it returns to MAIN_MODE, or
        // to 12291 when in 12292.
        if (mode == MAIN_MODE || mode == MODE_MIN)
        {
            finish();
        }
        else if (mode == 12288)
        {
            mode = MAIN_MODE;
            applyStateLayout();
        }
        else if (mode == 12291)
        {
            // Mode 12291 leaves the GL surface hidden, so it must be shown again before returning
            // to MAIN_MODE.
            glSurface.setVisibility(View.VISIBLE);
            mode = MAIN_MODE;
            applyStateLayout();
        }
        else if (mode == 12292)
        {
            mode = 12291;
            applyStateLayout();
        }
        else if (mode == FRAME_MODE)
        {
            // Back is ignored while the frame view is busy. Otherwise the frame view's resources
            // and the copied bitmap are released.
            if(frameView.isBusy() == true){
                return;
            }
            frameView.release();
            if( frameBitmap != null )
            {
                frameBitmap.recycle();
                frameBitmap = null;
            }
            mode = MAIN_MODE;
            applyStateLayout();
        }
        else if (   mode == TEXT_MODE
                ||  mode == WATERMARK_MODE)
        {
            // The overlay view is released before its input bitmap is recycled. overlayBitmap is
            // set to null even if it had already been recycled.
            overlayEditView.release();
            if ( overlayBitmap != null && overlayBitmap.isRecycled() == false )
            {
                overlayBitmap.recycle();
            }
            overlayBitmap = null;
            mode = MAIN_MODE;
            applyStateLayout();
        } else if( mode == 45056){
            mode = MAIN_MODE;
            applyStateLayout();
        }else if( mode == 49152){
            // 49152 is 0xC000, the mode the spotlight button sets; the spotlight is stopped before
            // returning.
            engine.stopSpotlight();
            mode = MAIN_MODE;
            applyStateLayout();
        }
        else
        {
            // The remaining modes are engine effects such as crop, rotate, adjust, filter and
            // bokeh. exitEffect(false) discards the change, and mode stays as it is until the
            // engine's event 4 sets MAIN_MODE.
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

    /**
     * Frame, beauty, text and watermark results are appended as new engine steps and return early.
     * The other modes send any final parameters and commit with exitEffect(true).
     */
    private void applyEffect()
    {
        int    res;
        // Apply means nothing on the main screen or when no image is open.
        if (mode == MODE_MIN || mode == MAIN_MODE)
        {
            return;
        }
        if (engine == null)
        {
            return;
        }
        if (mode == FRAME_MODE) // frame template
        {
            // Frame UI state 2 blocks applying. The frame is rendered first because
            // frameView.release follows.
            if(2 == frameView.getUIState()){
                return;
            }
            // The template id is read before release. An id of 0 or less returns to MAIN_MODE
            // without appending anything.
            int currTemplateId = frameView.getCurrTemplateId();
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
                mode = MAIN_MODE;
                applyStateLayout();
            }
            else if (currTemplateId <= 0)
            {
                mode = MAIN_MODE;
                applyStateLayout();
            }
            else
            {
                effectParams[0] = currTemplateId;
                // Appends the rendered frame as a new step, and event 9 later recycles
                // borderBitmap. On failure the bitmap is freed here and the mode stays FRAME_MODE.
                res = engine.appendEffect(28673, effectParams, borderBitmap);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append effect, res=%d", res));
                    borderBitmap.recycle();
                    borderBitmap = null;
                    return;
                }
                // The progress dialog stays up until event 9 hides it.
                handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS_DIALOG, 0);
            }
            return;
        } else if(mode == 12291){ // beauty
            // With all three beauty strengths at zero there is nothing to apply.
            if(0 == beautyDayanSeek.getProgress()
                    && 0 == beautyMopiSeek.getProgress()
                    && 0 == beautyBrightSeekBar.getProgress()){
                return;
            }
            // The rendered preview is copied as the bitmap to append, and then the preview and its
            // source are released.
            beautyMaskBitmap = mEditHandler.previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
            beautyBitmap.recycle();
            beautyBitmap = null;
            mEditHandler.recyclePreview();

            if (beautyMaskBitmap == null)
            {
                String msg = String.format("fail to apply border");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = MAIN_MODE;
                applyStateLayout();
            } else{
                // The append takes beautyMopiSeek, beautyDayanSeek and beautyBrightSeekBar
                // progress in that order, which differs from the order doFaceBeauty takes in
                // renderPreview.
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
                handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS_DIALOG, 0);
            }
            String beautyParams = "griding_skin"+"="+beautyMopiSeek.getProgress() + ","
                    +"big_eye"+"="+beautyDayanSeek.getProgress() + ","
                    +"bright_pupil"+"="+beautyBrightSeekBar.getProgress()+" ";
            return;
        } else if (mode == TEXT_MODE) // text overlay
        {
            // UI state 4 blocks applying. The overlay is rendered to a bitmap before release
            // discards the widgets.
            if (4 == overlayEditView.getUIState())
            {
                return;
            }
            overlayResultBitmap = overlayEditView.renderToBitmap();
            overlayEditView.release();
            if ( overlayBitmap != null )
            {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            if  (overlayResultBitmap == null)
            {
                String msg = String.format("fail to apply text editor");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = MAIN_MODE;
                applyStateLayout();
            }
            else
            {
                effectParams[0] = 0;
                // Text and watermark both append with the same effect id and slot 0 set to 0;
                // event 9 then clears overlayBitmap.
                res = engine.appendEffect(32769, effectParams, overlayResultBitmap);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append text, res=%d", res));
                    overlayResultBitmap.recycle();
                    overlayResultBitmap = null;
                    return;
                }
                handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS_DIALOG, 0);
            }
            return;
        }
        else if (mode == WATERMARK_MODE) // text overlay
        {
            // Same steps as the text branch.
            if (4 == overlayEditView.getUIState())
            {
                return;
            }
            overlayResultBitmap = overlayEditView.renderToBitmap();
            overlayEditView.release();
            if ( overlayBitmap != null )
            {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }
            if  (overlayResultBitmap == null)
            {
                String msg = String.format("fail to apply text editor");
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                mode = MAIN_MODE;
                applyStateLayout();
            }
            else
            {
                effectParams[0] = 0;
                res = engine.appendEffect(32769, effectParams, overlayResultBitmap);
                if (res != 0)
                {
                    Log.d("Gallery2/ImgEditActivity", String.format("fail to apply append text, res=%d", res));
                    overlayResultBitmap.recycle();
                    overlayResultBitmap = null;
                    return;
                }
                handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS_DIALOG, 0);
            }
            return;
        }
        else if (mode == 12289) // crop
        {
            // The crop view's rectangle is sent as left, top, right and bottom in slots 0 to 3,
            // and exitEffect(true) below commits it.
            Rect r = cropView.getCropRect();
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
        else if (mode == FILTER_MODE) // filter
        {
            filterScrollView.getFocusedItemPos();
        }
        else if (mode == 20480) // bokeh
        {
            // Resets the bokeh ratio so the next entry starts from 1.95.
            bokehScale = 1.95f;
            String bokehParamsText = "BokenCenter"+"="+bokehCoverView.getBokehCenter() + " "
                    +"FocusSeekBar"+"="+bokehSeekBar.getProgress()+" "
                    + "BokehSeekBar"+"="+bokehProgressSeekBar.getProgress()+" ";
        }
        else if (mode == ROTATE_MODE)
        {
            // nothing to do
        }
        else if (   mode == BRIGHTNESS_MODE
                ||  mode == CONTRAST_MODE
                ||  mode == WARMTH_MODE
                ||  mode == HUE_MODE
                ||  mode == TINT_MODE
                ||  mode == SATURATION_MODE
                ||  mode == VIGNETTE_MODE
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
                stringBuilder.append("adjust_lowlight").append("=").append(adjustParams.tint).append(" ");
            }
            if(adjustParams.saturation != 0){
                stringBuilder.append("adjust_saturation").append("=").append(adjustParams.saturation).append(" ");
            }
            if(adjustParams.vignette != 0){
                stringBuilder.append("adjust_sharpen").append("=").append(adjustParams.vignette).append(" ");
            }

        }
        // Commits the current effect. Refresh message MSG_SHOW_PROGRESS_DIALOG is posted for every mode except WATERMARK_MODE.
        res = engine.exitEffect(true);
        // If the commit fails, mode stays unchanged and the progress dialog is not shown.
        if (res != 0)
        {
            Log.d("Gallery2/ImgEditActivity", String.format("fail to EffectExit(true), res=%d", res));
            return;
        }
        if(mode != WATERMARK_MODE){
            handler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS_DIALOG, 0);
        }
    }
    private boolean applyReady = false;

    // for filter effect
    private int filterIndex = 0;
    /**
     * Recycled by the append event when set.
     */
    private Bitmap extraBitmap = null;

    /**
     * Handles engine callbacks. On success, events 2, 4, 5, 6, 9 and 10 end in MAIN_MODE with a
     * fresh applyRect and layout.
     */
    private void onEngEvent(int event, int code, XImgEngine.CallbackParams params) {
        // Engine callbacks can still be queued after doDestroy.
        if(engine == null) {
            Log.e(TAG, "<onEngEvent_Callbk> engine already destroyed");
            return;
        }

        switch (event) {
            // Event 1: the engine is ready, so the image named by the intent is opened now.
            case 1: // EVENTID_PREPARED
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_PREPARED");
                openImage();
                break;
            case 2: // EVENTID_OPENIMG
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_OPENIMG");
                // Hides the progress dialog, or delays the hide if the dialog was shown less than
                // 600 ms ago.
                throttleUpdate(0L);
                // MAIN_MODE means an image is open and no effect is active. MODE_MIN means nothing
                // usable is loaded, and every tool click checks for MAIN_MODE, so they stay blocked.
                String s;
                if(code == 0) {
                    // On success, applyRect is set from the displayed image before any tool uses
                    // it.
                    engine.getDisplayRect(applyRect);
                    s = String.format("open image successful");
                    mode = MAIN_MODE;
                } else {
                    s = String.format("open image failure") ;
                    mode = MODE_MIN;
                }
                if (mode == MODE_MIN) {
                    Toast.makeText(this, getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                Log.d(TAG, s);
                engine.requestRender();
                if (openButton != null) {
                    openButton.setVisibility(View.INVISIBLE);
                }
                applyStateLayout();
                break;
            case 3: // EVENTID_EFFECTENTER
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECTENTER");
                // The event arrives through the handler after onClick has set mode to 0x3001. For
                // crop, the rectangle and its limits then snap to the displayed image and
                // gridlines are turned on.
                engine.getDisplayRect(applyRect);
               if (mode == 0x3001) {
                    cropView.setCropRect(applyRect);
                    cropView.setCropLimitation(applyRect);
                    cropView.setGridlineValid(true);
                    cropView.invalidate();
                }

                engine.requestRender();
                break;
            case 4: // EVENTID_EFFECTEXIT
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECTEXIT");

                    engine.getDisplayRect(applyRect);

                throttleUpdate(0L);
                // Any effect exit, committed or not, returns to the main screen and clears
                // closing, so back and the dialogs work again.
                mode = MAIN_MODE;
                closing = false;

                engine.requestRender();
                applyStateLayout();

                // The filter thumbnail source is freed here, and the next FilterTask recreates it.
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
                engine.getDisplayRect(applyRect);

                // Append completes the frame, beauty, text and watermark flows. The dialog shown
                // in applyEffect is hidden at once, without throttling, and every bitmap copied
                // for those flows is released.
                hideProgress();
                mode = MAIN_MODE;
                closing = false;
                engine.requestRender();

                applyStateLayout();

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
                engine.getDisplayRect(applyRect);

                throttleUpdate(0L);
                mode = MAIN_MODE;
                engine.requestRender();
                applyStateLayout();
                break;
            case 6: // EVENTID_REDO
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_REDO");
                engine.getDisplayRect(applyRect);

                throttleUpdate(0L);
                mode = MAIN_MODE;
                engine.requestRender();
                applyStateLayout();
                break;
            case 7: // EVENTID_SAVE
                Log.d(TAG, "<onEngEvent_Callbk> EVENTID_SAVE errCode=" + code + ", mSavedImagePath = " + savePath);
                // The engine's callback parameters supply the width and height for the media store
                // entry.
                if ((0 == code) && (params != null)) {
                    if (!TextUtils.isEmpty(savePath)) {
                        File fileToSave = new File(savePath);
                        // The file must already exist at savePath; otherwise the save is reported
                        // as failed and the editor closes.
                        if (fileToSave.exists()) {
                            new SaveImageTask(params.param1, params.param2).execute(fileToSave);
                        } else {
                            Log.d(TAG, "<onEngEvent_Callbk> EVENTID_SAVE" + fileToSave + " doesn't exist!");
                            Toast.makeText(this, getString(R.string.save_picture_fail),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                } else {
                    // On save failure the mode is reset to MAIN_MODE before finishing, so the layout is
                    // not left in a half-saved state.
                    hideProgress();
                    mode = MAIN_MODE;
                    engine.requestRender();
                    applyStateLayout();
                    Toast.makeText(this, getString(R.string.save_picture_fail),
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case 8: // effect parameters modified
                // Enables apply without changing its icon, and only for a non-original filter. It
                // also marks the filter dirty, so applyFilter keeps apply enabled for this index.
                if (filterIndex != 0) {
                    applyButton.setEnabled(true);
                    filterDirty = true;
                }
                break;
            case 10:
                Log.i(TAG, "<onEngEvent_Callbk> EVENTID_EFFECTEXIT");
                // Event 10 resets the engine's effect and returns to the main screen.
                engine.resetEffect();
                engine.getDisplayRect(applyRect);
                mode = MAIN_MODE;
                engine.requestRender();
                applyStateLayout();
                break;
            default:
                break;
        }
        // After any event the before/after toggle follows applyButton: same enabled state, plus a
        // matching icon.
        if(!applyButton.isEnabled()) {
            beforeAfterView.setImageResource(R.drawable.ic_diff_unable);
        } else {
            beforeAfterView.setImageResource(R.drawable.ic_diff);
        }
        beforeAfterView.setEnabled(applyButton.isEnabled());
    }

    /**
     * Tool clicks enter a sub-mode only from MAIN_MODE, and engine-backed tools change mode only
     * after the engine accepts the entry.
     */
    @Override
    public void onClick(View v) {
        // All buttons are inert until the loading thread has finished.
        if (!clickEnabled) {
            return;
        }

        int id = v.getId();

        if (id == R.id.tiliang_btn) {
            if (engine == null) {
                return;
            }
            // The spotlight works only from MAIN_MODE; handleBack stops it and returns to
            // MAIN_MODE.
            effectParams[0] = 0;
            if (mode != MAIN_MODE) {
                return;
            }
            mode = 0xc000;
            engine.startSpotlight("shotlight/particle.png", 1000L);
        } else if (id == R.id.back_btn) {
                handleBack();
        } else if (id == R.id.apply_btn) {
            // In MAIN_MODE the button saves the image. In an effect mode it applies the effect, but
            // while applyLocked it waits for applyReady.
            if (mode == MAIN_MODE) {//处于编辑状态
                    // In MAIN_MODE the apply button acts as save.
                    onSaveClicked();
            } else if (applyLocked) {
                if (applyReady) {
                    applyEffect();
                }
            } else {
                applyEffect();
            }
        } else if (id == R.id.redo_btn) {
            if (mode != MAIN_MODE) {
                return;
            }
            redo();
        } else if (id == R.id.undo_btn) {
            if (mode != MAIN_MODE) {
                return;
            }
            undo();
        } else if (id == R.id.ic_filtershow_lvjin) {
            if (mode != MAIN_MODE) {
                return;
            }
            if (engine == null) {
                return;
            }
            // Entering the filter effect sends sessionId 0, so the engine starts from the
            // original. The thumbnails are then built by the task started in applyStateLayout.
            filterParams.reset();
            filterParams.copyTo(effectParams);
            // filter effect
            int res = engine.enterEffect(0x6001, effectParams);
            // The mode changes only after effectEnter returns 0. A rejected entry leaves the
            // activity in MAIN_MODE.
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(FILTER), res=%d", res));
                return;
            }
            mode = FILTER_MODE;
            applyStateLayout();

        } else if (id == R.id.ic_filtershow_edit) {

            // 0x3000 is the edit sub-menu. Crop (0x3001) and rotate (ROTATE_MODE) can only be entered
            // from it, not from MAIN_MODE.
            if (mode != MAIN_MODE) {

                return;
            }
            mode = 0x3000;
            applyStateLayout();

        } else if (id == R.id.ic_filtershow_crop) {
            // Crop and rotate can only be entered from the edit menu mode 0x3000.
            if (0x3000 != mode) {
                return;
            }
            if (engine == null) {
                return;
            }
            // Gridlines stay off until event 3 places the crop rectangle on the displayed image.
            cropView.setGridlineValid(false);
            // The displayed image rectangle is passed as the initial crop.
            effectParams[0] = applyRect.left;
            effectParams[1] = applyRect.top;
            effectParams[2] = applyRect.right;
            effectParams[3] = applyRect.bottom;
            // crop effect
            int res = engine.enterEffect(0x2002, effectParams);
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
            // The rotation state, including the drag accumulator, is cleared before entering, so
            // the effect starts at 0°.
            effectParams[0] = 0;
            rotateParams.reset();
            // rotate effect
            int res = engine.enterEffect(0x2001, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(rotate), res=%d", res));
                return;
            }
            mode = ROTATE_MODE;
            rotateMenu.reset();
            applyStateLayout();
        }  else if (id == R.id.ic_filtershow_adjust) {
            if (mode != MAIN_MODE) {
                return;
            }
            if (engine == null) {
                return;
            }
            // All seven values start at zero. mode goes to BRIGHTNESS_MODE directly, so
            // applyStateLayout finds no edits and disables apply.
            adjustParams.reset();
            adjustParams.copyTo(effectParams);
            // enhance effect
            int res = engine.enterEffect(0x100a, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(ENHANCE), res=%d", res));
                return;
            }
            mode = BRIGHTNESS_MODE;
            adjustBottomMenu.reset();
            applyStateLayout();
            adjustValueText.setText("0");
            adjustSeekBar.setProgress(0.0f, true);
            adjustSeekBar.invalidate();
        } else if (id == R.id.ic_filtershow_bokeh_scene) {
            if (mode != MAIN_MODE) {
                return;
            }
            if (engine == null) {
                return;
            }
            // reset centres the focus and sets the radius to 30; the seek bars are updated after
            // the effect is entered.
            bokehParams.reset();
            bokehParams.copyTo(effectParams);
            // bokeh scene effect
            int res = engine.enterEffect(0x1006, effectParams);
            if (res != 0) {
                Log.d(TAG, String.format("fail to EffectEnter(BOKEHSCENE), res=%d", res));
                return;
            }
            if (bokehSeekBar != null) {
                // setProgress calls onProgressChanged when the value differs from the bar's
                // current progress. That recomputes endValue from the current scale: 30 × 1.95 =
                // 58.5, stored as 58, which replaces reset's 60.
                bokehSeekBar.setProgress((int) bokehParams.innerRadius);
            }
            if (bokehProgressSeekBar != null) {
                // Inverse of the scale formula: max × (bokehScale − 1.5) / 1.5 gives progress 30
                // for max 100 and scale 1.95.
                bokehProgressSeekBar.setProgress((int) ((bokehProgressSeekBar.getMax() * (bokehScale - 1.5f)) / 1.5f));
            }
            if (bokehCoverView != null) {
                // The overlay is sized and placed over the displayed image and shifted down by
                // topOffset like the surface. The focus centre is then given in overlay
                // coordinates.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bokehCoverView.getLayoutParams();
                layoutParams.width = applyRect.right - applyRect.left;
                layoutParams.height = applyRect.bottom - applyRect.top;
                if (mIsRtl) {
                    layoutParams.rightMargin = applyRect.left;
                } else {
                    layoutParams.leftMargin = applyRect.left;
                }
                layoutParams.topMargin = applyRect.top + topOffset;
                bokehCoverView.setLayoutParams(layoutParams);
                bokehCoverView.setFocusCenter(bokehParams.centerX - applyRect.left, bokehParams.centerY
                        - applyRect.top);
            }
            mode = 0x5000;
            applyStateLayout();
        } else if (id == R.id.ic_filtershow_beauty) {
            if (mode != MAIN_MODE) {
                return;
            }
            if (engine == null) {
                return;
            }

            long[] sizes = new long[4];
            // sizes[0] and sizes[1] are the width and height of the engine's apply image; a zero
            // or negative size stops entry.
            engine.getApplySize(sizes);
            if ((sizes[0] <= 0) || (sizes[1] <= 0)) {
                Log.e(TAG, "<onClick> frame, fail to get apply size");
                return;
            }

            // beautyBitmap receives the engine's current image and is the source renderPreview
            // works from.
            beautyBitmap = Bitmap.createBitmap((int) sizes[0], (int) sizes[1], Bitmap.Config.ARGB_8888);
            if (beautyBitmap == null) {
                Log.e(TAG, "<onClick> frame, fail to create input apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                return;
            }

            // The engine copies its current apply image into the new bitmap. If that fails, the
            // bitmap is recycled and the mode stays MAIN_MODE.
            int res = engine.getApplyBitmap(beautyBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> frame, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                beautyBitmap.recycle();
                beautyBitmap = null;
                return;
            }

            // Default strengths 70, 80 and 70 are set before the first render. These setProgress
            // calls do not render, because the shared listener reacts to beauty bars only in the
            // tracking callbacks.
            beautyDayanSeek.setProgress(70);
            beautyMopiSeek.setProgress(80);
            beautyBrightSeekBar.setProgress(70);
            // The preview is cleared and rendered in the background; PreviewHandler message 4
            // shows the result and hides the dialog.
            showProgress();
            previewImageView.setImageBitmap(null);
            // start the beauty processing
            mEditHandler.sendEmptyMessage(1);

            // 0x3003 is 12291, the beauty layout in applyStateLayout.
            mode = 0x3003;

            applyStateLayout();
        }  else if (id == R.id.ic_filtershow_watermark) {
            if (mode != MAIN_MODE) {
                return;
            }
            if (engine == null) {
                return;
            }
            watermarkMenu.resetScroll();

            long[] sizes = new long[4];
            engine.getApplySize(sizes);
            if ((sizes[0] <= 0) || (sizes[1] <= 0)) {
                Log.e(TAG, "<onClick> text overlay, fail to get apply size");
                return;
            }

            // Watermark and text overlay share overlayBitmap. Both are entered only from MAIN_MODE,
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

            mode = WATERMARK_MODE;
            applyStateLayout();
        } else if (id == R.id.ic_filtershow_frame) {
            if (mode != MAIN_MODE) {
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

            // The frame editor draws over a copy of the engine's current image. If the copy fails,
            // the bitmap is recycled and the mode stays MAIN_MODE.
            int res = engine.getApplyBitmap(frameBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> frame, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                frameBitmap.recycle();
                frameBitmap = null;
                return;
            }

             mode = FRAME_MODE;
            applyStateLayout();

        } else if (id == R.id.ic_filtershow_textoverlay) {
            if (mode != MAIN_MODE) {
                return;
            }
            if (engine == null) {
                return;
            }

            // The font adapter is attached on every entry, before the apply image is fetched.
            fontSelectList.setAdapter(fontAdapter);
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

            // Text and watermark copy the image the same way, and applyStateLayout then passes it
            // to overlayEditView.setup.
            int res = engine.getApplyBitmap(overlayBitmap);
            if (res != 0) {
                Log.e(TAG, "<onClick> text overlay, fail to get apply bmp, w=" + sizes[0] + ", h=" + sizes[1]);
                overlayBitmap.recycle();
                overlayBitmap = null;
                return;
            }

            mode = TEXT_MODE;
            applyStateLayout();

        }
    }
    /**
     * SharedPreferences file and keys that record which guides were dismissed.
     */
    private static final String PREFERENCE_NAME = "guide_preference";
    private static final String GUIDE_SHOW_ADJUST = "guideshow_adjust";
    private static final String GUIDE_SHOW_ROTATE = "guideshow_rotate";
    private static final String GUIDE_SHOW_WATERMARK = "guideshow_watermark";

    private void initCropMenu() {
        // Runs on the loading thread; the adapter is attached in bindOverlayListeners. The six
        // items are positions 0 to 5, handled below and in applyCropRatio.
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

        cropAdapter = new CropMenuAdapter(this, items);
        cropMenu.setOnItemClickListener(new CropBottomMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                switch (position) {
                    case 0:
                        // Position 0 restores the full image. Apply is left as applyCropRatio's
                        // layout refresh set it, which is disabled.
                        cropMode = 0;
                        // The crop view is hidden while its rectangle and params change, then
                        // shown again.
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        cropMode = 1;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        // Apply is enabled only when the ratio produced a rectangle whose size
                        // differs from the displayed image.
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        } else {
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }
                        break;
                    case 2:
                        cropMode = 2;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        } else {
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }
                        break;
                    case 3:
                        cropMode = 3;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        } else {
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }
                        break;
                    case 4:
                        cropMode = 4;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        } else {
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }
                        break;
                    case 5:
                        cropMode = 5;
                        cropView.setVisibility(View.INVISIBLE);
                        applyCropRatio(cropMode);
                        cropView.setVisibility(View.VISIBLE);
                        if (cropView.getCropRect().height() == applyRect.height()
                                && cropView.getCropRect().width() == applyRect.width()) {
                            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                            applyButton.setEnabled(false);
                        } else {
                            applyButton.setImageResource(R.drawable.apply);
                            applyButton.setEnabled(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void applyCropRatio(int cropMode) {
        // Ratios are computed in the displayed image's coordinates, with imageAspect as height
        // over width. Each case keeps the full extent along one axis and centres the other.
        float width = applyRect.right - applyRect.left;
        float height = applyRect.bottom - applyRect.top;
        float imageAspect = height / width;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
        layoutParams.topMargin = topOffset;
        layoutParams.leftMargin = (screenWidth - imageWidth) / 2;
        android.graphics.Rect cropRect = new android.graphics.Rect();
        android.graphics.Rect limitRect = new android.graphics.Rect();
        // Here the crop limits always cover the whole displayed image, so the rectangle can later
        // be dragged anywhere inside it.
        limitRect.left = applyRect.left;
        limitRect.right = applyRect.right;
        limitRect.top = applyRect.top;
        limitRect.bottom = applyRect.bottom;
        switch (cropMode) {
            case 0:
                cropRect.left = applyRect.left;
                cropRect.right = applyRect.right;
                cropRect.top = applyRect.top;
                cropRect.bottom = applyRect.bottom;
                break;
            case 1:
                // For a 1000 × 750 image the aspect is 0.75, so the offset is 125 and the square
                // spans left+125 to left+875 at full height, giving 750 × 750.
                if (imageAspect < 1.0f) {
                    float offset = (width - height) / 2.0f;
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
                // For 1000 × 750 the aspect 0.75 is below 4/3, so the width becomes 750 × 3/4 =
                // 562.5, centred with an offset of 218.75. After truncation the result is roughly
                // 562 × 750.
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
                // Unlike the other cases, the right edge is applyRect.right − offset. For 1000 ×
                // 750 the aspect equals 3/4, so the else branch applies and cropHeight 750 equals
                // the full height.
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
                // For 1000 × 750 the aspect 0.75 is below 1.5, so the width becomes 750 × 2/3 =
                // 500, centred with an offset of 250.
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
                // For 1000 × 750 the aspect 0.75 is below 16/9, so the width becomes 750 × 9/16 ≈
                // 421.9, centred with an offset of about 289.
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
        // applyStateLayout runs before the new rectangle is set. In crop mode it shows the crop
        // view again and disables apply, and the click listener then re-evaluates apply.
        applyStateLayout();
        cropView.setCropRect(cropRect);
        cropView.setCropLimitation(limitRect);
        cropView.setLayoutParams(layoutParams);
    }

    private void initRotateMenu() {
        // Five items matching applyRotate positions 0 to 4: original, left, right, left-right and
        // up-down.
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

        rotateAdapter = new RotateMenuAdapter(this, items);
        // Consume touches so they do not reach the views below the menu
        rotateMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rotateMenu.setOnItemClickListener(new RotateBottomMenu.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                applyRotate(position);
            }
        });
    }

    private void startBackgroundTask(int action) {
        // Each call starts a new FilterTask, and applyStateLayout calls this on every entry to
        // FILTER_MODE.
        new FilterTask().execute(new Integer[0]);
    }

    private void initFilterLists() {
        // Two lists paired by index: filterIds[i] is the id FilterTask renders and
        // filterNameIds[i] is the label shown under it. 0x1001 to 0x1008 are 4097 to 4104 and
        // 0x100a to 0x1010 are 4106 to 4112, matching applyFilter's indices 0 to 15.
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
        // Shows a guide overlay only if its key was never recorded. Types 1 and 2 return false
        // when they show the overlay; every other outcome returns true. The confirm handler reads
        // guideKey at click time, so it uses the most recently set key.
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
                    // The watermark guide hides the arrow image.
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

    private boolean hideGuide(String key) {
        // Removes the overlay, restores the system UI and records the key, so that guide is not
        // shown again.
        if (guideView == null) {
            return false;
        }
        Log.i(TAG, "<guideHide> ==>Enter");
        if (guideView != null) {
            guideContainer.removeView(this.guideView);
            this.guideView = null;
        }
        showSystemUi();
        setGuideShown(key, true);
        Log.i(TAG, "<guideHide> <==Exit");
        guideShowing = false;
        return true;
    }

    private SharedPreferences getGuidePrefs() {
        // Private preferences file shared by all guide keys.
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void setGuideShown(String key, boolean value) {
        SharedPreferences.Editor editor = getGuidePrefs().edit();
        editor.putBoolean(key, value);
        // apply writes asynchronously, so the flag is in memory at once and on disk later.
        editor.apply();
        Log.d(TAG, "<guideSetSharePreference> finished, put " + key);
    }

    private boolean isGuideShown(String key) {
        // A key that was never written reads as false, meaning the guide has not been shown yet.
        return getGuidePrefs().getBoolean(key, false);
    }

    private void inflateGuide() {
        // The overlay fills guideContainer. Its empty click handler consumes taps, so the editor
        // below does not react while the guide is up.
        this.guideView = View.inflate(this, R.layout.guide_layout, null);
        FrameLayout.LayoutParams paramContainer = new FrameLayout.LayoutParams(-1, -1);
        this.guideView.setLayoutParams(paramContainer);
        this.guideContainer.addView(this.guideView);
        // Swallow clicks on the overlay
        this.guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.guideArrow = this.guideView.findViewById(R.id.guide_arrow_rectangle_one);
        this.guideTips = this.guideView.findViewById(R.id.textview_tips);
        this.guideConfirm = this.guideView.findViewById(R.id.textview_confirm);
        this.guideArrowImage = this.guideView.findViewById(R.id.imageview_arrow);
        this.guideHandImage = this.guideView.findViewById(R.id.imageview_hand);
        this.guideConfirm.setText(getString(R.string.guide_confirm));
        this.guideTips.setBackgroundColor(Color.argb(0, 0, 0, 0));
        // guideShowing makes onKeyDown consume the back key until hideGuide clears it.
        this.guideShowing = true;
    }

    private void showSystemUi() {
        View decorView = getWindow().getDecorView();
        // Clearing all system UI flags brings the system bars back.
        decorView.setSystemUiVisibility(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key press is consumed while a guide is shown, so the overlay is closed through
        // its confirm button.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.guideShowing) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public; the crop view receives this activity through setActivity in setupViews. Only width
     * and height are compared, so a moved rectangle of the same size keeps apply disabled.
     */
    public void updateApplyButton() {
        if (cropView.getCropRect().height() == applyRect.height()
                && cropView.getCropRect().width() == applyRect.width()) {
            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
            applyButton.setEnabled(false);
        } else {
            applyButton.setImageResource(R.drawable.apply);
            applyButton.setEnabled(true);
        }
    }

    public boolean hasEdits() {
        // True when any of the seven values is non-zero; the enabled flag is not considered.
        return adjustParams.brightness != 0
                || adjustParams.contrast != 0
                || adjustParams.hue != 0
                || adjustParams.saturation != 0
                || adjustParams.warmth != 0
                || adjustParams.tint != 0
                || adjustParams.vignette != 0;
    }
    StyleAdapter styleAdapter;
    /**
     * Same value as FRAME_MODE; selectFrame compares against it.
     */
    public static final int MODE_FRAME = 0x9000;
    private HorizontalSelectList overlayMenuBar = null;
    private ImageView overlayAddButton = null;

    //获取文件真实路径
    public String getPathFromUri(final Uri uri) {
        // Returns the DATA column of the first row, or null. On an empty cursor getString throws;
        // that exception, like a failed query, is logged and leaves null.
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        String path = null;

        Cursor cursor = null;
        try {
            cursor = this.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                path = cursor.getString(0);//具体路径
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }

    private void buildFrameList() {
        // Fifteen frame items. selectFrame passes position + 1, so the first item is frame 1.
        List<MenuItem> frames = new ArrayList<>();
        frames.add(new MenuItem(R.drawable.frame_b1, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b2, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b3, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b4, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b5, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b6, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b7, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b8, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b9, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b10, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b11, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b12, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b13, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b14, R.drawable.is_select, 0));
        frames.add(new MenuItem(R.drawable.frame_b15, R.drawable.is_select, 0));
        frameAdapter = new FrameAdapter(this, frames);
    }

    private boolean selectFrame(int idx) {
        // Selection works only in frame mode and while the frame view's UI state is 1.
        if (this.mode != MODE_FRAME) {
            return false;
        }
        if (1 != this.frameView.getUIState()) {
            return false;
        }
        // Apply is enabled as soon as any frame is chosen.
        this.frameView.setFrame(idx + 1);
        this.frameView.invalidate();
        this.applyButton.setImageResource(R.drawable.apply);
        this.applyButton.setEnabled(true);
        return true;
    }

    private void throttleUpdate(long base) {
        // Within 600 ms of lastActionTime, message MSG_HIDE_PROGRESS_DIALOG is queued again for 600 ms later instead
        // of hiding progress. Math.abs makes a clock that moved backwards count as recent too.
        if (Math.abs(System.currentTimeMillis() - this.lastActionTime) < 600) {
            this.handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS_DIALOG, 600);
        } else {
            this.hideProgress();
        }
    }

    private void inflateTextPanel() {
        // Runs on the loading thread. The panel is inflated only to pick out its page views. They
        // are detached at the end so mPagesView.setPages can adopt them, since a view can have
        // only one parent.
        ViewGroup panel = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.textedit_panel_pages, (ViewGroup) null);

        fontAdapter = new FontAdapter(this, TextStyles.Font.values());
        fontSelectList = panel.findViewById(R.id.page1_fontSelector);

        colorAdapter = new ColorAdapter(this, TextStyles.Color.values());
        colorSelectList = panel.findViewById(R.id.page2_colorSelector);

        styleAdapter = new StyleAdapter(this, TextStyles.Style.values());
        transparencySeekBar = panel.findViewById(R.id.page3_transparencyController);
        ViewGroup.LayoutParams params2 = transparencySeekBar.getLayoutParams();
        // The transparency bar takes 35% of the screen width, for example 378 px on a 1080 px
        // screen.
        params2.width = (int) (screenWidth * 0.35f);
        transparencySeekBar.setLayoutParams(params2);

        flipControl = panel.findViewById(R.id.page3_Flip);
        zoomControl = panel.findViewById(R.id.page3_Zoom);
        rotateControl = panel.findViewById(R.id.page3_Rotate);
        transparencyControl = panel.findViewById(R.id.page3_Transparency);

        mViewList = new ArrayList<>();
        Log.e("TextOverlayInit", "pages child count : " + panel.getChildCount());
        for (int i = 0; i < panel.getChildCount(); i++) {
            View child = panel.getChildAt(i);
            mViewList.add(child);
        }

        // Removing the children leaves each page view without a parent.
        panel.removeAllViews();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onEffectChanged(View view, boolean b) {
        // The controls act on the focused widget only; with no widget focused, the change is
        // ignored.
        BaseWidget wgt = this.overlayEditView.getFocusedWgt();
        if (wgt == null) {
            return;
        }

        switch (view.getId()) {
            // b selects the variant: true flips vertically, false flips horizontally.
            case R.id.page3_Flip:
                if (b) {
                    wgt.setVerticalFlip(!wgt.isVerticalFlip());
                } else {
                    wgt.setHorizontalFlip(!wgt.isHorizontalFlip());
                }
                break;
            case R.id.page3_Zoom: {
                float scale = wgt.getScale();
                // Zoom steps by 5% of the current scale: 1.0 becomes 1.05 or 0.95. A step up then
                // down gives 1.05 × 0.95 = 0.9975 instead of 1.0.
                wgt.setScale(b ? scale + (0.05f * scale) : scale - (0.05f * scale));
                break;
            }
            case R.id.page3_Rotate: {
                int rotate = wgt.getAngle();
                // Rotate steps by 5°: true subtracts, false adds. The remainder keeps the angle
                // within (-360, 360), so 355 + 5 becomes 0 and -355 − 5 becomes 0.
                rotate = b ? rotate - 5 : rotate + 5;
                wgt.setAngle(rotate % 360);
                break;
            }
        }

        // Other control ids, such as the transparency control, change nothing but still cause a
        // redraw.
        overlayEditView.invalidate();
    }

    public void setControlsEnabled(boolean enabled) {
        // Enables or disables every text editing control together, used when widget focus appears
        // or disappears.
        overlayMenuBar.setEnable(enabled);
        fontSelectList.setEnable(enabled);
        colorSelectList.setEnable(enabled);
        flipControl.setEnable(enabled);
        zoomControl.setEnable(enabled);
        rotateControl.setEnable(enabled);
        transparencyControl.setEnable(enabled);
        transparencySeekBar.setEnabled(enabled);
    }

    public void bindOverlayListeners() {
        // Set first so applyStateLayout does not call this again.
        initialized = true;
        // The lists below are made on the loading thread: wait for it to end.
        try {
            // Joining blocks the UI thread until loading ends. An interrupt restores the interrupt
            // flag and the method continues.
            workerThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (overlayMenuBar != null) {
            // fontSelectList gets no adapter here; the text tool click attaches fontAdapter on
            // each entry.
            overlayMenuBar.setAdapter(styleAdapter);
        }

        if (colorSelectList != null) {
            colorSelectList.setAdapter(colorAdapter);
        }

        if (cropMenu != null) {
            cropMenu.setAdapter(cropAdapter);
        }

        if (rotateMenu != null) {
            rotateMenu.setAdapter(rotateAdapter);
        }

        if (mPagesView != null) {
            mPagesView.setPages(mViewList);
        }

        // Text mode listener: apply follows whether any widget exists, and focus changes sync the
        // controls with the focused widget.
        textListener = new XOverlayEditView.WidgetChangeListener() {
            @Override
            public void onWidgetAdded(BaseWidget base) {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() > 0) {
                    ImgEditActivity.this.applyButton.setImageResource(R.drawable.apply);
                    ImgEditActivity.this.applyButton.setEnabled(true);
                }
            }

            @Override
            public void onWidgetRemoved() {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() <= 0) {
                    ImgEditActivity.this.applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                    ImgEditActivity.this.applyButton.setEnabled(false);
                }
            }

            @Override
            public void onFocusChanged(final BaseWidget base) {
                if (base == null) {
                    ImgEditActivity.this.setControlsEnabled(false);
                } else {
                    ImgEditActivity.this.setControlsEnabled(true);
                    ImgEditActivity.this.overlayMenuBar.setChecked(ImgEditActivity.this.mPagesView.getCurrentPage());

                    // Widgets in text mode are cast to TextWidget directly.
                    TextWidget widget = (TextWidget) base;
                    ImgEditActivity.this.fontSelectList.selectItem(widget.getFont());
                    ImgEditActivity.this.colorSelectList.selectItem(widget.getColor());
                    ImgEditActivity.this.transparencySeekBar.setProgress(widget.getTransparency());
                }
            }
        };

        this.overlayMenuBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // -1 arrives when the group's check is cleared.
                if (checkedId == -1) {
                    return;
                }
                // With no focused widget, the controls are disabled and the add button is raised
                // above the panel; the page then stays unchanged.
                if (ImgEditActivity.this.overlayEditView.getFocusedWgt() == null) {
                    ImgEditActivity.this.setControlsEnabled(false);
                    ImgEditActivity.this.overlayAddButton.bringToFront();
                }
                final TextWidget wgt = (TextWidget) ImgEditActivity.this.overlayEditView.getFocusedWgt();
                if (wgt == null) {
                    return;
                }
                // The checked button's child index selects the page with the same index.
                final int index = group.indexOfChild(group.findViewById(checkedId));
                ImgEditActivity.this.mPagesView.showPage(index);
            }
        });

        this.overlayAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new widget is edited only when addTextWidget reports that it was added.
                if (ImgEditActivity.this.overlayEditView.addTextWidget()) {
                    ImgEditActivity.this.overlayEditView.editFocusedText();
                }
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
                // Each font and color button carries its value in its tag: a font name string or a
                // color int.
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
                temp.setColor((int) group.findViewById(checkedId).getTag());
                temp.refresh();
                ImgEditActivity.this.overlayEditView.invalidate();
            }
        });

        this.transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                final BaseWidget wgt = ImgEditActivity.this.overlayEditView.getFocusedWgt();
                if (wgt == null) {
                    return;
                }
                // Transparency is applied live on every progress change.
                wgt.setTransparency(progress);
                ImgEditActivity.this.overlayEditView.invalidate();
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });

        this.flipControl.setOnEffectChangeListener(this);
        this.zoomControl.setOnEffectChangeListener(this);
        this.rotateControl.setOnEffectChangeListener(this);
        this.transparencyControl.setOnEffectChangeListener(this);

        // The frame list and watermark list built by the loading thread are attached here.
        this.bottomPanel.setAdapter(this.frameAdapter);
        this.bottomPanel.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                ImgEditActivity.this.selectFrame(position);
            }
        });

        this.watermarkMenu.setAdapter(this.watermarkAdapter);
        this.watermarkMenu.setOnItemClickListener(new BottomScrollView.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position) {
                // The position bound keeps watermark clicks within mValueArray's 25 previews.
                if (position < ImgEditActivity.this.mValueArray.length) {
                    ImgEditActivity.this.overlayEditView.addIconWidget(ImgEditActivity.this.mValueArray[position]);
                }
            }
        });

        // Toggles the apply button the same way as textListener but ignores focus changes.
        this.watermarkListener = new XOverlayEditView.WidgetChangeListener() {
            @Override
            public void onWidgetAdded(BaseWidget base) {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() > 0) {
                    ImgEditActivity.this.applyButton.setImageResource(R.drawable.apply);
                    ImgEditActivity.this.applyButton.setEnabled(true);
                }
            }

            @Override
            public void onWidgetRemoved() {
                if (ImgEditActivity.this.overlayEditView.getWgtCount() <= 0) {
                    ImgEditActivity.this.applyButton.setImageResource(R.drawable.ic_apply_unfocus);
                    ImgEditActivity.this.applyButton.setEnabled(false);
                }
            }

            @Override
            public void onFocusChanged(BaseWidget base) {
                // do nothing
            }
        };
    }

    public void bindViews() {
        // Binds the views used across the activity; it must run after setContentView in
        // setupViews.
        this.guideContainer = findViewById(R.id.main);
        this.previewImageView = findViewById(R.id.imgView);

        this.cropView = findViewById(R.id.cropview);
        this.openButton = findViewById(R.id.btn_openclose);
        this.adjustBottomMenu = findViewById(R.id.id_horizontalScrollView);
        this.beautyPanel = findViewById(R.id.beauty_bottommenu);
        this.editPanel = findViewById(R.id.edit_bottommenu);
        this.beautyMopiSeek = findViewById(R.id.beauty_seekbar_mopi);
        this.beautyDayanSeek = findViewById(R.id.beauty_seekbar_dayan);
        this.beautyBrightSeekBar = findViewById(R.id.beauty_seekbar_liangtong);

        this.bokehContainer = findViewById(R.id.bokeh_scene);
        this.bokehSeekBar = findViewById(R.id.focus_radius_seek_bar);
        this.bokehProgressSeekBar = findViewById(R.id.bokeh_radius_seek_bar);

        this.bottomMenu = findViewById(R.id.bottommenu);
        this.redoButton = findViewById(R.id.redo_btn);
        this.undoButton = findViewById(R.id.undo_btn);
        this.beforeAfterView = findViewById(R.id.diff_btn);
        this.spotlightButton = findViewById(R.id.tiliang_btn);
        this.applyButton = findViewById(R.id.apply_btn);
        this.adjustSeekBar = findViewById(R.id.adjust_bar);
        this.adjustValueText = findViewById(R.id.tv_adjust);
        this.filterScrollView = findViewById(R.id.filter_bottommenu);
        this.frameView = findViewById(R.id.frameview);
        this.overlayEditView = findViewById(R.id.overlayeditview);
        this.overlayMenuLayout = findViewById(R.id.overlay_menulayout);
        this.mPagesView = findViewById(R.id.overlay_panel);
        this.overlayAddButton = findViewById(R.id.overlay_addnew);
        this.overlayMenuBar = findViewById(R.id.overlay_menubar);
        this.textInput = findViewById(R.id.txtinput_root);
        this.watermarkMenu = findViewById(R.id.watermark_scroll_list);
        this.cropMenu = findViewById(R.id.crop_bottommenu);
        this.rotateMenu = findViewById(R.id.rotate_bottommenu);

        this.bottomPanel = findViewById(R.id.frame_bottommenu);

        // size the overlay menu relative to the screen dimensions
        ViewGroup.LayoutParams params = overlayMenuLayout.getLayoutParams();
        // The overlay menu is 20% of the screen height and the style bar 80% of the screen width;
        // for a 1080 × 2160 screen that is 432 px and 864 px.
        params.height = (int) (mScreenHeight * 0.2f);
        overlayMenuLayout.setLayoutParams(params);

        ViewGroup.LayoutParams params1 = overlayMenuBar.getLayoutParams();
        params1.width = (int) (screenWidth * 0.8f);
        overlayMenuBar.setLayoutParams(params1);
    }

    public boolean editPending = false;
    /**
     * Handler for the beauty preview, created on the UI thread. Messages 1 to 3 start a background
     * render, and message 4 shows the result and hides the progress dialog.
     */
    class PreviewHandler extends Handler {
        /**
         * Result of the last render. Message 4 shows it, applyEffect copies it and recyclePreview
         * frees it.
         */
        public Bitmap previewBitmap;

        /**
         * 在子线程中根据两个滑动条的进度重新生成预览图
         */
        public void renderPreview() {
            // Each render runs on a new thread and reads the three seek bars' current progress
            // from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (beautyBitmap != null && !beautyBitmap.isRecycled()) {
                        // A copy of the engine image becomes the render target. doFaceBeauty takes
                        // beautyBrightSeekBar, beautyMopiSeek and beautyDayanSeek progress in that
                        // order.
                        previewBitmap = Bitmap.createBitmap(beautyBitmap);
                        if (previewBitmap != null && !previewBitmap.isRecycled() && beautyBitmap != null
                                && !beautyBitmap.isRecycled()) {
                            engine.doFaceBeauty(beautyBitmap, previewBitmap,
                                    beautyBrightSeekBar.getProgress(), beautyMopiSeek.getProgress(),
                                    beautyDayanSeek.getProgress());
                            mEditHandler.sendEmptyMessage(4);
                        }
                        return;
                    }
                }
            }).start();
        }

        public void recyclePreview() {
            // Can be called repeatedly: it recycles only a bitmap that is not yet recycled and
            // then clears the field.
            if (previewBitmap != null && !previewBitmap.isRecycled()) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages 1, 2 and 3 come from the beauty seek bars and the beauty click, and all
                // three start the same render.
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
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        // The rendered bitmap is shown only if it was not recycled in the
                        // meantime.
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
     * Writes the engine's encoded JPEG to savePath, then registers the file in the media store.
     */
    public void saveImage() {
        // The engine has already encoded the result, and its size gives the buffer length. A size
        // of 0 or less writes nothing.
        File dstFile = new File(savePath);
        long oldFileLen = engine.getApplyJpgSize();
        if (oldFileLen > 0) {
            byte[] buff = new byte[(int) oldFileLen];
            engine.getApplyJpgData(buff);
            OutputStream bos = null;
            try {
                // The file is written through the document Uri SafHelper gives for it.
                SafHelper.canWrite(ImgEditActivity.this, dstFile, false);
                Uri u = SafHelper.getDocumentFile(ImgEditActivity.this, dstFile).getUri();
                bos = this.getContentResolver().openOutputStream(u);
                bos.write(buff);
                bos.flush();
            } catch (FileNotFoundException ffe) {
                Log.d("Gallery2/ImgEditActivity", " <saveFile> FileNotFoundException", ffe);
                // Any write failure deletes the partial file, and the existence check below then
                // reports the failure.
                dstFile.delete();
            } catch (IOException io) {
                Log.d("Gallery2/ImgEditActivity", " <saveFile> IOException", io);
                dstFile.delete();
            } catch (Exception e) {
                Log.d("Gallery2/ImgEditActivity", "<saveFile> Exception", e);
                dstFile.delete();
            } finally {
                try {
                    bos.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
            // A failed write removed dstFile, so the steps below decide from whether it exists.
            // size receives the width and height of the result.
            long[] size = new long[2];
            // The saved width and height go into the media store entry.
            engine.getApplySize(size);
            if (!TextUtils.isEmpty(this.savePath)) {
                if (dstFile.exists()) {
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
     * Registers the saved file in the media store off the UI thread, then sets the result and
     * finishes on the UI thread.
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

            // If the activity is already closing, nothing is inserted and onSaveFinished does
            // nothing.
            if (isFinishing() || isDestroyed()) {
                return null;
            }

            final long time = System.currentTimeMillis();

            return writeMediaDatabase(args[0], time);
        }

        protected void onSaveFinished(Uri result) {
            super.onPostExecute(result);
            // Only a successful insert sets the result and finishes. The new content Uri is
            // returned only to callers that did not come from the main menu or the camera.
            if(result!=null) {
                Intent intent = new Intent();
                if (!isPickerMode && !isExternalCall) {
                    intent.setData(result);
                    ImgEditActivity.this.setResult(RESULT_OK, intent);
                }
                Log.d("Gallery2/ImgEditActivity", "<onPostExecute> save file done");
                // Apply is disabled and made unclickable so no second save can start before the
                // activity closes.
                applyButton.setEnabled(false);
                applyButton.setClickable(false);
                finish();
            }
        }

        private Uri writeMediaDatabase(File file, long time) {
            // The file must exist because its size and path are stored in the entry.
            if (file == null || !file.exists()) {
                Log.d("Gallery2/ImgEditActivity", "<writeMediaDatabase>"+ file + " doesn't exist!");
                return null;
            }

            ContentValues v = new ContentValues();
            // The file name serves as both title and display name, and orientation is recorded as
            // 0.
            v.put(MediaStore.MediaColumns.TITLE, file.getName());
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            v.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.MediaColumns.WIDTH, width);
            v.put(MediaStore.MediaColumns.HEIGHT, height);
            // One timestamp serves as the taken (ms), modified and added (seconds) time.
            v.put(MediaStore.MediaColumns.DATE_TAKEN, time);
            v.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
            v.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);
            v.put(MediaStore.MediaColumns.ORIENTATION, 0);
            v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            v.put(MediaStore.MediaColumns.SIZE, file.length());
            // Inserting into the external images collection returns the new row's content Uri, or
            // null on failure.
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
    }
    /**
     * 开始新线程加载资源并初始化数据
     */
    public void startLoadingThread() {
        // Builds all menus and the text panel off the UI thread, then enables clicks. The steps
        // run in order: watermarks, crop, rotate, frames, text panel.
        pendingTask = new Runnable() {
            @Override
            public void run() {
                Log.i("Gallery2/ImgEditActivity", "<startThread> start loading thread...");
                processing = true;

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
                // loadLock is notified only when it is set.
                if (loadLock != null) {
                    synchronized (loadLock) {
                        loadLock.notify();
                    }
                }
                // Set last, so every button stays inert until all five steps have run.
                clickEnabled = true;
                Log.i("Gallery2/ImgEditActivity", "<startThread> loading thread end...");
            }
        };
        workerThread = new Thread(pendingTask);
        workerThread.start();
    }
    /**
     * Builds the filter thumbnails. onPreExecute, on the UI thread, frees the old ones and fills a
     * 180 × 180 image from the engine. doInBackground renders one thumbnail per filter id, and
     * each published index refreshes the adapter.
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
            // The dialog shown here is hidden by onFiltersLoaded.
            showProgress();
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
                filterAdapter.notifyDataSetChanged();
            }
            if (effectInputBitmap == null) {
                effectInputBitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
            }
            // Refilled from the engine on every run.
            engine.getFitBitmap(effectInputBitmap);
        }

        protected void onFiltersLoaded(Boolean result) {
            super.onPostExecute(result);
            filterScrollView.refresh();
            hideProgress();
        }

        protected void onFilterProgress(Integer... values) {
            super.onProgressUpdate(values);
            filterAdapter.notifyDataSetChanged();
        }

        protected Boolean loadFilterThumbs(Integer... params) {
            // Effect exit can recycle the input before this runs; then no thumbnails are made.
            if (effectInputBitmap == null || effectInputBitmap.isRecycled()) {
                return false;
            }

            int count = filterIds.size();

            for (int i = 0; i < count; i++) {
                Bitmap dst=null;
                try {
                    // Each filter renders into a fresh mutable copy, which becomes the thumbnail.
                    dst =  effectInputBitmap.copy(Bitmap.Config.ARGB_8888, true);

                    long[] intParams = new long[8];
                    String[] stringParams = new String[16];
                    // Uses the same numeric parameters and asset paths as applyFilter for the same
                    // ids; id 0 and unknown ids get empty parameters.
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

                    publishProgress(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // An exception stops the loop and keeps the thumbnails made so far.
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Rotate state: action 0 resets, 1 rotates, 2 flips horizontally and 3 flips vertically, and
     * angle is sent in slot 1. Each method also sets the outer rotationAngle, so a drag continues
     * from the button's result.
     */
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
            // Also clears the drag accumulator and the last angle, so a new drag starts from 0°.
            lastAngle = 0.0f;
            rotationAngle = 0.0f;
        }

        public void rotateLeft() {
            action = 1;
            // Adding 270 before the remainder keeps the result non-negative for angles from -270
            // upward: 0 becomes 270 and 90 becomes 0.
            angle += 360 - 90;
            angle %= 360;
            rotationAngle = angle;
        }

        public void rotateRight() {
            action = 1;
            // Adding 450 keeps the sum positive: 0 becomes 90, -90 becomes 0 and 90 becomes 180.
            angle += 90 + 360;
            angle %= 360;
            rotationAngle = angle;
        }

        public void flipHorizontal() {
            action = 2;
            // Mirroring maps the angle to 360 − angle: 90 becomes 270, which is later normalised
            // to -90, while 0 stays 0 after the remainder.
            angle = 360 - angle;
            angle %= 360;
            flippedH = !flippedH;
            rotationAngle = angle;
        }

        public void flipVertical() {
            action = 3;
            angle = 360 - angle;
            // Same mirroring as flipHorizontal; only the recorded flip and the action differ.
            angle %= 360;
            flippedV = !flippedV;
            rotationAngle = angle;
        }

        public void copyTo(long[] params) {
            params[0] = action;
            params[1] = angle;
        }

        public void normalizeAngle() {
            // A single pass covers inputs from -540 up to 540: 270 becomes -90 and -200 becomes
            // 160.
            if (angle < -180) {
                angle += 360;
            }
            if (angle >= 180) {
                angle -= 360;
            }
        }
    }
    /**
     * Adjustment values that copyTo sends in slots 0 to 7: brightness, contrast, hue, saturation,
     * warmth, tint, vignette and the compare flag.
     */
    public class AdjustEffect {
        public long brightness;
        public long contrast;
        public long hue;
        public long saturation;
        public long warmth;
        public long tint;
        public long vignette;
        /**
         * Toggled by handleFilterTouch while the before/after button is held.
         */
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
         * Ranges: hue −180 to 180, vignette 0 to 100, and the rest −100 to 100. A drag to the left
         * in vignette mode therefore stops at 0.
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
}
