/*
 * Wraps a native image-editing engine behind a handle that init creates; most public methods pass
 * that handle to a native_ wrapper and request a GL render when the picture may change. openImage
 * decodes a file in Java, rotates it and scales it into a surface-sized fit bitmap and a
 * 1.5×-surface apply bitmap before passing both to native code. GlRenderer drives surfaceCreated,
 * surfaceChanged and drawFrame on the GL thread, and surfaceChanged must run before openImage
 * because it supplies the sizes. Native events return through App_Callbk as Handler messages, and
 * a spotlight runs an AnimThread that requests renders until stopped.
 */
package com.lorvitec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.ImageUtils;
import com.common.XAspectRatio;

public class XImgEngine
{
    //
    //	静态常量
    //
    private static int animDelayMs = 30;
    /**
     * animDelayMs is the sleep between AnimThread render requests, at most about 33 per second;
     * stopTimeoutMs caps how long stopAnim waits for that thread.
     */
    private static int stopTimeoutMs = 1000;

    //
    //	成员变量
    //
    private long engineHandle = 0;
    /**
     * context supplies the AssetManager for native_Init and doFilter, so both need init to have
     * run first.
     */
    private Context context = null;
    private XGlSurfaceView surfaceView = null;
    /**
     * Last size from surfaceChanged; openImage derives its fit and apply sizes from it, so both
     * stay 0 until the surface has been sized.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Cleared by uninit, after which neither App_Callbk nor the spotlight-stopped notice sends
     * anything.
     */
    private Handler handler = null;	//use to send app-defined messages
    /**
     * Java-side record of the active effect: 49154 marks a started spotlight, and 0 means none.
     */
    private int effectId = 0;
    /**
     * Reused by every getDisplayRect call, so concurrent calls share this buffer.
     */
    private long[] rectValues = new long[4];
    /**
     * Non-null only between startAnim and stopAnim; a new thread is made for each start.
     */
    private AnimThread animThread = null;

