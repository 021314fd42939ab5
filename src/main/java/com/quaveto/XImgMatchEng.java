/*
 * Java side of the image matching engine. It owns a DetectEngine that initialize creates and
 * release uninitializes, and forwards batch, parsing and result calls to it. Engine calls return
 * 5, or 0 for count queries, when no engine exists, so initialize must run first. Native callbacks
 * arrive in App_Callbk and are posted as message 4097 to the handler given to setHandler.
 * DecodeHeifImgToFitinSize decodes a file near a target size, draws it into a bitmap of the fitted
 * size and copies the pixels and sizes into caller arrays.
 */
package com.quaveto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class XImgMatchEng
{
	private static final String TAG = "ImgMatch/XImgMatchEng";
	private Context context;
	/**
	 * Cleared by release; App_Callbk drops events while it is null.
	 */
	private Handler handler = null;
	private long[] timestamps = new long[2];
	
	/** =============== 核心引擎 =============== */
	private DetectEngine core;
	
	/**
	 * Called from native code; forwards cluster update events to the handler.
	 */
	public void App_Callbk(int nNotifyType, int errorCode, int param1, int param2)
	{
		// Every event is logged, including those dropped for lack of a handler.
		Log.i(TAG, String.format("<App_Callbk> event=%d, errCode=0x%x, param1=0x%x, param2=0x%x", nNotifyType, errorCode, param1, param2));
		
		if (null == handler)
		{
			return;
		}
		
		// Only event 4098 is forwarded; all others are only logged.
		switch (nNotifyType)
		{
		// cluster info update event
		case 4098:
		{
			Message message = Message.obtain();
			// cluster info update message
			message.what = 4097;
			message.obj = this;
			message.arg1 = param1;
			message.arg2 = param2;
			// The field is read once into a local because release() on another thread can clear it
			// at any time.
			Handler target = handler;
			if (null != target)
			{
				target.sendMessage(message);
			}
		}
		break;
		}
	}
	
	/**
	 * @param orgSize 原始图片宽高，数组需提前准备好
	 * @param decSize 解码图片缩放后的宽高，数组需提前准备好
	 * @param rgbData 缩放后的图片像素，数组需提前准备好
	 */
	public int DecodeHeifImgToFitinSize(String imgPath, int surfaceWidth, int surfaceHeight, int[] orgSize, int[] decSize, int[] rgbData)
	{
		long costTime = 0;
		Matrix matrix = new Matrix();
		long startTime = System.currentTimeMillis();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap tempBitmap;
		
		// 首先仅获取图片宽高
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set only outWidth and outHeight are filled and no pixels are
		// decoded, so the returned bitmap is null here.
		tempBitmap = BitmapFactory.decodeFile(imgPath, options);
		if ((options.outWidth <= 0) || (options.outHeight <= 0))
		{
			Log.i(TAG, String.format("<DecodeHeifImgToFitinSize> fail to decode file: %s width and height", imgPath));
			return 4104;
		}
		
		// 根据获取到的图片宽高计算显示的缩放比
		final int nImgWidth = options.outWidth;
		final int nImgHeight = options.outHeight;
		
		ImageMatchUtils.ScaledSize dspSize = ImageMatchUtils.computeScaledSize(surfaceWidth, surfaceHeight, nImgWidth, nImgHeight);
		
		// 计算sampleSize缩放比值
		int lSampleScale = 1;
		int tmpWidth = nImgWidth;
		int tmpHeight = nImgHeight;
		// Halves while both halves still cover the fitted size, giving the largest power-of-two
		// sample scale that stays at or above it. Example: 4000x3000 with a fitted size of 500x375
		// halves three times to 500x375 with scale 8.
		while ((tmpWidth / 2 >= dspSize.width) && (tmpHeight / 2 >= dspSize.height))
		{
			tmpWidth /= 2;
			tmpHeight /= 2;
			lSampleScale *= 2;
		}
		
		// 解码接近显示大小的图片
		options.inJustDecodeBounds = false;
		options.inSampleSize = lSampleScale;
		tempBitmap = BitmapFactory.decodeFile(imgPath, options);
		if (null == tempBitmap)
		{
			Log.i(TAG, String.format("<DecodeHeifImgToFitinSize> fail to decoding file: %s ", imgPath));
			return 4104;
		}
		
		// 缩放后的图片
		Bitmap fitinBmp = Bitmap.createBitmap(dspSize.width, dspSize.height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(fitinBmp);
		
		// 缩放矩阵
		matrix.reset();
		// Maps the estimated sampled size onto the fitted size; in the example above both factors
		// are 1.0.
		float zoomRatioW = dspSize.width * 1.0f / tmpWidth;
		float zoomRatioH = dspSize.height * 1.0f / tmpHeight;
		matrix.postScale(zoomRatioW, zoomRatioH);
		canvas.drawBitmap(tempBitmap, matrix, null);
		
		fitinBmp.getPixels(rgbData, 0, fitinBmp.getWidth(), 0, 0, fitinBmp.getWidth(), fitinBmp.getHeight());
		
		// orgSize and decSize need at least two slots each: index 0 holds the width, index 1 the
		// height.
		orgSize[0] = nImgWidth;
		orgSize[1] = nImgHeight;
		decSize[0] = fitinBmp.getWidth();
		decSize[1] = fitinBmp.getHeight();
		
		long endTime = System.currentTimeMillis();
		costTime = endTime - startTime;
		
		Log.i(TAG, String.format("<DecodeHeifImgToFitinSize> file=%s, surface=(%d, %d) orgSize=(%d, %d), decSize=(%d, %d), lSampleScale=%d, fitSize=(%d, %d), costTime=%dms",
				imgPath, surfaceWidth, surfaceHeight, nImgWidth, nImgHeight, tmpWidth, tmpHeight, lSampleScale, decSize[0], decSize[1], costTime));
		
		// Both bitmaps are recycled before returning; rgbData keeps its own copy of the pixels.
		tempBitmap.recycle();
		tempBitmap = null;
		
		fitinBmp.recycle();
		fitinBmp = null;
		
		return 0;
	}

	/**
	 * Release Engine
	 *
	 * @return errorCode
	 */
	public int release()
	{
		// Once core is null, later engine calls return their no-engine result.
		if (null != core)
		{
			core.uninitialize();
			core = null;
		}
		if (null != handler)
		{
			// Any 4097 messages still queued on the handler are removed.
			handler.removeMessages(4097);
			handler = null;
		}

		Log.d(TAG, "======== Exit XImgMatchEng 2019-04-16 14:30 ========");
		return 0;
	}

	/**
	 * Stop Parsing
	 *
	 * @return errCode
	 */
	public int stopParsing()
	{
		if (null == core)
		{
			return 5;
		}

		int ret = core.stopParsing();
		Log.i(TAG, String.format("<parsingStop> res=0x%x", ret));
		return ret;
	}

	/**
	 * Start Parsing
	 *
	 * @return errCode
	 */
	public int startParsing(int parseThread)
	{
		if (null == core)
		{
			return 5;
		}

		int ret = core.startParsing(parseThread);
		Log.i(TAG, String.format("<parsingStart> res=0x%x", ret));
		return ret;
	}

	/**
	 * Intialize
	 *
	 * @param context Context
	 * @return errCode
	 */
	public int initialize(Context context)
	{
		Log.d(TAG, "======== Enter XImgMatchEng 2019-04-16 14:30 ========");

		String cachePath = ImageMatchUtils.getCacheSubdir(context, "cache") + "img_features.data";
		Log.i(TAG, String.format("<initialize> cachePath=%s", cachePath));

		this.context = context;

		core = new DetectEngine();
		return core.initialize(this, 25, 7, 0.75f, 655);
	}

	public int matchCompare(byte[] imgFe0, byte[] imgFe1, int imgFeLen, byte[] imgFe0Eigen, byte[] imgFe1Eigen, int imgFe1EigenLen, float matchPct, int remark)
	{
		return native_matchCompare(imgFe0, imgFe1, imgFeLen, imgFe0Eigen, imgFe1Eigen, imgFe1EigenLen, matchPct, remark);
	}

	/**
	 * JNI机器视觉特征提取库接口
	 *
	 * @return errCode
	 */
	public int parseFeature(Bitmap srcOrg, Bitmap src64, int[] imgFe, byte[] imgFeEigen, byte[] imgHistogram)
	{
		return native_parseFeature(srcOrg, src64, imgFe, imgFeEigen, imgHistogram);
	}

	/**
	 * Begins appending images for the given batch.
	 *
	 * @return errCode
	 */
	public int bindRunState(ImageBatch runState)
	{
		if (null == core)
		{
			return 5;
		}
		// Pairs with cancelTask, which calls core.endAppend for the same run state.
		return core.beginAppend(runState);
	}

	/**
	 * Appends one image of the batch for feature extraction.
	 *
	 * @return errCode
	 */
	public int extractFeature(ImageBatch runState, int id, String imgPath)
	{
		if (null == core)
		{
			return 5;
		}
		return core.appendImage(runState, id, imgPath);
	}

	/**
	 * Fills the ids of dark images.
	 *
	 * @return number of dark images
	 */
	public int getDarkList(int[] imageIds)
	{
		if (null == core)
		{
			return 0;
		}
		long startTime = System.currentTimeMillis();
		// The count and ids come from core; the timing is used only for the log line.
		int darkCount = core.collectDark(imageIds);
		Log.d(TAG, "<getDarkList> darkCnt=" + darkCount + ", costTime=" + (System.currentTimeMillis() - startTime));
		return darkCount;
	}

	public int getBlurList(int[] imageIds)
	{
		if (null == core)
		{
			return 0;
		}
		long startTime = System.currentTimeMillis();
		int blurCount = core.collectPending(imageIds);
		Log.d(TAG, "<getBlurList> blurCnt=" + blurCount + ", costTime=" + (System.currentTimeMillis() - startTime));
		return blurCount;
	}

	/**
	 * Fills the current clusters of similar images.
	 *
	 * @return number of clusters
	 */
	public int getClusterList(ClusterInfo[] clusterInfos)
	{
		if (null == core)
		{
			return 0;
		}
		long startTime = System.currentTimeMillis();
		// The count comes from core.getResults; the timing is used only for the log line.
		int nClusterCount = core.getResults(clusterInfos);
		Log.d(TAG, "<getClusterList> clusterCnt=" + nClusterCount + ", costTime=" + (System.currentTimeMillis() - startTime));
		
		return nClusterCount;
	}
	
	/**
	 * setHandler
	 */
	public void setHandler(Handler handler)
	{
		// App_Callbk reads this field for each event, so it can be set before or after initialize.
		this.handler = handler;
	}

	/**
	 * cancelTask
	 *
	 * @return errCode
	 */
	public int cancelTask(ImageBatch runState)
	{
		if (null == core)
		{
			return 5;
		}
		return core.endAppend(runState);
	}

	public Context getContext()
	{
		return context;
	}

	public int getFeatureCount()
	{
		if (null == core)
		{
			return 5;
		}
		return core.clearImageList();
	}

	public int getImageCount()
	{
		if (null == core)
		{
			return 0;
		}
		int nImgCnt = core.getImageCount();
		Log.i(TAG, String.format("<getImageCount> nImgCnt=%d", nImgCnt));

		return nImgCnt;
	}

	//===============================================================================================================
	// Native Methods - 机器视觉接口

	/**
	 * JNI机器视觉特征提取库接口
	 */
	public int native_parseFeature(Object srcORg, Object src64, int[] imgFe, byte[] imgFeEigen, byte[] imgHistogram) { return XImgMatchNative.parseFeature(srcORg, src64, imgFe, imgFeEigen, imgHistogram); }

	/**
	 * Match Compare
	 */
	public int native_matchCompare(byte[] imgFe, byte[] src64, int srcOrg, byte[] imgFe0Eigen, byte[] imgFe1Eigen, int imgFE1EigenLen, float matchPct, int remark) { return XImgMatchNative.matchCompare(imgFe, src64, srcOrg, imgFe0Eigen, imgFe1Eigen, imgFE1EigenLen, matchPct, remark); }
}
