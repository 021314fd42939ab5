package com.quaveto;

import android.graphics.Bitmap;

/**
 * Stand-in for the native library "ximgmatcheng" (its two JNI calls, native_parseFeature and
 * native_matchCompare of XImgMatchEng), which cannot be had. Written from the callers: the
 * features it makes are read against the thresholds of DetectThread (dark: brightness <= 25 and
 * highBrightRatio < 200; blurred: blurness >= 7) and compared with ImgFeature.isMatched.
 */
final class XImgMatchNative
{
	private XImgMatchNative()
	{
	}

	/**
	 * Fills imgFe[0..2] with brightness (mean luma 0-255 of srcOrg), high-bright ratio (per mille
	 * of srcOrg pixels with luma >= 200) and blurness (0 sharp .. 14 flat, from the variance of
	 * the Laplacian of the luma), imgFeEigen with the RGB bytes of the 64x64 src64 and
	 * imgHistogram with 16 bins per channel, each scaled to 0..255 of the pixel count.
	 *
	 * @return 0, or 5 when an input is missing or too small
	 */
	static int parseFeature(Object srcOrg, Object src64, int[] imgFe, byte[] imgFeEigen, byte[] imgHistogram)
	{
		if (!(srcOrg instanceof Bitmap) || !(src64 instanceof Bitmap) || imgFe.length < 3)
		{
			return 5;
		}
		Bitmap org = (Bitmap) srcOrg;
		Bitmap small = (Bitmap) src64;
		int w = org.getWidth();
		int h = org.getHeight();
		int n = small.getWidth() * small.getHeight();
		if (w < 3 || h < 3 || imgFeEigen.length < n * 3 || imgHistogram.length < 48)
		{
			return 5;
		}

		int[] pixels = new int[w * h];
		org.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] luma = new int[pixels.length];
		long sum = 0;
		int bright = 0;
		for (int i = 0; i < pixels.length; ++i)
		{
			int p = pixels[i];
			luma[i] = (299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
			sum += luma[i];
			if (luma[i] >= 200)
			{
				++bright;
			}
		}
		double lapSum = 0;
		double lapSquares = 0;
		int lapCount = 0;
		for (int y = 1; y < h - 1; ++y)
		{
			for (int x = 1; x < w - 1; ++x)
			{
				int i = y * w + x;
				int lap = luma[i - 1] + luma[i + 1] + luma[i - w] + luma[i + w] - 4 * luma[i];
				lapSum += lap;
				lapSquares += (double) lap * lap;
				++lapCount;
			}
		}
		double mean = lapSum / lapCount;
		double variance = lapSquares / lapCount - mean * mean;
		imgFe[0] = (int) (sum / pixels.length);
		imgFe[1] = (int) (bright * 1000L / pixels.length);
		imgFe[2] = Math.max(0, 14 - (int) (Math.log(1 + variance) / Math.log(2)));

		int[] smallPixels = new int[n];
		small.getPixels(smallPixels, 0, small.getWidth(), 0, 0, small.getWidth(), small.getHeight());
		int[] bins = new int[48];
		for (int i = 0; i < n; ++i)
		{
			for (int c = 0; c < 3; ++c)
			{
				int v = (smallPixels[i] >> (16 - 8 * c)) & 0xFF;
				imgFeEigen[i * 3 + c] = (byte) v;
				++bins[c * 16 + (v >> 4)];
			}
		}
		for (int b = 0; b < 48; ++b)
		{
			imgHistogram[b] = (byte) (bins[b] * 255 / n);
		}
		return 0;
	}

	/**
	 * Two images are similar when their aspect ratios (x1000) differ by at most a tenth, their
	 * histograms overlap by at least matchPct, and at least matchPct of the RGB samples differ by
	 * at most 32. remark is taken but not used.
	 *
	 * @return 0 when similar, 1 otherwise
	 */
	static int matchCompare(byte[] rgb0, byte[] hist0, int aspect0, byte[] rgb1, byte[] hist1, int aspect1, float matchPct, int remark)
	{
		if (Math.abs(aspect0 - aspect1) * 10 > Math.max(aspect0, aspect1))
		{
			return 1;
		}
		int overlap = 0;
		int total = 0;
		for (int b = 0; b < hist0.length; ++b)
		{
			overlap += Math.min(hist0[b] & 0xFF, hist1[b] & 0xFF);
			total += hist0[b] & 0xFF;
		}
		if (total == 0 || overlap < matchPct * total)
		{
			return 1;
		}
		int close = 0;
		for (int i = 0; i < rgb0.length; ++i)
		{
			if (Math.abs((rgb0[i] & 0xFF) - (rgb1[i] & 0xFF)) <= 32)
			{
				++close;
			}
		}
		return close >= matchPct * rgb0.length ? 0 : 1;
	}
}
