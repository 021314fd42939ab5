/*
 * A text view that shows a formatted byte size counting from a start value toward a target, as an
 * ObjectAnimator feeds setCurrentNum a fraction from 0 to 1 over one second.
 */
package com.jalrelor.cleaner.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.jalrelor.cleaner.util.FileSizeFormatter;

public class JumpedNumberView extends AppCompatTextView {

    /**
     * -1 means nothing shown yet; startNum and targetNum stay 0 unless assigned, so a step with
     * both at 0 shows zero.
     */
    private long currentNum = -1;
    private long startNum;
    private long targetNum;

    private ObjectAnimator animator;

    public JumpedNumberView(Context context) {
        this(context, null);
    }

    public JumpedNumberView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JumpedNumberView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAnimator();
    }

    private void initAnimator() {
        animator = ObjectAnimator.ofFloat(this, "currentNum", 0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private void setSizeText(long size) {
        // Sizes below 30 are shown as zero
        if (size < 30) size = 0;
        setText(FileSizeFormatter.formatSize(size));
    }

    @Keep
    public void setCurrentNum(float currentNum) {
        // The span times the fraction is truncated to a long and added to startNum; for example,
        // start 0, target 2048 and fraction 0.25 give 512, which is then formatted with its unit.
        long current = (long)((targetNum - startNum) * currentNum);
        this.currentNum = startNum + current;
        setSizeText(this.currentNum);
    }
}
