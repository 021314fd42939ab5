package com.lorvitec;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.telletia.SafHelper;
import com.transsion.adjust.SeekBarView;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.frame.XFrameView;
import com.transsion.graffiti.GraffitiView;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.Pages;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.XOverlayEditView;
import com.transsion.rotate.widget.RotateBottomMenu;
import com.transsion.utils.DialogUtils;
import com.transsion.widgetslib.dialog.PromptDialog;

public class ImgEditActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener,
        TextEffectWidgetLayout.Callback {

	private final static String TAG = "Gallery2/ImgEditActivity";
    private final static int MESSAGE_CLOSE_PROGRESS = 0x4016;
    private static final int REQUEST_OPENFILE_DOCLEMENT_TREE = 4010;
	private final static int RESULT_LOAD = 1;

    private XImgEngine engine = null;
    private Handler handler = null;
    private AdjustEffect adjustParams = new AdjustEffect();
    private BokehParams bokehParams = new BokehParams();
    private EditState filterParams = new EditState();
    private RotateEffect rotateParams = new RotateEffect();
    /**
     * Shared scratch buffer: each effect's copyTo writes its values from index 0 up, so a later
     * effect overwrites the front slots before each setEffectParam call.
     */
    private long effectParams[] = new long[16];
    private volatile boolean isWorking = false;
    private Thread workThread = null;
    private Runnable pendingRunnable = null;

    // Editor modes; the adjust modes lie in [ADJUST_MODE_MIN, ADJUST_MODE_MAX)
    private final static int MAIN_MODE = 0;
    private final static int ROTATE_MODE = 0x3002;
    private final static int ADJUST_MODE_MIN = 0x4000;
    private final static int ADJUST_MODE = 0x4001;
    private final static int CONTRAST_MODE = 0x4002;
    private final static int HUE_MODE = 0x4003;
    private final static int SATURATION_MODE = 0x4004;
    private final static int WARMTH_MODE = 0x4005;
    private final static int TINT_MODE = 0x4006;
    private final static int VIGNETTE_MODE = 0x4007;
    private final static int ADJUST_MODE_MAX = 0x40FF;
    private final static int FILTER_MODE = 0x6000;
    private final static int RENDER_MODE = 0x7000;
    private final static int COLLAGE_MODE = 0x9000;
    private final static int MASK_MODE = 0xA000;
    /**
     * Initial value of mode, not a real editor mode. onBackPressed treats it like an unknown mode.
     */
    private final static int MODE_MIN = 0xFFFF;

    /**
     * Adjust sub-modes must stay inside [ADJUST_MODE_MIN, ADJUST_MODE_MAX), because
     * selectAdjustMode tests that range.
     */
    private int mode = MODE_MIN;
    
    private View bottomBar2=null;
    private View contrastButton=null;
    private View bottomBar3=null; 

    private ImageView beforeAfterView = null;
    private ImageView backButton=null;
    private ImageView applyButton=null;

    private View topBar = null;
    private View adjustPanel = null;
    private XCropView cropView = null;
    private BottomScrollView adjustMenu = null;
    private BottomScrollView mainMenu = null;
    private BottomScrollView filterMenu = null;
    private ProgressDialog mDialog = null;

    public boolean clickEnabled = false;
    public boolean isEdited = false;
	public boolean needLoadBinder = false;
    private long mTimeE = 0;
    private long lastClickTime=0;

    private SeekBarView adjustSeekbar = null;
    private TextView seekbar_text = null;
    
    private String filePath =null;
    private Uri mOriginalUri = null;
    private int mode_edit  = 0;
	
	private XFrameView frameView = null;
	
	private BottomScrollView bottomScrollView = null;
	private XOverlayEditView overlayEditView = null;
	private GraffitiView graffitiView = null;
	private View graffitiSettingView = null;
	private RelativeLayout mRelativeLayoutB = null;
	private Pages mPagesView = null;
	
	private CropBottomMenu cropBottomMenu = null;

	private RotateBottomMenu rotateBottomMenu = null;

	private BokehSceneCoverView bokehCoverView;
	private View bokehContainer;

    /**
     * Every view here must already be bound; a null one throws. INVISIBLE keeps each view's layout
     * space.
     */
    private void hideAllViews() {
        backButton.setVisibility(View.INVISIBLE);
        adjustPanel.setVisibility(View.INVISIBLE);
        bottomBar3.setVisibility(View.INVISIBLE);
        contrastButton.setVisibility(View.INVISIBLE);
        bottomBar2.setVisibility(View.INVISIBLE);
        adjustMenu.setVisibility(View.INVISIBLE);
        filterMenu.setVisibility(View.INVISIBLE);
        topBar.setVisibility(View.INVISIBLE);
        cropView.setVisibility(View.INVISIBLE);
        mainMenu.setVisibility(View.INVISIBLE);

        cropBottomMenu.setVisibility(View.INVISIBLE);
        rotateBottomMenu.setVisibility(View.INVISIBLE);
        bokehContainer.setVisibility(View.INVISIBLE);
        bokehCoverView.setVisibility(View.INVISIBLE);
        beforeAfterView.setVisibility(View.INVISIBLE);

        adjustSeekbar.setVisibility(View.INVISIBLE);
        seekbar_text.setVisibility(View.INVISIBLE);
		bottomScrollView.setVisibility(View.INVISIBLE);
		overlayEditView.setVisibility(View.INVISIBLE);
		graffitiView.setVisibility(View.INVISIBLE);
		graffitiSettingView.setVisibility(View.INVISIBLE);
		
		frameView.setVisibility(View.INVISIBLE);
		mRelativeLayoutB.setVisibility(View.INVISIBLE);
		mPagesView.setVisibility(View.INVISIBLE);
    }

    private void showProgress() {
        if (mDialog == null) {
            mDialog = DialogUtils.createProgressDialog(ImgEditActivity.this);
        }
        mDialog.show();
        // Stamped when the dialog shows and reset to 0 by hideProgress, so a nonzero value means a
        // progress dialog has been shown since the last hide.
        lastClickTime = System.currentTimeMillis();
    }

    private void hideProgress() {
        if (handler != null) {
            // Drops a queued close request so it cannot dismiss a dialog shown later.
            handler.removeMessages(MESSAGE_CLOSE_PROGRESS);
        }
        if (mDialog != null) {
            mDialog.dismiss();
            lastClickTime = 0;
        }
    }

    private void openImage() {
		Log.d(TAG, "<openImage>: mOriginalUri = " + mOriginalUri);
        if(mOriginalUri == null){
		    return;		
        }
    // Opens at most once; later calls keep the image already loaded.
    if (engine.isOpened()) {
        Log.d(TAG, "<openImage>: ImgEng has opened a image");
        return;
    }
	
	try {
		int res = 1;
		final ContentResolver cr = getContentResolver();
		final Cursor cursor = cr.query(mOriginalUri,
                            new String[] {MediaStore.Images.Media.DATA},
                            null, null, null);
		try {
            // res starts at 1, so a missing row, an empty path or a null cursor all count as a
            // failed load.
            if (cursor != null && cursor.moveToFirst()) {
                final String filePath = cursor.getString(0);
                Log.d(TAG, "<openImage> file path="+filePath);
                if (!TextUtils.isEmpty(filePath)) {
                	this.filePath = filePath;
                    res = engine.openImage(filePath,mode_edit);
                }
            }
			// A zero delay still queues the message, so the progress dialog closes only after this
			// method returns.
			handler.sendEmptyMessageDelayed(MESSAGE_CLOSE_PROGRESS, 0);
            if(res!=0){
                Toast.makeText(getApplicationContext(),getString(R.string.fail_to_load_image), Toast.LENGTH_SHORT).show();
                // finish() does not stop this method; applyStateLayout below still runs on the
                // failed load.
                finish();
            }
            applyStateLayout();
        } finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	} catch (Exception e) {
		Log.d(TAG, "<openImage>", e);
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// After a document-tree grant the pending save is retried. A refusal closes the editor.
		if (REQUEST_OPENFILE_DOCLEMENT_TREE == requestCode) {
            if (SafHelper.handleActivityResult(this, requestCode, resultCode, data)) {
                Log.d(TAG, "<onActivityResult> start save file");
                saveImage();
            } else {
                Toast.makeText(this, R.string.persisted_permission_denied, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Unlike openImage, a failed load here shows a toast but keeps the activity open.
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
                                res = engine.openImage(filePath,mode_edit);
                            }
                        }
                        handler.sendEmptyMessageDelayed(MESSAGE_CLOSE_PROGRESS, 0);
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
    	// Acts only while already in an adjust sub-mode, so the mode switches between adjust tools
    	// and is never entered from outside.
    	if(mode<ADJUST_MODE_MIN||mode>=ADJUST_MODE_MAX){
            return;
        }
        // whichMode 0..6 picks brightness, contrast, hue, saturation, warmth, tint, vignette. mode
        // is set before applyStateLayout so the layout reflects the new tool. The seekbar position
        // is the stored value times a per-tool dimension scale.
        switch (whichMode){
            case 0:
                mode = ADJUST_MODE;
                applyStateLayout();
                adjustSeekbar.setProgress(adjustParams.brightness * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekbar.invalidate();
                // Only positive values get a "+" prefix; zero and negatives print as they are.
                if (adjustParams.brightness > 0) {
                    seekbar_text.setText("+" + adjustParams.brightness);
                }else {
                    seekbar_text.setText("" + adjustParams.brightness);
                }
                break;

            case 1:
                mode = CONTRAST_MODE;
                applyStateLayout();
                adjustSeekbar.setProgress(adjustParams.contrast* getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekbar.invalidate();
                if (adjustParams.contrast > 0) {
                    seekbar_text.setText("+" + adjustParams.contrast);
                }else {
                    seekbar_text.setText("" + adjustParams.contrast);
                }
                break;

            case 2:
                mode = HUE_MODE;
                applyStateLayout();
                adjustSeekbar.setProgress(adjustParams.hue * getResources().getDimension(R.dimen.adjust_mode_two), true);
                adjustSeekbar.invalidate();
                if (adjustParams.hue > 0) {
                    seekbar_text.setText("+" + adjustParams.hue);
                }else {
                    seekbar_text.setText("" + adjustParams.hue);
                }
                break;

            case 3:
                mode = SATURATION_MODE;
                applyStateLayout();
                adjustSeekbar.setProgress(adjustParams.saturation * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekbar.invalidate();
                if (adjustParams.saturation > 0) {
                    seekbar_text.setText("+" + adjustParams.saturation);
                }else {
                    seekbar_text.setText("" + adjustParams.saturation);
                }
                break;

            case 4:
                mode = WARMTH_MODE;
                applyStateLayout();
                adjustSeekbar.setProgress(adjustParams.warmth * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekbar.invalidate();
                if (adjustParams.warmth > 0) {
                    seekbar_text.setText("+" + adjustParams.warmth);
                }else {
                    seekbar_text.setText("" + adjustParams.warmth);
                }
                break;

            case 5:
                mode = TINT_MODE;
                applyStateLayout();
                adjustSeekbar.setProgress(adjustParams.tint * getResources().getDimension(R.dimen.adjust_mode_one), true);
                adjustSeekbar.invalidate();
                if (adjustParams.tint > 0) {
                    seekbar_text.setText("+" + adjustParams.tint);
                }else {
                    seekbar_text.setText("" + adjustParams.tint);
                }
                break;

            case 6:
                mode = VIGNETTE_MODE;
                applyStateLayout();
                // Vignette is the only tool that passes false for the second argument of
                // setProgress.
                adjustSeekbar.setProgress(adjustParams.vignette * getResources().getDimension(R.dimen.adjust_mode_three), false);
                adjustSeekbar.invalidate();
                if (adjustParams.vignette > 0) {
                    seekbar_text.setText("+" + adjustParams.vignette);
                }else {
                    seekbar_text.setText("" + adjustParams.vignette);
                }
                break;

            default:
                break;
        }
    }

    private boolean isFilterChanged = false;
    private int mode_filter_id = 0;
    
    private void applyFilter(int filterIndex) {
        if(engine == null)
            return;
        if (mode != FILTER_MODE) {
            return;
        }

        // Choosing a different filter clears the changed mark, so the apply button starts disabled
        // again. Re-selecting the same index keeps it.
        if (isFilterChanged && mode_filter_id != filterIndex)
            isFilterChanged = false;

        mode_filter_id = filterIndex;

        if (filterIndex != 0) {
            applyButton.setImageResource(R.drawable.apply);
            applyButton.setEnabled(false);
        } else {
            applyButton.setImageResource(R.drawable.ic_apply_unfocus);
            applyButton.setEnabled(false);
        }
        // This overrides the disable above, so once a change is marked, re-selecting the same
        // filter leaves apply enabled.
        if (isFilterChanged) {
            applyButton.setImageResource(R.drawable.apply);
            applyButton.setEnabled(true);
        }

        // Index 0 means no filter (sessionId 0, no paths). For every other index, flags counts the
        // entries of paths the engine should read. Indices 1 to 4 and 16 to 21 use no paths, so
        // flags there is not a path count.
        switch(filterIndex) {
            case 0:{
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
            // Path-based filters leave values[] as an earlier choice set it. Entries past flags in
            // paths also keep older strings, so only the first flags entries are meaningful.
            case 5:{
                filterParams.sessionId = 4101;
                filterParams.flags = 1;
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
            // An unknown index returns before anything reaches the engine, but mode_filter_id and
            // the apply button have already been updated.
            default: {
                return;
            }
        }

        // Writes effectParams[0..5]; the rest of the 16-slot buffer is left as earlier calls wrote
        // it.
        filterParams.copyTo(effectParams);
        int res = engine.setEffectParam(effectParams, filterParams.flags, filterParams.paths);
        if (res != 0) {
            Log.d(TAG, String.format("fail to SetEffectParam(FILTER), res=%d", res));
            return;
        }
    }

    private void applyRotate(int whichMode) {
        if(mode != ROTATE_MODE) {
            return;
        }

        // Index 0 resets the rotation, so there is nothing to apply and the button is disabled.
        // Any other index enables it, even an unknown one, which then returns below.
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

        switch(whichMode) {
            case 0: {
                rotateParams.reset();
                break;
            }
            case 1: {
                rotateParams.rotateLeft();
                rotateParams.normalizeAngle();
                mTimeE = rotateParams.angle;
                break;
            }
            case 2: {
                rotateParams.rotateRight();
                rotateParams.normalizeAngle();
                mTimeE = rotateParams.angle;
                break;
            }
            case 3: {
                rotateParams.flipHorizontal();
                rotateParams.flippedH =!rotateParams.flippedH;
                rotateParams.normalizeAngle();
                mTimeE = rotateParams.angle;
                break;
            }
            case 4: {
                rotateParams.flipVertical();
                rotateParams.normalizeAngle();
                mTimeE = rotateParams.angle;
                break;
            }
            default: {
                return;
            }
        }
        // Normalized again after the switch so the angle copied to effectParams is normalized on
        // every path. The engine gets no paths (count 0, null array).
        rotateParams.normalizeAngle();
        rotateParams.copyTo(effectParams);
        int res = engine.setEffectParam(effectParams, 0, null);
        if (res != 0) {
            Log.d(TAG, String.format("fail to SetEffectParam(ROTATE), res=%d", res));
            return;
        }
    }

    private boolean closing;
    @Override
    public void onBackPressed() {
        if (engine == null) {
            Log.d(TAG, "<onBackPressed> MainIdle statue, engine already destroyed");
            return;
        }
        // Back is ignored until loading has finished and clicks are enabled.
        if(!clickEnabled){
            Log.i (TAG, "<onBackPressed> the loading thread is running..." );
            return;
        }
        boolean isApplyEnabled = false;
        switch (mode) {
            // Asks to save only when the engine has undo steps and no save is already under way.
            // Otherwise back goes straight to handleBack.
            case MAIN_MODE: {
                if (engine.getUndoSteps() > 0 && !closing) {
                    PromptDialog dialog = new PromptDialog.Builder(ImgEditActivity.this)
                            .setMessage(getResources().getString(R.string.editor_save_message))
                            .setPositiveButton(getResources().getString(R.string.gallery_save_positive), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    closing = true;
                                    saveImage2();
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
				    // Reset just before showing, so closing is true only after the positive button
				    // is tapped. While that save or apply runs, a further back press skips the
				    // prompt.
				    closing = false;
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dialog_menu_color));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                } else {
                    handleBack();
                }
                break;
            }
            case RENDER_MODE:
                // In these modes the first back press only closes an open text input or lets the
                // frame view consume it; only a later press may leave the mode.
                if (overlayEditView.hideTextInput()) {return;}
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            case COLLAGE_MODE:
                if (frameView.handleBackPressed()) {return;}
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            case MASK_MODE:
                if (overlayEditView.hideTextInput()) {return;}
                if(applyButton!=null){
                    isApplyEnabled = applyButton.isEnabled();
                }
                break;

            case FILTER_MODE:
                // Any filter other than "none" (sessionId 0) counts as an unapplied change,
                // whatever the apply button shows.
                isApplyEnabled = filterParams.sessionId != 0;
                break;

            // these modes ask before leaving only while the apply button is enabled
            case 0x3001:
            case ROTATE_MODE:
            case 0x3003:
            case 0x3004:
            case ADJUST_MODE_MIN:
            case ADJUST_MODE:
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

            // MODE_MIN and any unlisted mode leave isApplyEnabled false, so back exits through
            // handleBack without a prompt.
            default:
                break;
        }
        if (mode != MAIN_MODE) {
            if (isApplyEnabled && !closing) {
                PromptDialog dialog = new PromptDialog.Builder(ImgEditActivity.this)
                        .setMessage(getResources().getString(R.string.editor_apply_message))
                        .setPositiveButton(getResources().getString(R.string.gallery_save_positive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                closing = true;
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

    /**
     * Returns 0 for modes without a single value, including ADJUST_MODE_MIN, FILTER_MODE and
     * MAIN_MODE.
     */
    private long currentAdjustValue() {
        switch (mode) {
            case ROTATE_MODE:{
                return rotateParams.angle;
            }
            case ADJUST_MODE:{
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

    /**
     * Returns degrees in [0, 360) when the points differ in x, measured from the +x direction with
     * y taken as it comes. For example, (0,0) to (1,-1) gives 315 and (0,0) to (-1,1) gives 135.
     * With equal x the result is 90 for y > 0, otherwise -90, including when the points coincide.
     */
    public float angleBetween(float fromX, float fromY, float toX, float toY)
    {
        double angle;
        float x = toX-fromX;
        float y = toY-fromY;
        // x == 0 is handled separately to avoid dividing by zero in y/x.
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
            if(y > 0)
                angle = Math.PI/2;
            else
                angle = -Math.PI/2;
        }
        float degree = (float) (angle*180/Math.PI);

        return degree;
    }


	/**
	 * Filter selection sent to the engine; sessionId 0 means no filter.
	 */
	public class EditState {
        public long sessionId;
        public long[] values = new long[4];
        public String[] paths = new String[6];
        // number of valid entries in paths
        public long flags = 0;
        public boolean dirty = false;

        /**
         * Clears every field back to the "no filter" state that applyFilter index 0 also selects.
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
         * Fixed layout: [0] sessionId, [1..4] values, [5] dirty as 1 or 0. Paths and flags are not
         * copied here; applyFilter passes them to the engine as separate arguments.
         */
        public void copyTo(long[] data) {
            data[0] = sessionId;
            data[1] = values[0];
            data[2] = values[1];
            data[3] = values[2];
            data[4] = values[3];
            data[5] = dirty ? 1 : 0;
        }
    }

    /**
     * Depth-blur settings. The center is in image pixels, read from the activity's imageWidth and
     * imageHeight; the other three values lie in 0..100 after clamp.
     */
    public class BokehParams {
        public long centerX;
        public long centerY;
        public long innerRadius;
        public long endValue;
        public long strength;

        /**
         * Centers the blur on the image. For example, a 4000x3000 image gives (2000, 1500).
         */
        public void reset() {
            centerX = imageWidth / 2;
            centerY = imageHeight / 2;
            innerRadius = 30;
            endValue = 60;
            strength = 100;
        }

        /**
         * The order matters: endValue is floored at the already-clamped innerRadius, so afterwards
         * 0 <= innerRadius <= endValue <= 100. For example, innerRadius 120 and endValue 50 both
         * end up at 100.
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
         * Writes effectParams[0..4], in the same order as the fields.
         */
        public void copyTo(long[] data) {
            data[0] = centerX;
            data[1] = centerY;
            data[2] = innerRadius;
            data[3] = endValue;
            data[4] = strength;
        }
    }

}