    //
    //	Native接口声明
    //
    public long native_Init(/*in*/Object assetManager) { return XImgEngineNative.init(this, assetManager); }						//初始化编辑器引擎
    /**
     * Each native_ method forwards its arguments, with this engine first, to the matching static
     * method of XImgEngineNative and returns its result unchanged.
     */
    public int native_Uninit(/*in*/long hEditor) { return XImgEngineNative.uninit(this, hEditor); }						//反初始化编辑器引擎
    public int native_onSurfaceCreated(/*in*/long hEditor) { return XImgEngineNative.onSurfaceCreated(this, hEditor); }
    public int native_onSurfaceChanged(/*in*/long hEditor, /*in*/int width, /*in*/int height) { return XImgEngineNative.onSurfaceChanged(this, hEditor, width, height); }
    public int native_onDrawFrame(/*in*/long hEditor) { return XImgEngineNative.onDrawFrame(this, hEditor); }
    public int native_OpenImgBmp(/*in*/long hEditor, /*in*/String lpFilePath, /*in*/long lRotation,
    		/*in*/long lWidth, /*in*/long lHeight, /*in*/Object lpFitBitmap, /*in*/Object lpApplyBitmap) { return XImgEngineNative.openImgBmp(this, hEditor, lpFilePath, lRotation, lWidth, lHeight, lpFitBitmap, lpApplyBitmap); }			//打开Image or Bmp
    public int native_CloseImg(/*in*/long hEditor) { return XImgEngineNative.closeImg(this, hEditor); }						//关闭Image or Bmp
    public int native_isOpened(/*in*/long hEditor) { return XImgEngineNative.isOpened(this, hEditor); }						//是否已打开图片
    public int native_GetImgDisplayRect(/*in*/long hEditor, /*out*/long[] lpRect) { return XImgEngineNative.getImgDisplayRect(this, hEditor, lpRect); }		//获取当前图片显示区域
    public long native_GetCurrApplyJpgSize(/*in*/long hEditor) { return XImgEngineNative.getCurrApplyJpgSize(this, hEditor); }					//获取图片jpg的大小
    public int native_GetCurrFitBmp(/*in*/long hEditor, /*in*/Object lpBitmap) { return XImgEngineNative.getCurrFitBmp(this, hEditor, lpBitmap); }			//获取当前Fit Bitmap
    public int native_GetCurrApplySize(/*in*/long hEditor, /*out*/long[] param) { return XImgEngineNative.getCurrApplySize(this, hEditor, param); }	//获取当前Image or Bmp大小
    public int native_GetCurrApplyBmp(long hEditor, Object lpBitmap) { return XImgEngineNative.getCurrApplyBmp(this, hEditor, lpBitmap); }		//获取当前Image or Bmp数据
    public int native_EffectEnter(/*in*/long hEditor, /*in*/int lEffectId, /*in*/long[] lp64Param) { return XImgEngineNative.effectEnter(this, hEditor, lEffectId, lp64Param); }											//进入特效
    public int native_EffectExit(/*in*/long hEditor, /*in*/boolean bUpdate) { return XImgEngineNative.effectExit(this, hEditor, bUpdate); }											//退出特效
    public int native_EffectAppendExt(/*in*/long hEditor, /*in*/int lEffectId, /*in*/long[] lp64Param, /*in*/Object lpExtraBmp) { return XImgEngineNative.effectAppendExt(this, hEditor, lEffectId, lp64Param, lpExtraBmp); }	//添加特效
    public int native_GetCurrEffectId(/*in*/long hEditor) { return XImgEngineNative.getCurrEffectId(this, hEditor); }												//获取当前特效id
    public long native_GetUndoSteps(/*in*/long hEditor) { return XImgEngineNative.getUndoSteps(this, hEditor); }													//获取可Undo步数
    public long native_GetRedoSteps(/*in*/long hEditor) { return XImgEngineNative.getRedoSteps(this, hEditor); }													//获取可Redo步数
    public int native_Undo(/*in*/long hEditor) { return XImgEngineNative.undo(this, hEditor); }															//Undo
    public int native_Redo(/*in*/long hEditor) { return XImgEngineNative.redo(this, hEditor); }															//Redo
    public int native_SetEffectParam(/*in*/long hEditor, /*in*/int lEffectId,
    		/*in*/long[] lp64Param, /*in*/long l64Param, /*in*/String[] lpString) { return XImgEngineNative.setEffectParam(this, hEditor, lEffectId, lp64Param, l64Param, lpString); }						//设置特效参数
    public int native_GetCurrApplyJpgData(/*in*/long hEditor, /*in*/byte[] lpJpgData) { return XImgEngineNative.getCurrApplyJpgData(this, hEditor, lpJpgData); }									//获取当前Image or Bmp jpg Data
    public int native_ShotlightStart(/*in*/long hEditor, /*in*/String lpKernelFilePath, /*in*/long piStopTimeOut) { return XImgEngineNative.shotlightStart(this, hEditor, lpKernelFilePath, piStopTimeOut); }		//启动
    public int native_ShotlightStop(/*in*/long hEditor) { return XImgEngineNative.shotlightStop(this, hEditor); }													//停止
    public int native_DoFilter(/*in*/long sdkHandle, 
    		/*in*/Object assetManager, /*in*/long[] pEffectParam, /*in*/String[] pEffectString, 
    		/*in*/Object srcFitBmp, /*in*/Object dstFitBmp) { return XImgEngineNative.doFilter(this, sdkHandle, assetManager, pEffectParam, pEffectString, srcFitBmp, dstFitBmp); }		//处理滤镜
    public int native_DoFaceBeauty(/*in*/Object srcBmp, /*in*/Object dstBmp,
    		/*int32_t*/long lWhiting, /*in*/long lSmoothing, /*in*/long lBigEye) { return XImgEngineNative.doFaceBeauty(this, srcBmp, dstBmp, lWhiting, lSmoothing, lBigEye); }										//处理美颜

    //
    //	对外接口
    //
    //处理滤镜
    public int doFilter(long sdkHandle, long[] effectParams, String[] effectStrings, Bitmap srcBmp, Bitmap dstBmp)
    {
        // A null or zero-sized source returns 2 without reaching native code.
        if (null == srcBmp)
        {
            return 2;
        }
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();
        if (width <= 0 || height <= 0)
        {
            return 2;
        }
        Log.i("Gallery2/XImgEngine", String.format("<DoFilter> ==>Enter, width=%d, height=%d", width, height));
        // Needs init to have set context, because the AssetManager comes from it.
        int res = native_DoFilter(sdkHandle, this.context.getAssets(), effectParams, effectStrings, srcBmp, dstBmp);
        Log.i("Gallery2/XImgEngine", String.format("<DoFilter> <==Exit, res=0x%x", res));
        return res;
    }

