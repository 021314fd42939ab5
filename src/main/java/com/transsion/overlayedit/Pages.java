/*
 * Holds a list of page views and keeps only the one at the current index visible, setting the
 * others GONE so they take no space; setPages replaces all children and shows the first.
 */
package com.transsion.overlayedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

/** Shows one of its pages at a time. */
public class Pages extends FrameLayout {
    private int currentPage;

    public Pages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPages(List<View> pages) {
        removeAllViews();
        for (View page : pages) {
            addView(page);
        }
        showPage(0);
    }

    public void showPage(int index) {
        // The index is stored even when it is out of range, and then every page is hidden.
        currentPage = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
