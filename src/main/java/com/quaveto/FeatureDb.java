/*
 * Persists image features in one SQLite table keyed by image id, through SQLiteOpenHelper at
 * schema version 1. saveFeature writes one feature by trying an update and then a replace.
 * loadAllFeatures reads every row back into ImgFeature objects tied to the engine given to
 * setEngine. removeFeatures deletes rows by id, checking the run state and a time budget on each
 * id. Results use codes such as 4104 when no database could be opened and 5 when a feature is not
 * ready.
 */
package com.quaveto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class FeatureDb extends SQLiteOpenHelper
{
    private static final String TAG = "ImgMatch/FeatureDB";

    private Context context;
    private String databaseName;
    /**
     * Handed to every ImgFeature built by loadAllFeatures; until setEngine is called those
     * features get a null engine.
     */
    private XImgMatchEng engine;
    
    FeatureDb(@Nullable Context context, String dbName)
    {
        // Version 1 with no cursor factory. The name is used as given, and a null name makes
        // SQLiteOpenHelper open an in-memory database.
        super(context, dbName, null, 1);
        this.context = context;
        this.databaseName = dbName;
    }
    
    int saveFeature(ImgFeature feature)
    {
        SQLiteDatabase db = null;

        // Only status 2 is saved; any other status returns 5 without opening the database.
        if (feature.getStatus() != 2)
        {
            Log.e(TAG, "<setFeatureData>: [ERROR] feature not ready, path=" + feature.getImagePath());
            return 5;
        }

        // Open failures are logged and turned into the 4104 result below instead of propagating.
        try
        {
            db = getWritableDatabase();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "<setFeatureData>: [ERROR] getWritableDatabase() " + e);
        }

        if (null == db) {
            return 4104;
        }

        long nUpdCnt = 0L;
        long lReplCnt = -1L;

        int imgId = feature.getImageId();
        ContentValues values = new ContentValues();
        values.put("image_id", imgId);
        values.put("brightness", feature.getBrightness());
        values.put("higbrightratio", feature.getHighBrightRatio());
        values.put("blurness", feature.getBlurness());
        values.put("aspectratio", feature.getAspectRatio());
        values.put("rgbdata", feature.getRgbData());
        values.put("histogram", feature.getHistogramData());
        
        // Update first so an existing row is rewritten in place; nUpdCnt is the number of rows
        // changed.
        nUpdCnt = db.update("Feature", values, "image_id = ?", new String[]{String.valueOf(imgId)});
        
        int nResult = 0;

        // Zero rows updated means no row has this id yet. replace returns -1 on failure, which
        // gives result 3; otherwise it returns the new row id and the result stays 0.
        if (nUpdCnt <= 0L)
        {
            //== 当更新失败时执行插入操作
            lReplCnt = db.replace("Feature", null, values);
            if (lReplCnt == -1L)
            {
                nResult = 3;
            }
        }

        db.close();

        if (DebugFlags.isDebugLoggable())
        {
            Log.d(TAG, "<setFeatureData> imageId=" + imgId + ", path=" + feature.getImagePath() + ", updateCnt=" + nUpdCnt + ", replaceRowId=" + lReplCnt);
        }

        return nResult;
    }
    
    /**
     * Fills arrFeature keyed by image id, so a repeated id overwrites the earlier entry. Returns
     * the map's size, which also counts entries that were already present before the call, and
     * returns 0 when no database can be opened.
     */
    int loadAllFeatures(ImageBatch runState, SparseArray<ImgFeature> arrFeature)
    {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        long startTime = System.currentTimeMillis();

        try
        {
            db = getReadableDatabase();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "<loadAllFeatures>: [ERROR] getReadableDatabase() " + e);
        }

        if (null == db)
        {
            return 0;
        }

        try
        {
            // Columns come back in COLUMNS order, so the indices 0 to 6 read below must follow
            // that array.
            cursor = db.query("Feature", COLUMNS, null, null, null, null, null);
            if (null != cursor)
            {
                while (cursor.moveToNext())
                {
                    //== 检测中退出，同步退出
                    if (!runState.isRunning())
                    {
                        if (DebugFlags.isTraceLoggable())
                        {
                            Log.d(TAG, "<loadAllFeatures> break running, readCnt=" + arrFeature.size());
                        }
                        // Rows already read are kept, so the returned count can be partial.
                        break;
                    }

                    int imgId = cursor.getInt(0);

                    int brightess = cursor.getInt(1);
                    int highBrightRatio = cursor.getInt(2);
                    int blurness = cursor.getInt(3);
                    int aspectRatio = cursor.getInt(4);

                    byte[] imgFeatureData = cursor.getBlob(5);
                    byte[] imgFeatureHistogram = cursor.getBlob(6);

                    ImgFeature feature = new ImgFeature(engine, imgId, brightess, highBrightRatio, blurness, aspectRatio, imgFeatureData, imgFeatureHistogram);
                    arrFeature.put(imgId, feature);
                }
            }
        }
        catch (Exception e)
        {
            // Query and read errors are logged and swallowed; rows loaded before the error still
            // count in the result.
            e.printStackTrace();
            Log.e(TAG, "<loadAllFeatures>: [ERROR] query() Exception: " + e);
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
                cursor = null;
            }
        }

        if (DebugFlags.isDebugLoggable())
        {
            long costTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, "<loadAllFeatures> loadedCnt=" + arrFeature.size() + ", costTime=" + costTime);
        }

        return arrFeature.size();
    }

    /**
     * Returns 0 whether it finishes, stops on the run state or runs out of time, and 4104 only
     * when the database can't be opened.
     */
    int removeFeatures(ImageBatch runState, ArrayList<Integer> imgIdArr)
    {
        SQLiteDatabase db = null;
        
        try
        {
            db = getWritableDatabase();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "<removeFeatureData>: [ERROR] getWritableDatabase() " + e);
        }
        
        if (null == db)
        {
            return 4104;
        }
        else
        {
            final int imgIdCnt = imgIdArr.size();
            long startTime = System.currentTimeMillis();
            int removeCnt = 0;

            for (int i = 0; i < imgIdCnt; ++i)
            {
                if (!runState.isRunning())
                {
                    if (DebugFlags.isTraceLoggable())
                    {
                        Log.d(TAG, "<removeFeatureData> break running, i=" + i + ", imgIdCnt=" + imgIdCnt);
                    }
                    break;
                }

                //== 超时退出，保存进度
                long costTime = System.currentTimeMillis() - startTime;
                // Budget of 1500 ms, measured from before the first delete; ids after the cut-off
                // stay in the table.
                if (costTime > 1500L)
                {
                    if (DebugFlags.isDebugLoggable())
                    {
                        Log.d(TAG, "<removeFeatureData> remove timeout");
                    }
                    break;
                }

                //== 遍历处理
                int imgId = imgIdArr.get(i);
                int nAffectRows = db.delete("Feature", "image_id = ?", new String[]{String.valueOf(imgId)});
                // Counts attempts, not rows: an id with no row still adds one, while nAffectRows
                // is 0 for it.
                ++removeCnt;

                if (DebugFlags.isDebugLoggable())
                {
                    Log.d(TAG, "<removeFeatureData> imageId=" + imgId + ", removeCnt=" + nAffectRows);
                }
            }

            db.close();

            if (DebugFlags.isDebugLoggable())
            {
                Log.d(TAG, "<removeFeatureData> totalRemoveCnt=" + removeCnt);
            }

            return 0;
        }
    }
    
    void setEngine(XImgMatchEng engine) {
        this.engine = engine;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order here matches COLUMNS and the indices read in loadAllFeatures. image_id is
        // the integer primary key, which replace uses to find an existing row.
        String sql = "create table Feature(image_id integer primary key, ";
        sql = sql + "brightness integer, ";
        sql = sql + "higbrightratio integer, ";
        sql = sql + "blurness integer, ";
        sql = sql + "aspectratio integer, ";
        sql = sql + "rgbdata BLOB, ";
        sql = sql + "histogram BLOB )";
    
        if (DebugFlags.isDebugLoggable())
        {
            Log.d(TAG, "<onCreate> SQL = " + sql);
        }
        try
        {
            db.execSQL(sql);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            Log.e(TAG, "<onCreate> [ERROR] fail to create table");
            // Rethrown so the open call that triggered creation fails as well.
            throw e;
        }
    
        if (DebugFlags.isDebugLoggable())
        {
            Log.d(TAG, "<onCreate> create feature table successful");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only logs; the schema is left unchanged.
        if (DebugFlags.isDebugLoggable())
        {
            Log.d(TAG, "<onUpgrade> oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        }
    }

    /**
     * Read order that fixes the cursor indices 0 to 6 in loadAllFeatures.
     */
    private static final String[] COLUMNS = new String[]{"image_id", "brightness", "higbrightratio", "blurness", "aspectratio", "rgbdata", "histogram"};
}