    //处理美颜
    public int doFaceBeauty(Bitmap srcBmp, Bitmap dstBmp, long whiting, long smoothing, long bigEye)
    {
        int width;
        int height;
        // Any exception while reading the size, such as from a null srcBmp, returns 2 and skips
        // native code.
        try
        {
            width = srcBmp.getWidth();
            height = srcBmp.getHeight();
        }catch (Exception e)
        {
            Log.e("Gallery2/XImgEngine", "<DoFaceBeauty> getWidth/getHeight exception!");
            e.printStackTrace();
            return 2;
        }
        Log.i("Gallery2/XImgEngine", String.format("<DoFilter> ==>Enter, width=%d, height=%d", width, height));
        int res = native_DoFaceBeauty(srcBmp, dstBmp, whiting, smoothing, bigEye);
        Log.i("Gallery2/XImgEngine", String.format("<DoFilter> <==Exit, res=0x%x", res));
        return res;
    }

    //初始化编辑器引擎
    public int init(Context ctx, Handler msghandler)
    {
    	this.context = ctx;
    	this.handler = msghandler;
    	// The handle is stored as returned; init returns 0 whatever native_Init gives.
    	engineHandle = native_Init(this.context.getAssets());
    			
        return 0;
    }

    //反初始化编辑器引擎
    public int uninit()
    {
        int res = 0;
        // A running spotlight thread is stopped first: it posts to the handler cleared below.
        stopSpotlight();

        // A last render is requested while surfaceView is still set; afterwards the handle is 0
        // and later requestRender calls do nothing.
        requestRender();

        res = native_Uninit(engineHandle);
        engineHandle = 0;
        this.handler = null;
        this.surfaceView = null;

        return res;
    }

    //设置GLSurfaceView引用
    public void setSurfaceView(XGlSurfaceView sview)
    {
    	this.surfaceView = sview;
    }

