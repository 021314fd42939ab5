/*
 * Bridges GLSurfaceView's GL-thread callbacks to an XImgEngine: init stores the engine, and each
 * surface and frame callback forwards to it and logs the result. After deinit the engine is null,
 * so callbacks only log a result of 0.
 */
package com.lorvitec;

import android.opengl.GLSurfaceView;

import com.common.LogUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GlRenderer implements GLSurfaceView.Renderer {
	private XGlSurfaceView surfaceView = null;
	private XImgEngine engine = null;
	

	public GlRenderer() {
	}

	/**
	 * Stores the references only and always returns 0.
	 */
	public int init(XGlSurfaceView sview, XImgEngine engine) {
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[Init] Enter");
		this.surfaceView = sview;
		this.engine = engine;
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[Init] Exit");
		return 0;
	}

	public int deinit() {
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[Deinit] Enter");
		this.surfaceView = null;
		this.engine = null;
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[Deinit] Exit");
		return 0;
	}

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[onSurfaceCreated] Enter");
		int res = 0;
		// With no engine bound the call is skipped and res stays 0.
		if (null != this.engine)
		{
			res = this.engine.surfaceCreated();
		}
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[onSurfaceCreated] Exit with res = "+res);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[onSurfaceChanged] Enter, width = " + width + " height = " + height);
		int res = 0;
		if (null != this.engine)
		{
			// The engine keeps this size and later uses it to size decoded images.
			res = this.engine.surfaceChanged(width, height);
		}
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[onSurfaceChanged] Exit with res = "+res);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[onDrawFrame] Enter");
		int res = 0;
		long bgTm = 0, edTm = 0;

		// Times the engine's drawFrame in milliseconds for the exit log, which is written on every
		// frame.
		bgTm = System.currentTimeMillis();
		if (null != this.engine)
		{
			res = this.engine.drawFrame();
		}
		edTm = System.currentTimeMillis() - bgTm;
		LogUtil.log("Gallery2/XGlRenderer", "Gallery2/XGlRenderer", "[onDrawFrame] Exit with res = "+res+" spendTime = "+edTm);

    }
}
