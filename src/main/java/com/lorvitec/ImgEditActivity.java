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
import com.common.PermissionUtils;
import com.common.XTextInput;
import com.transsion.adapter.AdjustAdapter;
import com.transsion.adapter.FilterAdapter;
import com.transsion.adapter.FrameAdapter;
import com.transsion.adapter.WatermarkAdapter;
import com.transsion.adjust.SeekBarView;
import com.transsion.crop.widget.CropAdapter;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.frame.XFrameView;
import com.transsion.graffiti.GraffitiFragment;
import com.transsion.graffiti.GraffitiView;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.ColorAdapter;
import com.transsion.overlayedit.FontAdapter;
import com.transsion.overlayedit.HorizontalSelectList;
import com.transsion.overlayedit.Pages;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.TextStyleAdapter;
import com.transsion.overlayedit.XOverlayEditView;
import com.transsion.rotate.widget.RotateBottomMenu;
import com.transsion.rotate.widget.RotateHelper;
import com.transsion.util.NotchUtils;
import com.transsion.util.SystemUiHelper;
import java.util.List;

public class ImgEditActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener,
        TextEffectWidgetLayout.Callback
{
    private final static String TAG = "Gallery2/ImgEditActivity";

    private static final int MSG_SHOW_PROGRESS_DIALOG = 16406;
    private static final int MSG_HIDE_PROGRESS_DIALOG = 16405;
    private static final int MSG_APPLY_SUB_FILTER = 16407;
    private static final int MSG_APPLY_BOKEH_EFFECT = 16408;
    private static final int MSG_SURFACEVIEW_INVISIBLE = 16409;

    private static List<Integer> sIndexList;
    public static boolean sPendingSave;
    static int revision = 1;
    private static int hideDelay = 1500;

    private XImgEngine engine = null;
    private Handler handler = null;

    private AdjustEffect adjustParams = new AdjustEffect();
    private BokehParams bokehParams = new BokehParams();
    private EditState filterParams = new EditState();
    private RotateEffect rotateParams = new RotateEffect();
    /**
     * Sixteen slots leave room for the five or six values the copyTo methods write.
     */
    private long[] effectParams = new long[16];
    private Rect applyRect = new Rect();

    private Object loadLock = null;
    private volatile boolean processing = false;
    private Thread workerThread = null;
    private Runnable pendingTask = null;

    // text input
    private XTextInput textInput = null;

    // adjust value array
    private int[] mValueArray;

    // current mode
    private int mode = 65535;

    public RelativeLayout guideContainer = null;
    private View bottomBar;
    private View bottomBar2 = null;
    private XGlSurfaceView glSurface = null;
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
    private AdjustAdapter mEditSession = null;
    private CropBottomMenu cropMenu;
    private CropAdapter cropAdapter;
    private int cropMode;
    private RotateBottomMenu rotateMenu;
    private RotateHelper mRotateHelper;
    private BottomScrollView adjustMenu;

    private ProgressDialog mProgressDialog = null;

    private ImageView previewImageView = null;

    private int screenWidth = 0;

    private int mScreenHeight = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;

    private BottomScrollView filterScrollView;

    private float downX, downY;
    private float centerX, centerY;
    private float lastAngle;
    private float mDownX;
    private float mDownY;
    private float mLastY;

    private int topOffset = 0;
    public boolean initialized = false;
    public boolean clickEnabled = false;
    public boolean changed = false;
    public boolean dirty = false;
    public boolean exitRequested = false;
    private float mScaleValue = 0.0F;

    private boolean mFlagQ = false;
    private long mTimeA = 0L;
    private long mTimeB = 0L;
    private long mTimeC = 0L;
    private long mTimeD = 0L;
    private long mTimeE = 0L;
    private long mTimeF = 0L;

    private long lastActionTime;
    private WatermarkAdapter watermarkAdapter;
    private float bokehScale = 1.95f;
    private boolean mIsRtl;

    private XOverlayEditView.WidgetChangeListener mOverlayListener;
    private SeekBarView adjustSeekBar = null;
    private TextView adjustValueText = null;
    private TextView adjustTitleText = null;
    private TextView adjustHintText = null;

    private FilterAdapter mFilterParams;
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

    private SeekBar mSeekBarExtra;
    private boolean mPermissionPending;

    private XOverlayEditView.WidgetChangeListener mOverlayListenerB;
    FontAdapter fontAdapter;
    ColorAdapter colorAdapter;
    TextStyleAdapter styleAdapter;
    private HorizontalSelectList styleSelectList = null;
    private RelativeLayout pagesContainer = null;
    private Pages pages = null;
    private ImageView pagesIcon = null;
    List<View> pageViews = null;
    private HorizontalSelectList fontSelectList, colorSelectList;
    private TextEffectWidgetLayout flipControl;
    private TextEffectWidgetLayout mTextEffectB, mTextEffectC, mTextEffectD;

    private XOverlayEditView overlayEditView = null;
    private Bitmap overlayInputBitmap = null;
    private Bitmap overlayOutputBitmap = null;

    private GraffitiView graffitiView = null;
    private GraffitiFragment graffitiFragment = null;
    private View graffitiPanel = null;

    private Bitmap beautyBitmap = null;
    private Bitmap beautyMaskBitmap = null;
    private Bitmap beautySourceBitmap = null;

    private String mCurrentPath;

    private String filePath = null;

    private Uri imageUri = null;
    private String filePath2 = null;
    private int loadMode = 0;

    private volatile boolean mReceiverRegistered = false;

    private boolean filterDirty = false;
    private boolean mFlagZ = false;
    private boolean closing = false;
    private boolean applyLocked = false;
    private boolean mIntentLoaded = false;
    private boolean isPickerMode = false;
    private boolean isExternalCall = false;
    private int selectedIndex = 0;

    public AlertDialog mPermissionDialog = null;
    public boolean dirty2 = false;

    // quits the editor when the storage holding the image is removed
    private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "<onReceive>: action is: " + intent.getAction());
            // The editor quits only when the open image's path no longer resolves. Events for
            // other storage leave it running.
            if (getPathFromUri(imageUri) == null) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.fail_to_load_image),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    private Handler filterLoadHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only the first filter id is loaded here. An empty list sets mFlagZ instead.
            if (filterIds.size() != 0) {
                loadFilterPreview(filterIds.get(0));
            } else {
                mFlagZ = true;
            }
        }
    };

    private EditHandler editHandler = new EditHandler();

    public class BokehParams {
        public long cx;
        public long cy;
        public long r;
        public long edge;
        public long blur;

        public void reset() {
            // The focus starts at the centre of the image area, for example 1080 x 1890 gives
            // (540, 945). The default r, edge and blur already sit inside the ranges clamp
            // enforces.
            cx = imageWidth / 2;
            cy = imageHeight / 2;
            r = 30l;
            edge = 60l;
            blur = 100;
        }

        public void clamp() {
            cx = Math.max(0, cx);
            cx = Math.min(imageWidth, cx);

            cy = Math.max(0, cy);
            cy = Math.min(imageHeight, cy);

            r = Math.max(0, r);
            r = Math.min(100, r);

            // Edge is floored at the radius, which was clamped first, so edge always ends in [r,
            // 100]. For example, r = 70 and edge = 40 gives edge = 70.
            edge = Math.max(r, edge);
            edge = Math.min(100, edge);

            blur = Math.max(0, blur);
            blur = Math.min(100, blur);
        }

        /**
         * dest needs at least five slots. Only indices 0 to 4 are written.
         */
        public void copyTo(long[] dest) {
            dest[0] = cx;
            dest[1] = cy;
            dest[2] = r;
            dest[3] = edge;
            dest[4] = blur;
        }
    }

    public class EditState {
        public long viewWidth;

        public long[] toneParams = new long[4];
        public String[] filterNames = new String[6];

        public long sceneParam = 0;
        public boolean needApply = false;

        public void reset() {
            viewWidth = 0;
            toneParams[0] = 0;
            toneParams[1] = 0;
            toneParams[2] = 0;
            toneParams[3] = 0;
            filterNames[0] = null;
            filterNames[1] = null;
            filterNames[2] = null;
            filterNames[3] = null;
            filterNames[4] = null;
            filterNames[5] = null;
            sceneParam = 0;
            needApply = false;
        }

        /**
         * Writes indices 0 to 5, with needApply as 1 or 0. filterNames and sceneParam are not
         * copied.
         */
        public void copyTo(long[] dest) {
            dest[0] = viewWidth;
            dest[1] = toneParams[0];
            dest[2] = toneParams[1];
            dest[3] = toneParams[2];
            dest[4] = toneParams[3];
            dest[5] = needApply ? 1 : 0;
        }
    }

    public boolean showPermissionDialog() {
        // No dialog is shown while the system would still show the rationale for both storage
        // permissions. The caller then gets false, and onRequestPermissionsResult finishes the
        // activity.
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
                // This marks that the user went to settings. The dialog dismisses after this
                // click, and the dismiss listener must not finish the activity in that case.
                mPermissionPending = true;
                Intent intent = new Intent("com.android.setting.ACTION_GET_PERMISSION_DETAILS");
                intent.putExtra("packagename", getPackageName());
                try {
                    // Both flags are set before leaving for settings. On return, onResume sees
                    // sPendingSave with permissions still missing and shows this dialog again. If
                    // no activity handles the action, nothing opens and the flags stay set.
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
                // A dismiss without going to settings (cancel, back or outside touch) closes the
                // editor unless dirty2 is set. Both flags are reset on every dismiss.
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
        // These flags are cleared right after showing the dialog. Only the positive button sets
        // them again, so onResume re-shows the dialog only after a trip to the settings screen.
        ImgEditActivity.sPendingSave = false;
        PermissionUtils.setPermissionRequested(false);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (PermissionUtils.allGranted(permissions, grantResults)) {
            this.loadIntentExtras();
            openImage();
            ImgEditActivity.sPendingSave = true;
        } else {
            // While the dialog is up, the activity stays open. The dismiss listener decides
            // whether it finishes.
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
        // Views and the engine are built whatever the permissions. Intent extras are read here
        // only when storage access is already granted. Otherwise onResume or
        // onRequestPermissionsResult reads them.
        doCreate();
        if (PermissionUtils.hasPermissions(this)) {
            this.loadIntentExtras();
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultWindowMode) {
        super.onMultiWindowModeChanged(isInMultWindowMode);
        // Any change into or out of multi-window mode closes the editor.
        finish();
    }

    public void doCreate() {
        Log.d(TAG, "<doCreate>");
        topOffset = (int) getResources().getDimension(R.dimen.surfaceview_top_margin);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before any content view is set, so it stays ahead of
        // setupViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        imageWidth = screenWidth;
        // The image area is the screen height minus both menu bars. For example, 2340 - 300 - 150
        // = 1890. A notch screen also subtracts the notch height and drops full screen.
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

        mIsRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // Integer division happens before the float conversion. A width of 1081 gives 540.0, not
        // 540.5.
        centerX = screenWidth / 2;
        centerY = imageHeight / 2;

        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Codes 16405 to 16409 are handled here. Every other code falls through to the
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
                    onEngEvent(event, message.arg1,
                            (XImgEngine.CallbackParams) message.obj);
                }
            }
        };

        engine = new XImgEngine();
        // A nonzero result means engine setup failed. The method returns with glSurface null and
        // no views set up, which is why doDestroy checks glSurface for null.
        if (0 != engine.init(this, handler)) {
            Log.e(TAG, "<onCreate> [ERROR] Exit, fail to create engine");
            return;
        }

        glSurface = new XGlSurfaceView(this);
        glSurface.setEngine(engine);
        glSurface.setOnTouchListener(this);
        engine.setSurfaceView(glSurface);

        mode = 65535;
        setupViews();
        applyStateLayout();
    }

    public void loadIntentExtras() {
        // Set first so onResume does not load the extras and open the image a second time.
        mIntentLoaded = true;
        Intent intent = getIntent();
        imageUri = intent.getData();
        Uri uri = this.imageUri;
        isPickerMode = intent.getBooleanExtra("mainMenu", false);
        isExternalCall = intent.getBooleanExtra("camera", false);

        if (!isPickerMode) {
            boolean edit = isExternalCall;
        }
        loadMode = intent.getIntExtra("orientation", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The image is opened on the first resume that has permissions. Without permissions, the
        // dialog is re-shown only when a save is pending and a settings request was made.
        if (mIntentLoaded == false && PermissionUtils.hasPermissions((Context) this)) {
            this.loadIntentExtras();
            openImage();
        } else if (ImgEditActivity.sPendingSave && !PermissionUtils.hasPermissions((Context) this)) {
            if (PermissionUtils.permissionRequested) {
                showPermissionDialog();
            }
        }

        if (imageUri != null) {
            mCurrentPath = getPathFromUri(imageUri);
            // The editor closes only when permissions are granted and the path still cannot be
            // resolved. Without permissions, a null path is expected.
            if (mCurrentPath == null && PermissionUtils.hasPermissions((Context) this)) {
                Toast.makeText(getApplicationContext(), getString(R.string.fail_to_load_image),
                        Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // Registered on every resume and unregistered in onPause, so each registration has a
        // matching release.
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
        // The surface holds the engine, so it is torn down before the engine is uninitialised.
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

        // The isRecycled check avoids recycling twice. Each field is nulled so later code sees no
        // bitmap.
        if (effectInputBitmap != null && !effectInputBitmap.isRecycled()) {
            effectInputBitmap.recycle();
            effectInputBitmap = null;
        }

        if (effectOutputBitmap != null && !effectOutputBitmap.isRecycled()) {
            effectOutputBitmap.recycle();
            effectOutputBitmap = null;
        }

        // Every preview bitmap is recycled and detached from its item before the list is cleared.
        if (filterItems.size() > 0) {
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
        // Progress is hidden and queued local messages are removed before the handler is dropped,
        // so none of them run against recycled bitmaps.
        hideProgress();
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
        if (mReceiverRegistered) {
            unregisterMediaReceiver();
        }
    }

    @Override
    public void finish() {
        Log.d(TAG, "<finish> doDestroy()");
        super.finish();
        // The fade transition is set after super.finish so it applies to this exit.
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
        inf.setPriority(1000);
        inf.addAction(Intent.ACTION_MEDIA_EJECT);
        inf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media eject and unmount broadcasts carry a file: URI. Without this scheme, the filter
        // would match none of them.
        inf.addDataScheme("file");
        registerReceiver(mMediaReceiver, inf);
        mReceiverRegistered = true;
    }

    private void unregisterMediaReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The flag is cleared only when unregistering succeeds.
            unregisterReceiver(mMediaReceiver);
            mReceiverRegistered = false;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

}
