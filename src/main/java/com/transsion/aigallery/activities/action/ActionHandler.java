/*
 * Base for every toolbar and action-mode command. At construction a handler takes the host, the
 * host's activity and that activity's launch config. Subclasses implement execute against these
 * fields and the current item list. release nulls all four references, so execute and getString
 * must not run after it.
 */
package com.transsion.aigallery.activities.action;

import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentManager;

import com.transsion.aigallery.activities.AbsActivity;
import com.transsion.aigallery.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ActionHandler {
    FragmentActionHost host;
    AbsActivity activity;
    ActionConfig config;
    /**
     * Starts as an empty list so execute can read its size before setItems is called; setItems
     * swaps the reference and does not copy.
     */
    List<MediaItem> items = new ArrayList<>();

    public ActionHandler(FragmentActionHost host) {
        this.host = host;
        activity = host.getActivity();
        // The config comes from the activity's launch params, not from host.getConfig.
        config = activity.getLaunchParams();
    }

    public final String getString(@StringRes int resId ) {
        return activity.getString(resId);
    }

    public final String getString(@StringRes int resId, Object... args ) {
        return activity.getString(resId, args );
    }

    public abstract void execute();

    public void setItems(List<MediaItem> items) {
        this.items = items;
    }

    public FragmentManager getFragmentManager() {
        // After release the activity is null, so this returns null instead of throwing.
        if (activity != null) {
            return activity.getSupportFragmentManager();
        }
        return null;
    }

    public void release() {
        host = null;
        activity = null;
        config = null;
        items = null;
    }
}
