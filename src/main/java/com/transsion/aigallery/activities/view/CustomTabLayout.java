/*
 * A TabLayout whose tabs get inflated TextView titles styled by selection: a selected tab shows
 * 18sp bold text in the accent color, an unselected one 16sp normal text in the text color.
 * setupWithPageText registers the styling listener, puts a title view on each tab that already
 * exists and selects the first tab, so the tabs must be created before it is called.
 * applyCenteredLayout separately fixes the tab mode and sizes the strip to 70% of the screen
 * width, centered within the parent layout.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.transsion.aigallery.R;
import com.transsion.aigallery.utils.BarUtils;

public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Resolves each string resource id in order and then hands off to the String overload.
     */
    public void setupWithPageText(int[] pageTitles) {
        final int pageCount = pageTitles.length;
        String[] titles = new String[pageCount];

        for (int i = 0; i < pageCount; i++) {
            titles[i] = getContext().getString(pageTitles[i]);
        }

        setupWithPageText(titles);
    }

    /**
     * Each call registers a new listener instance alongside any added earlier.
     */
    public void setupWithPageText(String[] pageTitles) {
        final CustomTabLayout.TabSelectedListener listener = new CustomTabLayout.TabSelectedListener();
        addOnTabSelectedListener(listener);

        // The loop runs over the current tab count, not the title count, so pageTitles needs at
        // least as many entries as there are tabs.
        final int tabCount = getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_tab, null);
            textView.setText(pageTitles[i]);

            Tab tab = getTabAt(i);
            if (tab != null) {
                tab.setCustomView(textView);
            }
        }
        // Selecting tab 0 fires onTabSelected if it was not already selected, or onTabReselected
        // otherwise, and that method restyles only position 0. Either way the first tab ends up in
        // its selected style.
        Tab tab = getTabAt(0);
        tab.select();
    }

    public void applyCenteredLayout() {
        setTabMode(MODE_FIXED);
        ViewGroup.LayoutParams params = getLayoutParams();
        // For example, on a 1080-pixel-wide screen the width becomes (int)(1080 * 0.7) = 756.
        params.width = (int) (BarUtils.getScreenWidth(getContext()) * 0.7f);
        // Centering is applied only for these three param types; any other type gets the new width
        // but no centering.
        if (params instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
        }
        // Setting the params again makes the view request a new layout with the changed width and
        // gravity or rule.
        setLayoutParams(params);
    }

    /**
     * A non-static inner class, so updateTabStyle can reach the enclosing layout's resources.
     */
    class TabSelectedListener implements BaseOnTabSelectedListener<Tab> {

        @Override
        public void onTabSelected(Tab tab) {
            TextView textView = (TextView) tab.getCustomView();
            updateTabStyle(textView, true);
        }

        @Override
        public void onTabUnselected(Tab tab) {
            TextView textView = (TextView) tab.getCustomView();
            updateTabStyle(textView, false);
        }

        @Override
        public void onTabReselected(Tab tab) {
            // Reselection restyles only the first tab, so reselecting any other tab changes
            // nothing.
            if (tab.getPosition() != 0) return;
            TextView textView = (TextView) tab.getCustomView();
            updateTabStyle(textView, true);
        }

        /**
         * A tab with no custom view is skipped, and typeface style 0 is Typeface.NORMAL.
         */
        void updateTabStyle(TextView view, boolean isSelected) {
            if (view != null) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSelected ? 18 : 16);
                view.setTypeface(Typeface.SANS_SERIF, isSelected ? Typeface.BOLD : 0);
                view.setTextColor(getResources().getColor(isSelected ? R.color.colorAccent : R.color.colorText));
            }
        }
    }
}
