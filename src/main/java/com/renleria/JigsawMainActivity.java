/*
 * Screen that arranges the picked images in a collage template and saves the result as a JPEG that
 * is registered with the media store. onCreate checks permissions, reads the Uri list from the
 * intent and has the presenter load a config chosen by the image count. On any failure it shows a
 * toast and finishes; otherwise it builds the views. The presenter then moves a state field
 * through its callbacks, and template taps and the apply button are acted on only in S_NORMAL.
 * Tapping a pane opens the image picker, and the returned Uri is placed into that pane.
 */
package com.renleria;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class JigsawMainActivity extends BaseFitableActivity implements DialogInterface.OnClickListener, View.OnClickListener,
        BottomScrollView.OnItemClickListener, XJigsawEditView.EditViewListener, JigsawPresenter.Callback {
    private static final String TAG = "JigsawMainActivity";

    /**
     * Matched in onActivityResult to tell the image-pick result apart from any other result.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 161;

    /**
     * Only S_NORMAL is ever tested; the other values mark busy phases during which template taps
     * and apply are ignored.
     */
    private static final int S_NORMAL = 1;
    private static final int S_LOADING = 2;
    private static final int S_RENDERING = 3;
    private static final int S_SAVING = 4;

    private JigsawPresenter presenter;

    private int requestCode = 0;
    private int viewportWidth, viewportHeight;
    private List<Uri> imageUris;
    private XJigsawEditView editView;
    private XJigsawToolExt toolbar;
    private BottomScrollView templateSelector;
    private XRoundButton applyButton;
    private ImageView backButton;
    private Pane selectedPane;

    private int state;
    private com.transsion.widgetslib.dialog.PromptDialog saveDialog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jigsaw);

        if (!loadCollageData())
            showLoadError();
        else
            initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each member may still be null when onCreate failed before initViews ran, hence the null
     * checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null)
            progressDialog.dismiss();

        if (saveDialog != null)
            saveDialog.dismiss();

        if (editView != null) {
            editView.clearState();
            editView.release();
        }

        if (presenter != null)
            presenter.release();
    }

    /**
     * Back never leaves directly; the save dialog decides whether to save or to discard.
     */
    @Override
    public void onBackPressed() {
        showSaveDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Saves on this thread and then finishes; ignored while loading, rendering or saving.
            case R.id.jigsaw_apply:
                if(state == S_NORMAL) {
                    saveResultImage();
                    finish();
                }
                break;

            case R.id.jigsaw_back:
                showSaveDialog();
                break;

            default:
                break;
        }
    }

    /**
     * The edit view's state is cleared before the presenter is asked for the new template, which
     * arrives later in onTemplateLoaded.
     */
    @Override
    public void onItemClick(View v, int itemPos) {
        if(state == S_NORMAL) {
            editView.clearState();
            presenter.selectTemplate(itemPos);
        }
    }

    /**
     * Click listener of save dialog
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Positive saves and then finishes, negative discards and finishes, and any other value
        // leaves the screen open.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveResultImage();
                finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the pane unchanged; selectedPane was stored in onPaneSelected
        // before the picker started.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            editView.setPaneImage(selectedPane, data.getData());
        }
    }

    @Override
    public void onPaneSelected(Pane pane) {
        // Stored because the pick result comes back later in onActivityResult without any pane
        // information.
        selectedPane = pane;
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Relies on initViews having run, since that is where progressDialog is created.
     */
    @Override
    public void onLoadStart() {
        this.state = S_LOADING;
        progressDialog.show();
    }

    /**
     * The first template is selected only when every image has loaded; otherwise the screen closes
     * with a load error.
     */
    @Override
    public void onLoadFinished() {
        if (editView.allImagesLoaded()) {
            this.state = S_NORMAL;
            this.presenter.selectTemplate(0);
        } else {
            showLoadError();
        }
    }

    @Override
    public void onSaveStarted() {
        this.state = S_SAVING;
        progressDialog.show();
    }

    /**
     * onLoadStart and onSaveStarted both show the same progress dialog, and this is the only
     * callback here that dismisses it.
     */
    @Override
    public void onTemplateLoaded(Template template) {
        editView.loadTemplate(template);
        progressDialog.dismiss();
        this.state = S_NORMAL;
    }

    /**
     * The dialog is built once and reused, and the positive button's colour is set again after
     * every show().
     */
    private void showSaveDialog() {
        if (this.saveDialog == null) {
            this.saveDialog = new com.transsion.widgetslib.dialog.PromptDialog.Builder(this)
                    .setMessage(R.string.editor_save_message)
                    .setPositiveButton(R.string.gallery_save_positive, this)
                    .setNegativeButton(R.string.gallery_save_negative, this)
                    .setCancelable(true).create();
        }

        this.saveDialog.show();
        this.saveDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.dialog_menu_color));
    }



    /**
     * Fails when permissions are missing, the "collage" extra is absent or empty, any Uri has no
     * file path, or the config for that image count won't load. For example, three images read
     * jigsaw/3/jigsaw_config.json.
     */
    private Boolean loadCollageData() {
        if(!hasPermissions())
            return false;

        imageUris = (List<Uri>) getIntent().getSerializableExtra("collage");
        if (imageUris == null || imageUris.size() == 0) {
            Log.e(TAG, "<initData>: fail to get uri list");
            return false;
        }

        for (Uri uri : imageUris) {
            String path = JigsawUtils.getPathFromUri(this, uri);
            Log.e(TAG, "<initData> : path = " + path);
            if (path == null)
                return false;
        }

        presenter = new JigsawPresenter(this, this);
        if (!presenter.loadConfig(String.format("jigsaw/%s/jigsaw_config.json", imageUris.size()))) {
            Log.e(TAG, "<initData> fail to preload");
            return false;
        }

        return true;
    }

    /**
     * The viewport height is the screen height minus the action bar, bottom menu and text heights.
     * For example, a 2000 px screen with 150, 200 and 50 px leaves 1600 px. The width comes from a
     * fixed dimension.
     */
    private void initViews() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        progressDialog = JigsawUtils.createWaitDialog(this);

        int menuHeight = getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_menu_height);
        int textHeight = getResources().getDimensionPixelSize(R.dimen.jigsaw_text_height);
        viewportHeight = dm.heightPixels - menuHeight - toolbarHeight - textHeight;

        viewportWidth = getResources().getDimensionPixelSize(R.dimen.jigsaw_viewport_width);

        editView = findViewById(R.id.jigsaw_view);
        toolbar = findViewById(R.id.jigsaw_toolbar);
        editView.setup(viewportWidth, viewportHeight, imageUris, this, toolbar);

        templateSelector = findViewById(R.id.jigsaw_template_select);
        // The template menu is filled only when the presenter returns items, but the click
        // listener is attached either way.
        List<MenuItem> items = presenter.getMenuItems();
        if(items != null) {
            JigsawMenuAdapter adapter = new JigsawMenuAdapter(this, items);
            templateSelector.setAdapter(adapter);
            templateSelector.selectFirstItem();
        }

        templateSelector.setOnItemClickListener(this);

        applyButton = findViewById(R.id.jigsaw_apply);
        applyButton.setOnClickListener(this);
        backButton = findViewById(R.id.jigsaw_back);
        backButton.setOnClickListener(this);

        requestCode = getIntent().getIntExtra("requestCode", 0);
    }

    /**
     * Renders the bitmap, writes it over any existing file at the new path, inserts a media store
     * row and then asks a fixed package to view it.
     */
    private void saveResultImage() {
        this.state = S_RENDERING;

        Bitmap result = this.editView.renderResult();
        presenter.startSave();
        String jigsawSavePath = JigsawUtils.createImagePath();

        File jigsawImage = new File(jigsawSavePath);
        if (jigsawImage.exists())
            jigsawImage.delete();

        try {
            FileOutputStream out = new FileOutputStream(jigsawImage);
            // Quality 100 is the highest JPEG setting. On a write error the partial file is
            // removed and nothing is registered.
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (IOException e) {
            e.printStackTrace();
            jigsawImage.delete();
            Toast.makeText(getApplicationContext(), R.string.save_picture_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // The row carries the file path in DATA plus the size and dimensions. DATE_TAKEN is in
        // milliseconds, while DATE_MODIFIED and DATE_ADDED are in seconds.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, jigsawImage.getName());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, jigsawImage.getName());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.WIDTH, result.getWidth());
        values.put(MediaStore.Images.ImageColumns.HEIGHT, result.getHeight());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.DATA, jigsawImage.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE, jigsawImage.length());

        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The viewer is launched only if the insert returned a Uri, and a failure to start it is
        // ignored.
        if (uri != null) {
            Intent intent = new Intent();
            intent.setData(uri);
            try {
                intent.setPackage("com.transsion.aigallery");
                intent.setAction("com.android.JIGSA.action.VIEW");
                startActivity(intent);
            } catch (Exception e) {
            }
        }

    }

    /**
     * Finishes the activity, so callers do nothing further after it.
     */
    void showLoadError() {
        Toast.makeText(getApplicationContext(), R.string.fail_to_load_image, Toast.LENGTH_LONG).show();
        this.finish();
    }

    protected String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Checks every permission without stopping early and returns true only if all of them are
     * held.
     */
    public boolean hasPermissions() {
        String[] permissions = getRequiredPermissions();
        boolean has_permissions = true;
        for (String permission : permissions) {
            if (!com.transsion.aigallery.utils.PermissionHelper.hasPermission(this, permission))
                has_permissions = false;
        }
        return has_permissions;
    }
}