    //打开图片文件
    public int openImage(String imgPath, long rotDegree)
    {
    	//建临时bitmap
    	Matrix tempMtx = new Matrix();
    	long orgDecodeTime = 0;
    	long decodeTime = 0;
    	long rotTime = 0;
    	long calcOrgWHTime = 0;
    	long fitTime = 0;
    	long applyTime = 0;
    	BitmapFactory.Options opts = null;
    	int orgW = 0;
    	int orgH = 0;
    	int decW = 0;
    	int decH = 0;
    	int decSampleRate = 1;
    	Bitmap decBmp = null;
    	Bitmap rotBmp = null;
    	ImageUtils.Size fitSize = null;
    	Bitmap fitBmp = null;
    	Canvas fitCanvas = null;
    	ImageUtils.Size applySize = null;
    	Bitmap applyBmp = null;
    	Canvas applyCanvas = null;

    	orgDecodeTime = System.currentTimeMillis();
    	opts = new BitmapFactory.Options();
    	// The first pass reads only the bounds, so no pixels are allocated; a width or height of 0
    	// or less returns 4104.
    	opts.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(imgPath, opts);
    	if (opts.outWidth <= 0 || opts.outHeight <= 0)
    	{
    		Log.i("Gallery2/XImgEngine", String.format("<OpenImgFile> fail to decode file: %s width and height", imgPath));	
    		return 4104;
    	}

    	//decode file and create bitmap
	if (90 == rotDegree || 270 == rotDegree)
	{
    		// For 90 or 270 degrees the width and height swap, so orgW and orgH describe the image
    		// as shown after rotation.
    		orgW = opts.outHeight;
    		orgH = opts.outWidth;
    	}else
	{
    		orgW = opts.outWidth;
    		orgH = opts.outHeight;
    	}
    	calcOrgWHTime = System.currentTimeMillis();
    	// Also returns 4104 when XAspectRatio.compare places orgH:orgW above 50:1 or below 1:50.
    	if (XAspectRatio.create(orgH, orgW).compare(XAspectRatio.create(50, 1)) == 1
    		|| XAspectRatio.create(orgH, orgW).compare(XAspectRatio.create(1, 50)) == -1)
    	{
    		Log.i("Gallery2/XImgEngine", String.format("<OpenImgFile> abnormal AspectRatio: %s width and height", imgPath));	
    		return 4104;
    	}
    	// fitSize is computed for the surface and applySize for a box 1.5 times its width and
    	// height, both from orgW and orgH.
    	fitSize = ImageUtils.calcFitSize(surfaceWidth, surfaceHeight, orgW, orgH);
    	applySize = ImageUtils.calcFitSize((int)(surfaceWidth * 1.5f), (int)(surfaceHeight * 1.5f), orgW, orgH);
   	decW = orgW;
        decH = orgH;
	// Halves the decode size while both halves still cover applySize, doubling the sample rate
	// each step; for 4000×3000 with applySize 1000×750 it goes 2000×1500, then 1000×750, and stops
	// at rate 4.
	while((decW / 2) >= applySize.width
    		&& (decH / 2) >= applySize.height)
	{
		decW = decW / 2;
        	decH = decH / 2;
        	decSampleRate = decSampleRate * 2;
	}
    	// The second pass decodes pixels at that sample rate; a null result returns 4104.
    	opts.inJustDecodeBounds = false;
    	opts.inSampleSize = decSampleRate;
    	decBmp = BitmapFactory.decodeFile(imgPath, opts);
    	if (null == decBmp)
    	{
    		Log.i("Gallery2/XImgEngine", String.format("<OpenImgFile> fail to decoding file: %s ", imgPath));	
    		return 4104;
    	}
    	decodeTime = System.currentTimeMillis();

    	//rotate
    	rotBmp = ImageUtils.rotateBitmap(decBmp, rotDegree);
    	rotTime = System.currentTimeMillis();

    	//fit size
    	fitBmp = Bitmap.createBitmap(fitSize.width, fitSize.height, Bitmap.Config.ARGB_8888);
    	fitCanvas = new Canvas(fitBmp);
    	tempMtx.reset();
    	// Scales from decW×decH, the rotated size halved once per sample step, onto the fit size;
    	// the apply bitmap below is scaled the same way.
    	tempMtx.postScale(1.0f*fitSize.width/(float)decW, 1.0f*fitSize.height/(float)decH);
    	fitCanvas.drawBitmap(rotBmp, tempMtx, null);
    	fitTime = System.currentTimeMillis();

    	//apply size
    	applyBmp = Bitmap.createBitmap(applySize.width, applySize.height, Bitmap.Config.ARGB_8888);
    	applyCanvas = new Canvas(applyBmp);
    	tempMtx.reset();
    	tempMtx.postScale(1.0f*applySize.width/(float)decW, 1.0f*applySize.height/(float)decH);
    	applyCanvas.drawBitmap(rotBmp, tempMtx, null);
    	applyTime = System.currentTimeMillis();

    	//log
    	Log.i("Gallery2/XImgEngine", String.format(
    			"<OpenImgFile> orgSize=(%d, %d), decSize=(%d, %d), lSampleScale=%d, fitSize=(%d, %d), applySize=(%d, %d), orgWHTime=%dms, decTime=%dms, rotTime=%dms, fitTime=%dms, applyTime=%dms", 
    			orgW, orgH, decW, decH,
    			decSampleRate, fitSize.width, fitSize.height, applySize.width, applySize.height,
    			(calcOrgWHTime - orgDecodeTime),
    			(decodeTime - calcOrgWHTime),
    			(rotTime - decodeTime),
    			(fitTime - rotTime),
    			(applyTime - fitTime)));

        // Native code receives the path, the rotation, the unsampled rotated size and both scaled
        // bitmaps; the Java bitmaps are recycled before the result is returned.
        long lRet = native_OpenImgBmp(engineHandle, imgPath, rotDegree, orgW, orgH, fitBmp, applyBmp);

        requestRender();
        // Opening an image clears the tracked effect.
        effectId = 0;

        decBmp.recycle();
        rotBmp.recycle();
        fitBmp.recycle();
        applyBmp.recycle();

        // The cast keeps the low 32 bits of the native result.
        return (int) (lRet&0xFFFFFFFF);
    }

    //关闭Image or Bmp
    public int closeImage()
    {
        //停止动效
        stopSpotlight();
        // Renders once after the spotlight stops and again after the image closes.
        requestRender();

        //关闭图片
        int res = native_CloseImg(engineHandle);

        requestRender();
        effectId = 0;

        return res;
    }

    //是否已打开图片
    public boolean isOpened()
    {
        // Any non-zero native result counts as opened.
        return (0 == native_isOpened(engineHandle)) ? false : true;
    }

    //获取当前图片显示区域
    public int getDisplayRect(Rect rc)
    {
        int res = native_GetImgDisplayRect(engineHandle, rectValues);
        // The native call fills left, top, right, bottom in that order, and each cast keeps the
        // low 32 bits.
        rc.left = (int)(rectValues[0]&0xFFFFFFFF);
        rc.top = (int)(rectValues[1]&0xFFFFFFFF);
        rc.right = (int)(rectValues[2]&0xFFFFFFFF);
        rc.bottom = (int)(rectValues[3]&0xFFFFFFFF);
        return res;
    }

