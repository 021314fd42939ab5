/*
 * Reads a JSON asset through JsonUtils and turns its "frames" array into Frame objects. Each Frame
 * holds background insets, an overlay path, a filter id and a list of Element text entries.
 * loadConfig fills the public frames list, which callers read directly, and clear empties it. A
 * failed read returns false and leaves any frames from an earlier load in place. A successful load
 * replaces them.
 */
package com.transsion.frame;

import android.content.res.AssetManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.transsion.watermark.util.JsonUtils;

/**
 * Class to read and parse a JSON configuration file about border.
 */
public class FrameConfig {
	
	/**
	 * Public and mutable. loadConfig clears and refills this same list instead of assigning a new
	 * one, so callers holding a reference see each reload.
	 */
	public ArrayList<Frame> frames;
	
	public FrameConfig() {
		frames = new ArrayList<>();
	}


	/**
	 * Loads border configuration from JSON file.
	 * 
	 * @param assetManager asset manager
	 * @param filename path and filename of the JSON config file
	 * @return true if loaded successfully
	 */
	public boolean loadConfig(final AssetManager assetManager, final String filename) {
		long now = System.currentTimeMillis();
		
		JSONObject json = JsonUtils.readJsonFromAssets(assetManager, filename);
		if (json == null) {
			Log.e("Gallery2/XFrameCfg", "<loadConfig> fail to read JSON config file");
			return false;
		}
		
		JSONArray framesArray = json.optJSONArray("frames");
		if (framesArray == null) {
			Log.e("Gallery2/XFrameCfg", "<loadConfig> fail to read border config");
			return false;
		}
		int framesCnt = framesArray.length();
		frames.clear();
		
		for (int i = 0; i < framesCnt; i++) {
			JSONObject frameJSON = framesArray.optJSONObject(i);
			
			Frame frameConfig = new Frame();
			// optString and optInt return "" and 0 for a missing key, so an absent key overwrites
			// the field's initializer. For example, an element without "size" ends up with size 0,
			// not 18.
			frameConfig.name = frameJSON.optString("name");
			frameConfig.overlayPath = frameJSON.optString("over_path");
			frameConfig.bgLeft = frameJSON.optInt("bg_left");
			frameConfig.bgRight = frameJSON.optInt("bg_right");
			frameConfig.bgTop = frameJSON.optInt("bg_top");
			frameConfig.bgBottom = frameJSON.optInt("bg_bottom");
			frameConfig.filterId = frameJSON.optInt("filter_id");
			
			// parse text elements
			JSONArray elementsArray = frameJSON.optJSONArray("elements");
			// A frame without an "elements" array keeps an empty list.
			if (elementsArray != null) {
				int elementCnt = elementsArray.length();
				for (int j = 0; j < elementCnt; j++) {
					JSONObject elementJSON = elementsArray.optJSONObject(j);
					
					Element element = new Element();
					element.text = elementJSON.optString("text");
					element.length = elementJSON.optInt("length");
					element.color = elementJSON.optString("color");
					element.left = elementJSON.optInt("left");
					element.right = elementJSON.optInt("right");
					element.top = elementJSON.optInt("top");
					element.bottom = elementJSON.optInt("bottom");
					element.align = elementJSON.optInt("align");
					element.font = elementJSON.optString("font");
					element.size = elementJSON.optInt("size");
					element.figureValid = elementJSON.optInt("figure_valid");
					element.figureColor = elementJSON.optString("figure_color");
					element.figureWidth = elementJSON.optInt("figure_width");
					
					frameConfig.elements.add(element);
				}
			}
			
			// add to list
			frames.add(frameConfig);
		}
		
		long elapsed = System.currentTimeMillis() - now;
		// The count is the number of frames just parsed, one per array entry, and the elapsed time
		// covers both reading and parsing.
		Log.e("Gallery2/XFrameCfg", String.format("<loadConfig> finished, loaded borderCnt=%d, costTime=%dms", frames.size(), elapsed));
		
		return true;
	}
	
	/**
	 * Clears all loaded config data.
	 */
	public void clear() {
		frames.clear();
	}
	
	/**
	 * This is a non-static inner class, so each instance needs an enclosing FrameConfig.
	 * loadConfig sets every field below from JSON, so the initial values matter only for frames
	 * built elsewhere.
	 */
	public class Frame {		
		public String name = "";
		public String overlayPath = "B.png";
		public int bgLeft = 0;
		public int bgRight = 0;
		public int bgTop = 0;
		public int bgBottom = 0;
		public int filterId = 0;
		
		public ArrayList<Element> elements;
		
		public Frame() {
			elements = new ArrayList<Element>();
		}
	}
	
	/**
	 * Each field is filled from the key with the matching snake_case name, for example figureValid
	 * from "figure_valid". The initial values here last only when an Element is created outside
	 * loadConfig.
	 */
	public class Element {
		public String text = "";
		public int length = 0;
		public String color = "#FF000000";
		
		public int left = 0;
		public int right = 0;
		public int top = 0;
		public int bottom = 0;
		public int align = 0;
		
		public String font = "default";
		public int size = 18;
		
		public int figureValid = 0;
		public String figureColor = "FF000000";
		public int figureWidth = 4;
	}
}
