package com.transsion.watermark.util;

import android.content.res.AssetManager;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class JsonUtils {

    /**
     * @return the JSON object in the asset file, or null when it can't be read or parsed
     */
    public static JSONObject readJsonFromAssets(AssetManager assetManager, String fileName) {
        try (InputStream in = assetManager.open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("JsonUtils", "<readJsonFromAssets> " + fileName + ": " + e);
            return null;
        }
    }
}
