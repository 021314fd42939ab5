/*
 * Draws a ring that grows clockwise from the top to a full circle once startAnimation is called.
 * An ObjectAnimator drives the "progress" property from 0 to 360 degrees through setProgress,
 * which stores the sweep and schedules a redraw. onDraw strokes the arc with a paint whose
 * gradient shader is rebuilt from the view's size on every layout.
 */
package com.jalrelor.cleaner.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.jalrelor.cleaner.R;

public class CompletedProgressView extends View {

    private int width;
    private int radius;
    private int color;
    private int duration;
    private Paint paint;
    private float progress;
    private ObjectAnimator animator;
    private LinearGradient gradient;

    public CompletedProgressView(Context context) {
        this(context, null);
    }

    public CompletedProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompletedProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public CompletedProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Missing attributes fall back to a zero radius, a one-pixel stroke, opaque black and a
        // zero duration; with a zero duration the animator jumps straight to the full circle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CompletedProgressView);
        radius = typedArray.getDimensionPixelSize(R.styleable.CompletedProgressView_cpv_progress_radius,
                0);
        width = typedArray.getDimensionPixelSize(R.styleable.CompletedProgressView_cpv_progress_width,
                1);
        color = typedArray.getColor(R.styleable.CompletedProgressView_cpv_progress_color,
                0xFF000000);
        duration = typedArray.getInteger(R.styleable.CompletedProgressView_cpv_progress_duration, 0);
        typedArray.recycle();
        initPaint();
    }

    /**
     * Runs after the attributes are read because it bakes the duration and stroke width into the
     * animator and paint; later changes to those fields are not applied.
     */
    private void initPaint() {

        // Sweeps the arc from 0 to a full circle through the "progress" property
        animator = ObjectAnimator.ofFloat(this, "progress", 0f, 360f);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setAntiAlias(true);
    }

    /**
     * Each call restarts the sweep from 0.
     */
    public void startAnimation() {
        animator.start();
    }

    public float getProgress() {
        return progress;
    }

    @Keep
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The oval is inset by half the stroke width so the stroke stays inside the view. For
        // example, a 10 px stroke on a 100 by 100 view uses bounds 5 to 95, and a progress of 90
        // draws the quarter from the top to the right.
        canvas.drawArc(width / 2f, width / 2f, getWidth() - width / 2f,
                getHeight() - width / 2f, -90f, progress, false, paint);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Log.d("CompletedProgressView", "<onLayout>: start");
        // A horizontal gradient from colorWhite to colorWhite70p spans the full width at
        // mid-height and mirrors beyond it; as the paint's shader it, not a plain color, colours
        // the stroke.
        gradient = new LinearGradient(0, (bottom - top) / 2, right - left,
                (bottom - top) / 2, getResources().getColor(R.color.colorWhite),
                getResources().getColor(R.color.colorWhite70p),
                Shader.TileMode.MIRROR);
        paint.setShader(gradient);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    }
}