    //获取jpg的大小
    public long getApplyJpgSize()
    {
        return native_GetCurrApplyJpgSize(engineHandle);
    }

    //获取Fit Bitmap
    public int getFitBitmap(Bitmap bmp)
    {
        return native_GetCurrFitBmp(engineHandle, bmp);
    }

    //获取当前Image or Bmp大小
    public int getApplySize(long[] size)
    {
        return native_GetCurrApplySize(engineHandle, size);
    }

    //获取当前Image or Bmp数据
    public int getApplyBitmap(Object bmp)
    {
        return native_GetCurrApplyBmp(engineHandle, bmp);
    }

    //进入特效
    public int enterEffect(int effId, long[] params)
    {
        int lRet = native_EffectEnter(engineHandle, effId, params);
        requestRender();

        // effectId is set even when native_EffectEnter fails.
        effectId = effId;

        return lRet;
    }

    //退出特效
    public int exitEffect(boolean bUpdate)
    {
        int lRet = native_EffectExit(engineHandle, bUpdate);
        requestRender();

        // Leaving an effect always resets effectId to 0, whatever the native result.
        effectId = 0;

        return lRet;
    }

    //特效追加操作
    public int appendEffect(int extEffId, long[] lParam, Bitmap extraBmp)
    {
        // Unlike enter and exit, appending requests no render; effectId still returns to 0.
        int lRet = native_EffectAppendExt(engineHandle, extEffId, lParam, extraBmp);
        effectId = 0;

        return lRet;
    }
    
    public int getEffectId()
    {
    	// Returns the tracked value only, with no native call.
    	return effectId;
    }

    //设置特效参数
    public int setEffectParam(long[] param, long value, String[] lpString)
    {
        // The effect id comes from native code rather than effectId, so the parameters go to
        // whichever effect native code has active.
        int effId = native_GetCurrEffectId(engineHandle);
        int lRet = native_SetEffectParam(engineHandle, effId, param, value, lpString);
        requestRender();

        return lRet;
    }

    //获取jpg data
    public int getApplyJpgData(byte[] lpJpgData)
    {
        return native_GetCurrApplyJpgData(engineHandle, lpJpgData);
    }

    //获取可Undo步数
    public long getUndoSteps()
    {
        return native_GetUndoSteps(engineHandle);
    }

    //获取可Redo步数
    public long getRedoSteps()
    {
        return native_GetRedoSteps(engineHandle);
    }

    //Undo
    public int undo()
    {
        return native_Undo(engineHandle);
    }

    //Redo
    public int redo()
    {
        return native_Redo(engineHandle);
    }

    //启动单点动效
    public int startSpotlight(String lpKernelFilePath, long piStopTimeOut)
    {
        int lRet = native_ShotlightStart(engineHandle, lpKernelFilePath, piStopTimeOut);
        // effectId becomes 49154 even on failure, so a later stopSpotlight still calls native
        // stop; the animation starts only when the result is 0.
        effectId = 49154;

        if (lRet == 0)
        {
            startAnim();
        }

        return lRet;
    }

    //停止单点动效
    public int stopSpotlight()
    {
        // The animation is stopped first, which can wait up to stopTimeoutMs, before native stop
        // is called.
        stopAnim();	//停止动画

        // Returns 0 without a native call when no spotlight is recorded.
        if (49154 == effectId)
        {
            int lRet = native_ShotlightStop(engineHandle);	//停止
            effectId = 0;
            return lRet;
        }

        return 0;
    }

    //复位特效: stops the spotlight and leaves the current effect
    public int resetEffect()
    {
        int lRet = stopSpotlight();
        effectId = 0;
        return lRet;
    }
    //请求主动渲染
    public int requestRender()
    {
    	// Does nothing when no surface view is set; always returns 0.
    	if (null != this.surfaceView)
    	{
        this.surfaceView.requestRender();
    	}
        return 0;
    }

    //
    //	GL线程调用的接口
    //
    public int surfaceCreated()
    {
        // Runs on the GL thread through GlRenderer, as do surfaceChanged and drawFrame.
        return native_onSurfaceCreated(engineHandle);
    }

    public int surfaceChanged(int width, int height)
    {
        // Stored before the native call, so openImage uses the new size whatever
        // native_onSurfaceChanged returns.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        return native_onSurfaceChanged(engineHandle, width, height);
    }

