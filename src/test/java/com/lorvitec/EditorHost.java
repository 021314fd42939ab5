package com.lorvitec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Starts the editor as the gallery's Edit menu does and plays the parts Robolectric lacks. */
class EditorHost {
    static final int WIDTH = 320;
    static final int HEIGHT = 400;

    /** A 200 x 100 picture, left half red and right half blue, in the camera folder and the store. */
    static File writePicture() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        dir.mkdirs();
        File file = new File(dir, "edit.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).scan(dir);
        return file;
    }

    /** The Intent of EditMenu.runAction for the stored picture at path. */
    static Intent editIntent(String path) {
        Application app = RuntimeEnvironment.getApplication();
        long id;
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[] {path}, null)) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        Intent intent = new Intent(app, ImgEditActivity.class);
        intent.setData(Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id));
        intent.putExtra("orientation", 0);
        intent.putExtra("mainMenu", false);
        return intent;
    }

    /**
     * Starts the editor on the picture with storage granted, then does what the GL thread does on
     * a device once the surface exists, and runs the messages that follow.
     */
    static ActivityController<ImgEditActivity> open(File picture) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ImgEditActivity> controller =
                Robolectric.buildActivity(ImgEditActivity.class, editIntent(picture.getAbsolutePath())).setup();
        XGlSurfaceView surface = find(controller.get().findViewById(R.id.surfaceview), XGlSurfaceView.class);
        surface.renderer.onSurfaceCreated(null, null);
        surface.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's messages until done holds, while background work goes on. */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Clicks item position of a menu strip (its first child holds the items). */
    static void clickItem(ImgEditActivity activity, int stripId, int position) {
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(stripId)).getChildAt(0);
        items.getChildAt(position).performClick();
        idle();
    }

    /** Presses the apply button, which must be enabled. */
    static void apply(ImgEditActivity activity) {
        org.junit.Assert.assertTrue(activity.findViewById(R.id.apply_btn).isEnabled());
        click(activity, R.id.apply_btn);
    }

    /** A one-finger drag over the preview from (x0, y0) to (x1, y1). */
    static void drag(ImgEditActivity activity, float x0, float y0, float x1, float y1) {
        View surface = find(activity.findViewById(R.id.surfaceview), XGlSurfaceView.class);
        long t = android.os.SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
        surface.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    static void click(ImgEditActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
