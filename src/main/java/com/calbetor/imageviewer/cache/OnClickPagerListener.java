/*
 * Callback through which VersatileImageView reports a confirmed single tap, passing itself as the
 * view.
 */
package com.calbetor.imageviewer.cache;

import android.view.View;

public interface OnClickPagerListener {

    /**
     * pager被点击的回调
     */
    public void onPagerClick(View view);
}
