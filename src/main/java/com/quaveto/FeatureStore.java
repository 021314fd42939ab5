/*
 * Wraps FeatureDb around one database file in the app's external cache directory. It serializes
 * every save, load and removal on the FeatureDb instance, so calls made through this class never
 * overlap.
 */
package com.quaveto;

import android.content.Context;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;

public class FeatureStore
{
    static public final Object LOCK = new Object();

    private final FeatureDb featureDb;
    private XImgMatchEng engine;
    private String databasePath;
    
    FeatureStore(XImgMatchEng engine) {
        Context context = engine.getContext();
        this.engine = engine;
        
        File externalCacheDir = context.getExternalCacheDir();
        // When external cache is unavailable, databasePath stays null and FeatureDb is given a
        // null name.
        if (null != externalCacheDir)
        {
            databasePath = externalCacheDir.getAbsolutePath() + "/feature.db";
        }

        featureDb = new FeatureDb(context, databasePath);
        featureDb.setEngine(engine);
    }
    
    int saveFeature(ImgFeature feature)
    {
        if (null == featureDb)
        {
            return 5;
        }
        synchronized (featureDb)
        {
            return featureDb.saveFeature(feature);
        }
    }
    
    int loadFeatures(ImageBatch runState, SparseArray<ImgFeature> features)
    {
        if (null == featureDb)
        {
            return 0;
        }
        synchronized (featureDb)
        {
            return featureDb.loadAllFeatures(runState, features);
        }
    }
    
    int removeFeatures(ImageBatch runState, ArrayList<Integer> imgIdArr)
    {
        if (null == featureDb)
        {
            return 5;
        }
        synchronized (featureDb)
        {
            return featureDb.removeFeatures(runState, imgIdArr);
        }
    }
    
    void release()
    {
    }
}
