/*
 * A RecyclerView that, after its normal measure pass, sets its own bottom margin to the bottom
 * system window inset so that its content ends above the bottom system UI. Below API level M the
 * margin is left as it is.
 */
package com.transsion.aigallery.activities.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class AppRecyclerView extends RecyclerView {
    public AppRecyclerView(@NonNull Context context) {
        super(context);
    }

    public AppRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AppRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // getRootWindowInsets exists only from API 23, and the cast requires the parent to give
        // this view margin-based layout params.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowInsets insets = getRootWindowInsets();
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin = insets.getSystemWindowInsetBottom();
        }
    }
}
