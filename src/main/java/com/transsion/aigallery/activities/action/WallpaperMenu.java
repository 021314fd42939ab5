/*
 * Sets the first selected item as wallpaper by asking WallpaperManager for its crop-and-set intent
 * and starting it.
 */
package com.transsion.aigallery.activities.action;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;

import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;
import com.transsion.aigallery.utils.AnalyticsLogger;

public class WallpaperMenu extends ActionHandler {

    public WallpaperMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        try {
            AnalyticsLogger.logSetWallpaper();
            // items must not be empty; get(0) is outside the try's catch, so an
            // IndexOutOfBoundsException from it would propagate.
            MediaItem item = items.get(0);
            MainApp app = MainApp.getInstance();
            Uri contentUri = item.getContentUri();
            WallpaperManager wm = WallpaperManager.getInstance(app.getApplicationContext());
            Intent intent = wm.getCropAndSetWallpaperIntent(contentUri);
            activity.startActivity(intent);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
