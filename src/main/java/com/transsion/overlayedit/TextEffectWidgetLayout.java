/*
 * Builds two buttons, "-" then "+", in its constructor and sends each click to one listener, with
 * this layout as the view and false for "-" or true for "+". One listener can then serve several
 * of these layouts, telling which control was pressed by the view and the direction by the flag.
 */
package com.transsion.overlayedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A pair of buttons that change one property of the focused text (flip, zoom, rotate): the first
 * reports false, the second true.
 */
public class TextEffectWidgetLayout extends LinearLayout {
    public interface OnEffectChangeListener {
        void onEffectChanged(View self, boolean b);
    }

    private final Button first;
    private final Button second;
    private OnEffectChangeListener listener;

    public TextEffectWidgetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        first = button("-", false);
        second = button("+", true);
    }

    /**
     * b is final so the click handler can capture it, and the listener is read at click time: one
     * set after construction still gets the clicks, and clicks made with none set are dropped.
     */
    private Button button(String text, final boolean b) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEffectChanged(TextEffectWidgetLayout.this, b);
                }
            }
        });
        addView(button);
        return button;
    }

    public void setOnEffectChangeListener(OnEffectChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Both buttons are switched together, so a property is never left changeable in only one
     * direction.
     */
    public void setEnable(boolean enabled) {
        first.setEnabled(enabled);
        second.setEnabled(enabled);
    }
}
