package com.lorvitec;

import android.content.Context;
import android.opengl.GLSurfaceView;

/** The editor's preview surface: an ES 2 surface drawn by the engine, only when asked. */
public class XGlSurfaceView extends GLSurfaceView {
    final GlRenderer renderer = new GlRenderer();

    public XGlSurfaceView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    public void setEngine(XImgEngine engine) {
        renderer.init(this, engine);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void destroy() {
        renderer.deinit();
        onPause();
    }
}
