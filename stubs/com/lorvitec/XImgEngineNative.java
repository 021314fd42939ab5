package com.lorvitec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the editor's native engine library "ximgeditor" (the native_* methods of
 * XImgEngine), which cannot be had. It keeps the working ("apply") picture and its undo steps,
 * reports events through XImgEngine.App_Callbk after the call has returned, as the engine does
 * (1 prepared, 2 image opened, 3 effect entered, 4 effect left, 5 undo, 6 redo, 8 parameter set,
 * 9 picture appended) and encodes the picture as JPEG for saving. Crop and rotate/flip change the
 * picture; the renderer's shader effects (adjust, filters, bokeh, beauty, spotlight) and the GL
 * preview are not rebuilt: they leave the picture as it is, and a frame is only cleared.
 */
final class XImgEngineNative {
    private static final Map<Long, XImgEngineNative> ENGINES = new HashMap<>();
    private static long nextHandle = 1;

    private final XImgEngine owner;
    private final List<Bitmap> steps = new ArrayList<>();
    private int current = -1;
    private int effectId;
    private long[] effectParams = new long[0];
    private long handle;
    private long angle;
    private boolean flipH;
    private boolean flipV;
    private int surfaceW;
    private int surfaceH;
    private boolean prepared;

    private XImgEngineNative(XImgEngine owner) {
        this.owner = owner;
    }

    private static XImgEngineNative get(long handle) {
        return ENGINES.get(handle);
    }

    private Bitmap picture() {
        return current < 0 ? null : steps.get(current);
    }

    /** Drops the redo steps and makes bmp the current picture. */
    private void push(Bitmap bmp) {
        while (steps.size() > current + 1) {
            steps.remove(steps.size() - 1);
        }
        steps.add(bmp);
        current++;
    }

    /** Sends the event from the main loop once the current call is over, as the render thread would. */
    private static void send(XImgEngine owner, int event) {
        new Handler(Looper.getMainLooper()).post(() -> owner.App_Callbk(event, 0, 0, 0));
    }

    static synchronized long init(XImgEngine owner, Object assetManager) {
        long handle = nextHandle++;
        XImgEngineNative e = new XImgEngineNative(owner);
        e.handle = handle;
        ENGINES.put(handle, e);
        return handle;
    }

    static synchronized int uninit(XImgEngine owner, long handle) {
        ENGINES.remove(handle);
        return 0;
    }

    static int onSurfaceCreated(XImgEngine owner, long handle) {
        return 0;
    }

    /** The engine can open pictures once the surface has a size. */
    static int onSurfaceChanged(XImgEngine owner, long handle, int width, int height) {
        XImgEngineNative e = get(handle);
        if (e == null) {
            return 1;
        }
        GLES20.glViewport(0, 0, width, height);
        e.surfaceW = width;
        e.surfaceH = height;
        if (!e.prepared) {
            e.prepared = true;
            send(owner, 1);
        }
        return 0;
    }

