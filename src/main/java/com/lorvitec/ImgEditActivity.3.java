package com.lorvitec;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.common.BottomScrollView;
import com.common.XTextInput;
import com.transsion.adjust.SeekBarView;
import com.transsion.crop.widget.CropBottomMenu;
import com.transsion.frame.XFrameView;
import com.transsion.graffiti.GraffitiView;
import com.transsion.imgedit.widget.BokehSceneCoverView;
import com.transsion.overlayedit.HorizontalSelectList;
import com.transsion.overlayedit.TextEffectWidgetLayout;
import com.transsion.overlayedit.XOverlayEditView;
import com.transsion.rotate.widget.RotateBottomMenu;

/**
 * Full-screen image editor that switches its visible controls by an integer edit mode. Each mode
 * branch in applyStateLayout sets every panel it touches explicitly, so the result does not depend
 * on which mode was shown before.
 */
public class ImgEditActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
                                                                  TextEffectWidgetLayout.OnTextEffectListener
{

	private BottomScrollView adjustMenu;
	private XOverlayEditView.OnXOverlayWgtChangedListener overlayWidgetListener;
	private CropBottomMenu cropMenu;
	private RotateBottomMenu rotateMenu;
	private BottomScrollView filterScrollView;
	private View bokehContainer;
	private BokehSceneCoverView bokehCoverView;
	private XOverlayEditView.OnXOverlayWgtChangedListener textWidgetListener;
	private HorizontalSelectList fontSelectList;
	private HorizontalSelectList colorSelectList;
	com.transsion.overlayedit.OverlayEditHelper overlayHelper;
	private XImgEngine editEngine = null;
	private Handler handler = null;
	/**
	 * Its brightness field alone decides whether the apply button starts enabled in mode 16384.
	 */
	private AdjustEffect adjustParams = new AdjustEffect();
	private XTextInput textInput = null;
	// Currently active edit mode; 65535 means no mode
	private int mode = 65535;
	private View bottomBar2 = null;
	private XGlSurfaceView glSurface = null;
	private View bottomBar = null;
	private View bottomBar3 = null;
	private ImageView beforeAfterView = null;
	private ImageView backButton = null;
	private ImageView applyButton2 = null;
	private View cropPanel = null;
	private View adjustPanel = null;
	private XCropView cropView = null;
	private BottomScrollView adjustBottomMenu = null;
	private ImageView previewImageView = null;
	/**
	 * imageWidth and imageHeight are passed unchanged to the overlay and frame views when modes
	 * 28672, 36864 and 40960 set them up.
	 */
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * While this is false, every entry into mode 0 calls bindOverlayListeners again.
	 */
	public boolean initialized = false;
	private SeekBarView adjustSeekBar = null;
	private TextView adjustValueText = null;
	/**
	 * Cleared on entry to modes 24576 and 40960.
	 */
	private boolean effectChanged = false;
	private boolean advanceAllowed = false;
	/**
	 * Only mode 24576 sets this to true. Modes 0 and 40960 clear it.
	 */
	private boolean filterMode = false;
	private XFrameView frameView = null;
	private Bitmap frameBitmap = null;
	private BottomScrollView bottomPanel = null;
	private XOverlayEditView overlayEditView = null;
	private Bitmap overlayBitmap = null;
	private GraffitiView graffitiView = null;
	private View graffitiContainer = null;
	private Bitmap beautyBitmap = null;
	private Bitmap beautyMaskBitmap = null;
	private Bitmap beautySourceBitmap = null;
	private HorizontalSelectList overlayTabList = null;
	private RelativeLayout overlayPanel = null;
	/**
	 * Only modes 65535 and 0 ask this handler to recycle its preview. Every other mode keeps the
	 * preview alive.
	 */
	private PreviewHandler previewHandler = new PreviewHandler();

	/**
	 * Tracks effect ids, file paths and whether edits occurred.
	 */
	public class EditState {
		/**
		 * Copied into slot 0 of the long snapshot by copyTo.
		 */
		public long sdkGeneration;
		// Effect ids
		public long[] effectIds = new long[4];
		// File paths
		public String[] filePaths = new String[6];
		// Request flags
		public long requestFlags = 0L;
		// Whether edits occurred
		public boolean dirty = false;

		/**
		 * Returns every field to its initial state, so after a reset copyTo writes six zeros.
		 */
		public void reset() {
			sdkGeneration = 0L;
			effectIds[0] = 0L;
			effectIds[1] = 0L;
			effectIds[2] = 0L;
			effectIds[3] = 0L;
			filePaths[0] = null;
			filePaths[1] = null;
			filePaths[2] = null;
			filePaths[3] = null;
			filePaths[4] = null;
			filePaths[5] = null;
			requestFlags = 0L;
			dirty = false;
		}

		/**
		 * The snapshot must hold at least 6 longs, or an ArrayIndexOutOfBoundsException is thrown
		 * partway through with earlier slots already written. Its layout is [sdkGeneration,
		 * effectIds[0..3], dirty]. filePaths and requestFlags are not included.
		 */
		public void copyTo(long[] snapshot) {
			snapshot[0] = sdkGeneration;
			snapshot[1] = effectIds[0];
			snapshot[2] = effectIds[1];
			snapshot[3] = effectIds[2];
			snapshot[4] = effectIds[3];
			// Booleans are stored as a long, so dirty becomes 1 and clean becomes 0. For example,
			// generation 7 with ids {3,0,0,9} and dirty gives [7,3,0,0,9,1].
			snapshot[5] = (long) (dirty ? 1 : 0);
		}
	}

	// Shows and hides the editing views for the current mode.
	private void applyStateLayout(){
		// No mode is active, so every control is hidden, including the back button and both bottom
		// bars. glSurface is left as it is. INVISIBLE rather than GONE keeps each view's layout
		// space, so the layout does not reflow between modes.
		if(mode==65535){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			// Each bitmap field is set to null right after recycle(). A recycled Bitmap cannot be
			// drawn, and the null check then skips it on the next pass instead of recycling it
			// twice.
			if(beautyMaskBitmap!=null){
				beautyMaskBitmap.recycle();
				beautyMaskBitmap = null;
			}
			if(beautyBitmap!=null){
				beautyBitmap.recycle();
				beautyBitmap = null;
			}
			if(previewHandler!=null){
				previewHandler.recyclePreview();
			}
			if(beautySourceBitmap!=null){
				beautySourceBitmap.recycle();
				beautySourceBitmap = null;
			}
		}else if(mode==0){
			// Main screen: only the bottom bars, back button and GL surface stay up. The sub-mode
			// flags advanceAllowed and filterMode are cleared here.
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			advanceAllowed = false;
			filterMode = false;
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar3.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			// The save button is enabled only when the engine reports at least one undo step.
			// bottomBar3 follows the same rule.
			if(editEngine.getUndoCount()<=0L){
				bottomBar3.setEnabled(false);
				applyButton2.setImageResource(R.drawable.ic_cant_save);
				applyButton2.setEnabled(false);
			}else{
				bottomBar3.setEnabled(true);
				applyButton2.setImageResource(R.drawable.save);
				applyButton2.setEnabled(true);
			}
			// bottomBar is enabled only when at least one redo step exists.
			if(editEngine.getRedoCount()<=0L){
				bottomBar.setEnabled(false);
			}else{
				bottomBar.setEnabled(true);
			}
			bottomBar2.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			// This releases the same four bitmaps as mode 65535. These two are the only modes that
			// free them.
			if(beautyMaskBitmap!=null){
				beautyMaskBitmap.recycle();
				beautyMaskBitmap = null;
			}
			if(beautyBitmap!=null){
				beautyBitmap.recycle();
				beautyBitmap = null;
			}
			if(previewHandler!=null){
				previewHandler.recyclePreview();
			}
			if(beautySourceBitmap!=null){
				beautySourceBitmap.recycle();
				beautySourceBitmap = null;
			}
			// This cancels any delayed 16409 message queued by modes 12291, 28672, 36864 or 40960,
			// so it cannot fire after returning to the main screen.
			handler.removeMessages(16409);
			// Mode 0 is the only branch that makes the GL surface visible.
			glSurface.setVisibility(View.VISIBLE);
			// This runs on every entry to mode 0 until initialized becomes true.
			if(!initialized){
				bindOverlayListeners();
			}
		}else if(mode==8193){
			// Unlike the crop and rotate modes, this mode starts with apply shown and enabled.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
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
			overlayPanel.setVisibility(View.INVISIBLE);
			applyButton2.setImageResource(R.drawable.apply);
			applyButton2.setEnabled(true);
		}else if(mode==12288){
			// Only the crop panel is shown. Apply starts disabled.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			// This is the only view made visible in mode 12288.
			cropPanel.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
		}else if(mode==12289){
			// The crop view and its menu are shown together. Apply stays disabled until something
			// else enables it.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.VISIBLE);
			// This forces the crop view to redraw now that it is visible again.
			cropView.invalidate();
			cropMenu.setVisibility(View.VISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
		}else if(mode==12290){
			// Only the rotate menu is shown, with apply disabled.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.VISIBLE);
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
			// Mode 12290 passes 2 to showGuide. The adjust modes 16384 and 16385 pass 1.
			showGuide(2);
		}else if(mode==16384){
			// Adjust layout shared by modes 16384 to 16391: adjust menu, seek bar, value text and
			// before/after toggle.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			// Unlike modes 16385 to 16391, this mode decides apply from the brightness value
			// alone. Zero brightness leaves apply disabled.
			if(adjustParams.brightness!=0L){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
			showGuide(1);
		}else if(mode==16385){
			// Same layout as mode 16384, but apply depends on hasEdits(). Among modes 16385 to
			// 16391, only this one also calls showGuide.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			// hasEdits() is called on every entry, so apply reflects edits kept from an earlier
			// visit to this mode.
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
			showGuide(1);
		}else if(mode==12291){
			// Preview layout: the preview image and adjust panel are shown, and apply starts
			// enabled.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.VISIBLE);
			adjustPanel.setVisibility(View.VISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			// The 16409 message is delivered 1200 ms later with both args set to 0. Mode 0 is the
			// only place that removes it.
			Message tipMsg = handler.obtainMessage(16409, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			applyButton2.setImageResource(R.drawable.apply);
			applyButton2.setEnabled(true);
		}else if(mode==16386){
			// Same layout and apply rule as mode 16385, without showGuide.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
		}else if(mode==16387){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
		}else if(mode==16388){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
		}else if(mode==16389){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
		}else if(mode==16390){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
		}else if(mode==16391){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.VISIBLE);
			adjustValueText.setVisibility(View.VISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			if(hasEdits()){
				applyButton2.setImageResource(R.drawable.apply);
				applyButton2.setEnabled(true);
			}else{
				applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
				applyButton2.setEnabled(false);
			}
		}else if(mode==20480){
			// Bokeh layout: the container and the cover view are shown together, and apply starts
			// enabled.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.VISIBLE);
			bokehCoverView.setVisibility(View.VISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			applyButton2.setImageResource(R.drawable.apply);
			applyButton2.setEnabled(true);
		}else if(mode==24576){
			// Filter layout. effectChanged is cleared here so a change left over from a previous
			// visit does not carry into this one.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			effectChanged = false;
			filterMode = true;
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.VISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.VISIBLE);
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
			// This background task starts only after the filter views are visible. It is started
			// again on every entry into mode 24576.
			startBackgroundTask(0);
		}else if(mode==28672){
			// This overlay mode shows the adjust menu with the overlay view. Mode 40960 uses the
			// overlay panel instead.
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.VISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.VISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			Message tipMsg = handler.obtainMessage(16409, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
			// Modes 28672 and 40960 pass the same overlayBitmap and image size to setup. They
			// differ only in the listener attached afterwards.
			overlayEditView.setup(textInput, imageWidth, imageHeight, overlayBitmap);
			// The listener is attached after setup, so callbacks in this mode go to
			// overlayWidgetListener.
			overlayEditView.setOnXOverlayWgtChangedListener(overlayWidgetListener);
		}else if(mode==36864){
			backButton.setVisibility(View.INVISIBLE);
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			overlayEditView.setVisibility(View.INVISIBLE);
			overlayPanel.setVisibility(View.INVISIBLE);
			Message tipMsg = handler.obtainMessage(16409, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			// Frame layout. bottomPanel is reset before frameView.setup, so each entry starts from
			// its initial selection.
			frameView.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.VISIBLE);
			bottomPanel.reset();
			frameView.setup(getAssets(), textInput, imageWidth, imageHeight, frameBitmap);
			frameView.invalidate();
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
		}else if(mode==40960){
			// Text layout. effectChanged and filterMode are cleared at entry, as in modes 24576
			// and 0.
			backButton.setVisibility(View.INVISIBLE);
			effectChanged = false;
			filterMode = false;
			previewImageView.setVisibility(View.INVISIBLE);
			adjustPanel.setVisibility(View.INVISIBLE);
			bottomBar3.setVisibility(View.INVISIBLE);
			bottomBar.setVisibility(View.INVISIBLE);
			bottomBar2.setVisibility(View.INVISIBLE);
			adjustBottomMenu.setVisibility(View.INVISIBLE);
			filterScrollView.setVisibility(View.INVISIBLE);
			cropPanel.setVisibility(View.INVISIBLE);
			cropView.setVisibility(View.INVISIBLE);
			adjustMenu.setVisibility(View.INVISIBLE);
			beforeAfterView.setVisibility(View.INVISIBLE);
			frameView.setVisibility(View.INVISIBLE);
			bottomPanel.setVisibility(View.INVISIBLE);
			cropMenu.setVisibility(View.INVISIBLE);
			rotateMenu.setVisibility(View.INVISIBLE);
			bokehContainer.setVisibility(View.INVISIBLE);
			bokehCoverView.setVisibility(View.INVISIBLE);
			adjustSeekBar.setVisibility(View.INVISIBLE);
			adjustValueText.setVisibility(View.INVISIBLE);
			Message tipMsg = handler.obtainMessage(16409, 0, 0, null);
			handler.sendMessageDelayed(tipMsg, 1200L);
			overlayPanel.setVisibility(View.VISIBLE);
			overlayTabList.refresh();
			overlayEditView.setVisibility(View.VISIBLE);
			applyButton2.setImageResource(R.drawable.ic_apply_unfocus);
			applyButton2.setEnabled(false);
			// This sets up the same overlay view as mode 28672, but with textWidgetListener, so
			// text widget changes are routed separately.
			overlayEditView.setup(textInput, imageWidth, imageHeight, overlayBitmap);
			overlayEditView.setOnXOverlayWgtChangedListener(textWidgetListener);
			// This adds a new text widget on every entry into mode 40960. editFocusedText is
			// called right after it.
			overlayEditView.addTextWidget();
			overlayEditView.editFocusedText();
			// The tab list is set to index 0, and both the font and color selections are reset on
			// every entry.
			overlayTabList.setChecked(0);
			fontSelectList.reset();
			colorSelectList.reset();
		}else if(mode==45056){
			// This mode hides views with hideAllViews instead of the explicit list. It leaves
			// applyButton2 and the cached bitmaps untouched. A mode value with no branch here
			// changes nothing.
			hideAllViews();
			graffitiView.setVisibility(View.VISIBLE);
			graffitiContainer.setVisibility(View.VISIBLE);
		}
	}
}
