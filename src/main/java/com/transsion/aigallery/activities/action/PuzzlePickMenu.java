/*
 * Opens the gallery in "action_puzzle" mode with a selection limit of 2 to 9 items, the same range
 * PuzzleMenu enables, and records a collage analytics event.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;

import com.transsion.aigallery.activities.GalleryActivity;
import com.transsion.aigallery.utils.AnalyticsLogger;

public class PuzzlePickMenu extends ActionHandler {

    public PuzzlePickMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        AnalyticsLogger.logCollage();
        final Intent intent = new Intent(activity, GalleryActivity.class);
        intent.setAction("action_puzzle");
        intent.putExtra("select_floor", 2);
        intent.putExtra("select_ceiling", 9);
        activity.startActivity(intent);
    }
}
