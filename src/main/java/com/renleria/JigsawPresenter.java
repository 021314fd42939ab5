package com.renleria;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the collage templates for one picture count and hands the chosen one to its Callback. The
 * config is a classpath resource beside this class, as are the covers that CoverImage reads:
 * {"templates": [{"thumb": drawable name, "cover": cover path, "width": w, "height": h,
 * "panes": [[left, top, right, bottom], ...]}, ...]}, sizes and rects in cover pixels.
 */
public class JigsawPresenter {
  private static final String TAG = "JigsawPresenter";

  public interface Callback {
    void onTemplateLoaded(Template template);
    void onSaveStarted();
  }

  private final Context context;
  private final Callback callback;
  private JSONArray templates;
  private List<MenuItem> menuItems;
  private CoverImage cover;

  public JigsawPresenter(Context context, Callback callback) {
    this.context = context;
    this.callback = callback;
  }

  /** False when the config is missing, unreadable or lists no template. */
  public boolean loadConfig(String path) {
    try (InputStream in = getClass().getResourceAsStream(path)) {
      if (in == null) {
        return false;
      }
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) {
        text.write(buffer, 0, n);
      }
      templates = new JSONObject(text.toString("UTF-8")).getJSONArray("templates");
      menuItems = new ArrayList<>();
      for (int i = 0; i < templates.length(); i++) {
        String thumb = templates.getJSONObject(i).getString("thumb");
        menuItems.add(new MenuItem(i, context.getResources().getIdentifier(thumb, "drawable",
            context.getPackageName()), R.drawable.jigsaw_item_selected));
      }
      return templates.length() > 0;
    } catch (IOException | JSONException e) {
      Log.e(TAG, "<loadConfig> " + path, e);
      return false;
    }
  }

  public List<MenuItem> getMenuItems() {
    return menuItems;
  }

  /** Builds the template at the index, freeing the previous one's cover, and reports it. */
  public void selectTemplate(int index) {
    try {
      JSONObject config = templates.getJSONObject(index);
      List<Pane> panes = new ArrayList<>();
      JSONArray rects = config.getJSONArray("panes");
      for (int i = 0; i < rects.length(); i++) {
        JSONArray r = rects.getJSONArray(i);
        panes.add(new Pane(new Rect(r.getInt(0), r.getInt(1), r.getInt(2), r.getInt(3))));
      }
      release();
      cover = new CoverImage(config.getString("cover"), config.getInt("width"), config.getInt("height"));
      callback.onTemplateLoaded(new Template(cover, panes));
    } catch (JSONException e) {
      Log.e(TAG, "<selectTemplate> " + index, e);
    }
  }

  /** Reports the start of a save, once the collage is rendered and before it is written. */
  public void startSave() {
    callback.onSaveStarted();
  }

  public void release() {
    if (cover != null) {
      cover.release();
      cover = null;
    }
  }
}