    static int onDrawFrame(XImgEngine owner, long handle) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        return 0;
    }

    static int openImgBmp(XImgEngine owner, long handle, String path, long rotation, long width, long height,
                          Object fitBitmap, Object applyBitmap) {
        XImgEngineNative e = get(handle);
        Bitmap apply = (Bitmap) applyBitmap;
        e.steps.clear();
        e.current = -1;
        e.push(apply.copy(Bitmap.Config.ARGB_8888, true));
        send(owner, 2);
        return 0;
    }

    static int closeImg(XImgEngine owner, long handle) {
        get(handle).steps.clear();
        get(handle).current = -1;
        return 0;
    }

    static int isOpened(XImgEngine owner, long handle) {
        XImgEngineNative e = get(handle);
        return e != null && e.current >= 0 ? 1 : 0;
    }

    /** The picture fitted and centred in the surface. */
    static int getImgDisplayRect(XImgEngine owner, long handle, long[] rect) {
        XImgEngineNative e = get(handle);
        Bitmap p = e.picture();
        if (p == null || e.surfaceW == 0 || e.surfaceH == 0) {
            rect[0] = rect[1] = rect[2] = rect[3] = 0;
            return 1;
        }
        float s = Math.min(e.surfaceW / (float) p.getWidth(), e.surfaceH / (float) p.getHeight());
        long w = Math.round(p.getWidth() * s);
        long h = Math.round(p.getHeight() * s);
        rect[0] = (e.surfaceW - w) / 2;
        rect[1] = (e.surfaceH - h) / 2;
        rect[2] = rect[0] + w;
        rect[3] = rect[1] + h;
        return 0;
    }

    private byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static long getCurrApplyJpgSize(XImgEngine owner, long handle) {
        XImgEngineNative e = get(handle);
        return e.picture() == null ? 0 : e.jpeg().length;
    }

    static int getCurrApplyJpgData(XImgEngine owner, long handle, byte[] data) {
        byte[] jpg = get(handle).jpeg();
        System.arraycopy(jpg, 0, data, 0, Math.min(jpg.length, data.length));
        return 0;
    }

    /** Draws the picture scaled into bmp. */
    static int getCurrFitBmp(XImgEngine owner, long handle, Object bmp) {
        Bitmap p = get(handle).picture();
        Bitmap dst = (Bitmap) bmp;
        new Canvas(dst).drawBitmap(p, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), null);
        return 0;
    }

    static int getCurrApplySize(XImgEngine owner, long handle, long[] size) {
        Bitmap p = get(handle).picture();
        size[0] = p.getWidth();
        size[1] = p.getHeight();
        return 0;
    }

    static int getCurrApplyBmp(XImgEngine owner, long handle, Object bmp) {
        return getCurrFitBmp(owner, handle, bmp);
    }

    static int effectEnter(XImgEngine owner, long handle, int id, long[] params) {
        XImgEngineNative e = get(handle);
        e.effectId = id;
        e.effectParams = new long[0];
        e.angle = 0;
        e.flipH = false;
        e.flipV = false;
        send(owner, 3);
        return 0;
    }

    /** Leaving with update makes a new undo step: cropped or turned for crop and rotate. */
    static int effectExit(XImgEngine owner, long handle, boolean update) {
        XImgEngineNative e = get(handle);
        if (update && e.picture() != null) {
            e.push(e.applied());
        }
        e.effectId = 0;
        send(owner, 4);
        return 0;
    }

    private Bitmap applied() {
        Bitmap p = picture();
        long[] q = effectParams;
        if (effectId == 0x2002 && q.length >= 4) {
            long[] r = new long[4];
            getImgDisplayRect(owner, handle, r);
            float s = p.getWidth() / (float) Math.max(1, r[2] - r[0]);
            int l = clamp((q[0] - r[0]) * s, p.getWidth() - 1);
            int t = clamp((q[1] - r[1]) * s, p.getHeight() - 1);
            int rr = clamp((q[2] - r[0]) * s, p.getWidth());
            int b = clamp((q[3] - r[1]) * s, p.getHeight());
            return Bitmap.createBitmap(p, l, t, Math.max(1, rr - l), Math.max(1, b - t));
        }
        if (effectId == 0x2001) {
            Matrix m = new Matrix();
            m.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
            m.postRotate(angle);
            return Bitmap.createBitmap(p, 0, 0, p.getWidth(), p.getHeight(), m, true);
        }
        return p.copy(Bitmap.Config.ARGB_8888, true);
    }

    private static int clamp(float v, int max) {
        return Math.max(0, Math.min(max, Math.round(v)));
    }

    /** The given full-size picture becomes the next undo step. */
    static int effectAppendExt(XImgEngine owner, long handle, int id, long[] params, Object bmp) {
        XImgEngineNative e = get(handle);
        e.push(((Bitmap) bmp).copy(Bitmap.Config.ARGB_8888, true));
        e.effectId = 0;
        send(owner, 9);
        return 0;
    }

    static int getCurrEffectId(XImgEngine owner, long handle) {
        return get(handle).effectId;
    }

    static long getUndoSteps(XImgEngine owner, long handle) {
        return Math.max(0, get(handle).current);
    }

    static long getRedoSteps(XImgEngine owner, long handle) {
        XImgEngineNative e = get(handle);
        return e.steps.size() - 1 - e.current;
    }

    static int undo(XImgEngine owner, long handle) {
        XImgEngineNative e = get(handle);
        if (e.current > 0) {
            e.current--;
        }
        send(owner, 5);
        return 0;
    }

    static int redo(XImgEngine owner, long handle) {
        XImgEngineNative e = get(handle);
        if (e.current < e.steps.size() - 1) {
            e.current++;
        }
        send(owner, 6);
        return 0;
    }

    /** Keeps the live parameters of the effect; they are used when the effect is left. */
    static int setEffectParam(XImgEngine owner, long handle, int id, long[] params, long count, String[] strings) {
        XImgEngineNative e = get(handle);
        e.effectParams = params.clone();
        if (id == 0x2001) {
            // [action, angle]: 0 reset, 1 turn to angle, 2 and 3 flip about the vertical or
            // horizontal axis.
            e.angle = params[0] == 0 ? 0 : params[1];
            e.flipH = params[0] != 0 && (e.flipH ^ params[0] == 2);
            e.flipV = params[0] != 0 && (e.flipV ^ params[0] == 3);
        }
        send(owner, 8);
        return 0;
    }

    static int shotlightStart(XImgEngine owner, long handle, String kernelPath, long stopTimeout) {
        return 0;
    }

    static int shotlightStop(XImgEngine owner, long handle) {
        return 0;
    }

    /** Copies src into a distinct writable dst (the filter itself is a shader of the renderer). */
    static int doFilter(XImgEngine owner, long filterId, Object assetManager, long[] params, String[] strings,
                        Object src, Object dst) {
        Bitmap d = (Bitmap) dst;
        if (d == src || !d.isMutable()) {
            return 0;
        }
        new Canvas(d).drawBitmap((Bitmap) src, null, new Rect(0, 0, d.getWidth(), d.getHeight()), null);
        return 0;
    }

    /** Copies src into dst (face beauty needs the native face detector). */
    static int doFaceBeauty(XImgEngine owner, Object src, Object dst, long whiting, long smoothing, long bigEye) {
        return doFilter(owner, 0, null, null, null, src, dst);
    }
}
