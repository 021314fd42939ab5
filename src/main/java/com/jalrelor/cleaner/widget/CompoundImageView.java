/*
 * An image view that shows one of two drawables from XML attributes, chosen by a checked flag.
 * setChecked swaps the image at once, and onDraw applies the choice again on every draw.
 */
package com.jalrelor.cleaner.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.jalrelor.cleaner.R;

public class CompoundImageView extends AppCompatImageView {

    private Drawable uncheckDrawable;
    private Drawable checkedDrawable;

    private boolean checked;

    public CompoundImageView(Context context) {
        this(context, null);
    }

    public CompoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CompoundImageView);
        // A missing attribute falls back to ic_photo_clean_back, so a view with neither attribute
        // looks the same checked or unchecked.
        uncheckDrawable = context.getDrawable(typedArray.getResourceId(
            R.styleable.CompoundImageView_uncheck_res,
            R.drawable.ic_photo_clean_back));
        checkedDrawable = context.getDrawable(typedArray.getResourceId(
            R.styleable.CompoundImageView_checked_res,
            R.drawable.ic_photo_clean_back));
        typedArray.recycle();
    }

    private void updateDrawable() {
        // Unchecked is the starting state, since checked begins false.
        setImageDrawable(checked ? checkedDrawable : uncheckDrawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        updateDrawable();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateDrawable();
    }
}