    public int drawFrame()
    {
        return native_onDrawFrame(engineHandle);
    }

    //
    //  for native code calls java callback(app defined messages)
    //
    public void App_Callbk(int estType, int estValue,
    		               int estParam1, int estParam2)
    {
    	// Posts what = 8192 + estType, arg1 = estValue and the two extra params as obj; for
    	// example, event 3 becomes 8195, and event 10 gives 8202, the same code as the
    	// spotlight-stopped message.
    	CallbackParams params = null;
    	Message msg = null;

    	Log.i("Gallery2/XImgEngine", String.format(
    			"<App_Callbk> event=%d, errCode=0x%x, param1=0x%x, param2=0x%x",
    			estType, estValue, estParam1, estParam2));

    	//send msg
    	if (null != this.handler)
    	{
    		params = new CallbackParams(estParam1, estParam2);
    		msg = this.handler.obtainMessage(8192 + estType,
    				                         estValue, 0, params);
    		this.handler.sendMessage(msg);
    	}

    	return;
    }

    /**
     * Message payload that carries the callback's two extra parameters.
     */
    public class CallbackParams
    {
    	public CallbackParams(int p1, int p2)
    	{
    		this.param1 = p1;
    		this.param2 = p2;
    	}
    	public int param1;
    	public int param2;
    }

    //
    //	private methods
    //
    private int startAnim()
    {
        // Starting again while a thread exists does nothing.
        if (null == animThread)
        {
        	animThread = new AnimThread();
        	animThread.startAnim();
        }
        return 0;
    }

    private int stopAnim()
    {
        if (null != animThread)
        {
        	animThread.stopAnim();
        	// Cleared so the next startAnim creates a fresh thread, since a Thread can be started
        	// only once.
        	animThread = null;
        }
        return 0;
    }

    //
    //	private classes
    //
    class AnimThread extends Thread
    {
        //
        // 线程是否需要继续
        //
        private volatile boolean running = false;
        /**
         * stopLock exists only while stopAnim runs; run notifies it on exit so stopAnim can return
         * before the timeout.
         */
        private Object stopLock = null;

        //
        // 构造函数
        //
        public AnimThread()
        {
        }

        //
        // startAnim()
        //
        public boolean startAnim()
        {
            // Refuses a second start, because Thread.start may be called only once.
            if (running)
            {
                return false;
            }
            Log.i("Gallery2/XImgEngine", "<AnimThread.startAnim> start animation...");
            running = true;
            this.start();
            return true;
        }

        //
        // stopAnim()
        //
        public void stopAnim()
        {
            if (running)
            {
                Log.i("Gallery2/XImgEngine", "<AnimThread.stopAnim> stopping animation...");
                // The lock is assigned before running is cleared, so the volatile write makes it
                // visible to run once run leaves its loop.
                stopLock = new Object();
                running = false;
                synchronized (stopLock)
                {
                	try
                	{
                		// The wait is bounded, so stopAnim returns after stopTimeoutMs even if no
                		// notify arrives.
                		stopLock.wait(stopTimeoutMs);
                	}catch(InterruptedException ex)
                	{
                		ex.printStackTrace();
                		Log.e("Gallery2/XImgEngine", "<AnimThread.stopAnim> exception");
                	}
                }
                stopLock = null;
                Log.i("Gallery2/XImgEngine", "<AnimThread.stopAnim> animation stopped!");
            }
        }

        //
        //	线程主体
        //
        @Override
        public void run()
        {
            long beginTime = System.currentTimeMillis();
            long endTime = 0;
            // Requests a render about every animDelayMs until stopAnim clears running; an
            // exception during sleep is printed and the loop continues.
            while (running)
            {
                XImgEngine.this.requestRender();
                try
                {
                    Thread.sleep(animDelayMs);
                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            }//!running

            //log
            endTime = System.currentTimeMillis();
            Log.d("Gallery2/XImgEngine", String.format("<AnimThread.run> done, totalTime=%dms", (endTime - beginTime)));
            //notify main code spotlight stoped
            Handler msgHandler = XImgEngine.this.handler;
            // Reports the stop as message 8202 (8192 + 10) when a handler is still set.
            if (null != msgHandler) {msgHandler.sendEmptyMessage(8192 + 10);}

            // Reads stopLock once so the notify uses the same object that was checked for null.
            Object lock = stopLock;
            if (null != lock) {synchronized(lock){lock.notify();}}
        }
    }
}
