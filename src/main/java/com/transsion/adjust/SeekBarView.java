/*
 * Draws a flat horizontal bar: a full-width base line and, over it, a progress segment whose start
 * and length come from setProgress. Its size comes from dimension resources read in onMeasure,
 * which ignores the parent's measure specs. That size is stored in static fields, so every
 * instance shares it and setProgress clamps against whichever value was read last.
 */
package com.transsion.adjust;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lorvitec.R;

public class SeekBarView extends View {
    private static float menuHeight ;
    private static float menuLength;
    private float progressLength = 0;
    private float progressStart;
    private Paint basePaint;
    private Paint progressPaint;

    public SeekBarView(Context context) {
        super(context);
        basePaint = new Paint();
        progressPaint = new Paint();
    }


    public SeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        basePaint = new Paint();
        progressPaint = new Paint();
    }
    public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        basePaint = new Paint();
        progressPaint = new Paint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        menuLength = getResources().getDimension(R.dimen.seekbar_menu_length);
        menuHeight = getResources().getDimension(R.dimen.seekbar_menu_height);

        setMeasuredDimension((int)menuLength, (int)menuHeight);

    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        basePaint.setStrokeWidth(menuHeight);
        basePaint.setColor(getResources().getColor(R.color.editor_adjust_seekbar_baseline));
        canvas.drawLine(0, 0, menuLength,0, basePaint);
        progressPaint.setStrokeWidth(menuHeight);
        progressPaint.setColor(getResources().getColor(R.color.editor_adjust_seekbar_progress));
        canvas.drawLine(progressStart,0, progressStart +progressLength,0,progressPaint);
    }

    /**
     * In centre mode the segment starts at half the length and is capped at half; otherwise it
     * starts at 0 and is capped at the full length. With a length of 400, centre mode and 150 draw
     * from 200 to 350, and 300 is cut to 200, drawing from 200 to 400. Only the fields change
     * here; nothing requests a redraw.
     */
    public void setProgress(float length,boolean isFromMenter){
        if(isFromMenter){
            progressStart = menuLength /2;
            if(length < menuLength /2){
                this.progressLength = length;
            }else{
                this.progressLength = menuLength /2;
            }
        }else{
            progressStart = 0;
            if(length < menuLength){
                this.progressLength = length;
            }else {
                this.progressLength = menuLength;
            }
        }

    }
}
