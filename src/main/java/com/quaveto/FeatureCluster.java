/*
 * Holds one group of image features judged similar, guarding the member list and the derived id
 * list with separate monitors. appendMatchedFeature compares a candidate with each member in
 * order, adds it after the first match, then rebuilds featureIds and picks representativeId.
 * buildClusterInfo snapshots those derived values for readers. removeMatchedFeature pulls out the
 * first member that matches a candidate. Both scans stop early once the batch's run state reports
 * it is no longer running. addFeature only appends to the member list; featureIds and
 * representativeId change only when appendMatchedFeature succeeds.
 */
package com.quaveto;

import android.util.Log;

import java.util.ArrayList;

public class FeatureCluster
{
	private static final String TAG = "ImgMatch/FeatureCluster";

	/**
	 * Members in insertion order. addFeature, clearFeatures and the matching scans hold this
	 * list's own monitor.
	 */
	protected final ArrayList<ImgFeature> features = new ArrayList<ImgFeature>();
	/**
	 * Image ids of the members as of the last successful append, read by buildClusterInfo under
	 * this list's own monitor.
	 */
	protected final ArrayList<Integer> featureIds = new ArrayList<Integer>();
	/**
	 * Stays 0 until the first successful append sets it.
	 */
	protected int representativeId = 0;
	
	FeatureCluster()
	{
	}
	
	/**
	 * AddFeature
	 * @param feature
	 * @return
	 */
	int addFeature(ImgFeature feature)
	{
		synchronized (features)
		{
			features.add(feature);
			return 0;
		}
	}
	
	/**
	 * AppendMatchedFeature
	 * @param target
	 * @param runState
	 * @param matchPct
	 * @param remark
	 * @return
	 */
	int appendMatchedFeature(ImgFeature target, ImageBatch runState, float matchPct, int remark)
	{
		// 3 means no member matched or the scan was stopped; 0 means target joined the cluster.
		int result = 3;
		final int targetId = target.getImageId();
		final String targetPath = target.getImagePath();
		
		synchronized (features)
		{
			int featureCnt = features.size();
			for (int i = 0; i < featureCnt; ++i)
			{
				//== 检测中退出，同步退出
				if (!runState.isRunning())
				{
					if (DebugFlags.isTraceLoggable())
					{
						Log.d(TAG, "<appendMatchedFeature> break running, i=" + i + ", featureCnt=" + featureCnt);
					}
					// Result is still 3 here, so featureIds and representativeId are left as they
					// were.
					return result;
				}
				
				ImgFeature feature = features.get(i);
				ImageMatchUtils.checkNotNull(feature);
				// Target is added after the first matching member and the loop breaks, so a
				// candidate joins at most once.
				if (target.isMatched(feature, matchPct, remark))
				{
					//== 然后将数据添加到现有集合中。
					features.add(target);
					
					if (DebugFlags.isWarnLoggable())
					{
						Log.d(TAG, "<appendMatchedFeature> append into group, imgId=" + targetId + ", path=" + targetPath);
					}
					
					//== 判断为相似，成功返回
					result = 0;
					break;
				}
			}
		}
		
		/** 更新featureIds */
		if (0 == result)
		{
			synchronized (featureIds)
			{
				// Rebuilt from scratch over all members, including the one just added.
				featureIds.clear();
				int fitinImageId = -1;
				// Best brightness seen so far among members with blurness at most 7; starting at
				// -1 lets a brightness of 0 win.
				int fitinImageQ = -1;
				int brightess;
				int blurness;
				
				final int featureCnt = features.size();
				for (int i = 0; i < featureCnt; ++i)
				{
					ImgFeature imgFeature = features.get(i);
					ImageMatchUtils.checkNotNull(imgFeature);
					
					int imageId = imgFeature.getImageId();
					brightess = imgFeature.getBrightness();
					blurness = imgFeature.getBlurness();
					
					featureIds.add(imgFeature.getImageId());

					//== 选取不太模糊的图片中最亮的一张作为代表
					if (brightess > fitinImageQ && blurness <= 7)
					{
						// Strict greater-than keeps the earliest member on ties. Example: members
						// (brightness 40, blur 3), (90, 9), (60, 5) pick the third, since the
						// second is too blurry.
						fitinImageId = imageId;
						fitinImageQ = brightess;
					}
				}

				// When every member has blurness above 7, the first member becomes the
				// representative.
				if ((-1 == fitinImageId) && (featureCnt > 0))
				{
					fitinImageId = features.get(0).getImageId();
				}
				representativeId = fitinImageId;
			}
		}
		
		return result;
	}
	
	/**
	 * ClearFeatures
	 */
	void clearFeatures()
	{
		synchronized (features)
		{
			features.clear();
		}
	}
	
	/**
	 * buildClusterInfo
	 * @return
	 */
	ClusterInfo buildClusterInfo()
	{
		synchronized (featureIds)
		{
			final int cnt = featureIds.size();
			// One extra slot: ids holds the cnt member ids followed by representativeId at index
			// cnt. Example: ids 5, 8 with representative 8 give [5, 8, 8].
			ClusterInfo info = new ClusterInfo(cnt + 1);
			info.count = cnt;
			info.representativeId = representativeId;
			for (int i = 0; i < cnt; ++i)
			{
				info.ids[i] = featureIds.get(i);
			}
			info.ids[cnt] = representativeId;
			return info;
		}
	}
	
	ImgFeature removeMatchedFeature(ImgFeature target, ImageBatch runState, float matchPct, int remark)
	{
		ImgFeature result = null;
		// Returns the removed member, or null when none matched or the run was stopped; breaking
		// right after remove keeps the index valid.
		synchronized (features)
		{
			final int featureCnt = features.size();

			for (int i = 0; i < featureCnt; ++i)
			{
				if (!runState.isRunning())
				{
					if (DebugFlags.isTraceLoggable())
					{
						Log.d(TAG, "<removeMatchedFeature> break running, i=" + i + ", featureCnt=" + featureCnt);
					}
					break;
				}
				
				ImgFeature feature = features.get(i);
				ImageMatchUtils.checkNotNull(feature);
				if (target.isMatched(feature, matchPct, remark))
				{
					result = feature;
					features.remove(i);
					break;
				}
			}
		}
		return result;
	}
}
