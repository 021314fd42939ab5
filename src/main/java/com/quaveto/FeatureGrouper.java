/*
 * Sorts incoming features into clusters of similar images. groupFeature tries each existing
 * cluster in order. Failing that, it looks for a match among ungrouped features to start a new
 * two-member cluster, and otherwise parks the feature in the ungrouped pool. After each such call
 * it rebuilds clusterInfos from every cluster. fillClusterInfos copies that snapshot into caller
 * arrays, and clearAll empties all three collections.
 */
package com.quaveto;

import android.util.Log;

import java.util.ArrayList;

public class FeatureGrouper
{
    private static final String TAG = "ImgMatch/FeatureGrouping";

    /**
     * List order decides which cluster a feature joins when several would match.
     */
    protected final ArrayList<FeatureCluster> clusters = new ArrayList<FeatureCluster>();
    /**
     * Features that have matched nothing yet; a later feature that matches one of them pulls it
     * out into a new cluster.
     */
    protected final FeatureCluster ungrouped = new FeatureCluster();
    /**
     * Snapshot rebuilt at the end of every groupFeature call that passes the status check, and
     * read by fillClusterInfos under its monitor.
     */
    protected final ArrayList<ClusterInfo> clusterInfos = new ArrayList<ClusterInfo>();
    
    FeatureGrouper()
    {
    }
    
    /**
     * GroupFeature
     */
    int groupFeature(ImgFeature target, ImageBatch runState, float matchPct, int remark)
    {
        int nRes = 3; // no cluster joined, as appendMatchedFeature reports it
        
        // Only status 2 features are grouped; others return 5 and leave clusterInfos untouched.
        if (2 != target.getStatus())
        {
            return 5;
        }

        final int clusterCnt = clusters.size();
        for (int i = 0; i < clusterCnt; ++i)
        {
            //== 检测中退出，同步退出
            if (!runState.isRunning())
            {
                if (DebugFlags.isTraceLoggable())
                {
                    Log.d(TAG, "<GroupFeature> break running, i=" + i + ", clusterCnt=" + clusterCnt);
                }
                // After a stop nRes is still 3, and removeMatchedFeature returns null at once on a
                // stopped run, so target ends up in ungrouped.
                break;
            }

            //== 取得相似图片集
            FeatureCluster featureCluster = clusters.get(i);
            ImageMatchUtils.checkNotNull(featureCluster);

            //== 检查新图片是否与当前图片集相似
            nRes = featureCluster.appendMatchedFeature(target, runState, matchPct, remark);

            // Joined: the cluster infos below are rebuilt with the new member.
            if (0 == nRes)
            {
                break;
            }
        }

        //== 在没有找到相似集合情况下，则从未分类图片集获取相似图片
        ImgFeature other = 0 == nRes ? null : ungrouped.removeMatchedFeature(target, runState, matchPct, remark);
        if (other != null)
        {
            //== 如果能从未分类图片集中找到相似图片，则把相似图片从未分类集合中删除，并将两张图片同时加入到一个新的相似图片集合
            synchronized (clusters)
            {
                clusters.size();
                FeatureCluster cluster = new FeatureCluster();
                // target joins through appendMatchedFeature, which fills the cluster's featureIds
                // and representativeId for the pair.
                cluster.addFeature(other);
                cluster.appendMatchedFeature(target, runState, matchPct, remark);
                clusters.add(cluster);
            }
        }
        else if (0 != nRes)
        {
            //== 如果未分类图片集中也找不到相似图片则将新图片添加到未分类图片集
            ungrouped.addFeature(target);
        }

        //== 更新相似图片集合列表
        synchronized (clusterInfos)
        {
            clusterInfos.clear();
            int nClusterCnt = clusters.size();
            for (int i = 0; i < nClusterCnt; ++i)
            {
                FeatureCluster featureCluster = clusters.get(i);
                ImageMatchUtils.checkNotNull(featureCluster);

                ClusterInfo info = featureCluster.buildClusterInfo();
                clusterInfos.add(info);
            }
            // Returns 0 on every path past the status check, whether target joined a cluster,
            // started one or was parked.
            return 0;
        }
    }
    
    /**
     * Copies up to infos.length cluster snapshots and returns how many were copied; entries past
     * that count are left as they were.
     */
    public int fillClusterInfos(ClusterInfo[] infos)
    {
        synchronized (clusterInfos)
        {
            int num = clusterInfos.size();
            if (num >= infos.length)
            {
                num = infos.length;
            }
            for (int i = 0; i < num; ++i)
            {
                ClusterInfo sources = clusterInfos.get(i);
                ImageMatchUtils.checkNotNull(sources);
                if (null == infos[i] || infos[i].ids.length <= sources.count)
                {
                    // Example: with infos of length 2 and ids of length 4, the new slot gets size
                    // 5. With infos of length 10, it gets size 10. Existing entries are reused
                    // unless their ids are too short for the cluster.
                    int size = infos.length < sources.ids.length ? sources.ids.length + 1 : infos.length;
                    infos[i] = new ClusterInfo(size);
                }
                infos[i].count = sources.count;
                infos[i].representativeId = sources.representativeId;
                // Inclusive bound copies the count member ids plus the representative stored at
                // ids[count].
                for (int j = 0; j <= sources.count; ++j)
                {
                    infos[i].ids[j] = sources.ids[j];
                }
            }
            return num;
        }
    }
    
    void clearAll()
    {
        synchronized (clusters)
        {
            clusters.clear();
        }
        ungrouped.clearFeatures();
        synchronized (clusterInfos)
        {
            clusterInfos.clear();
        }
    }
}
