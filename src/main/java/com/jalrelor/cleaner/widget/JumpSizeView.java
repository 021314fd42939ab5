/*
 * Shows a byte size as separate number and unit text that counts toward a new value over one
 * second. animateTo records the shown value as the start and the requested size as the target. It
 * then runs an ObjectAnimator that feeds a fraction from 0 to 1 into setCurrentNum, which
 * interpolates and formats each step.
 */
package com.jalrelor.cleaner.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.util.FileSizeFormatter;

public class JumpSizeView extends LinearLayout {

    private TextView digitView, unitView;
    /**
     * Last shown value; it is -1 until the first step, so the first animateTo counts up from -1,
     * which the below-30 rule shows as zero.
     */
    private long currentNum = -1;
    private long startNum;
    private long targetNum;

    private ObjectAnimator animator;

    public JumpSizeView(Context context) {
        this(context, null);
    }

    public JumpSizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JumpSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public JumpSizeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        LayoutInflater.from(context).inflate(R.layout.layout_jump_number, this);
        initViews();
    }

    private void initViews() {
        digitView = findViewById(R.id.tv_digit);
        unitView = findViewById(R.id.tv_unit);

        // The "currentNum" property resolves to the float setCurrentNum, not the long field.
        animator = ObjectAnimator.ofFloat(this, "currentNum", 0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private void setSizeText(long size) {
        // Sizes below 30 are shown as zero
        if (size < 30) size = 0;
        digitView.setText(FileSizeFormatter.formatSizeValue(size));
        unitView.setText(FileSizeFormatter.formatSizeUnit(size));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Keep
    public void setCurrentNum(float currentNum) {
        // The span times the fraction is truncated and added to the start; for example, start
        // 1000, target 5000 and fraction 0.5 show 3000.
        long currentValue = (long)((targetNum - startNum) * currentNum);
        this.currentNum = startNum + currentValue;
        setSizeText(this.currentNum);
    }

    /**
     * Starting from the shown value lets a call during a running animation continue from the
     * current count; start then replays the fraction from 0.
     */
    public void animateTo(long size) {
        this.startNum = currentNum;
        this.targetNum = size;
        animator.start();
    }
}
