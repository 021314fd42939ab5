/*
 * Text entry bar that stays hidden until show is called, with a field sized by a length limit and
 * focused with the soft keyboard open. The confirm button passes the current text to the callback,
 * if one is set, and leaves hiding to the caller. The keyboard service is taken from the attached
 * activity when there is one and from the view's context otherwise.
 */
package com.common;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Text entry bar shown over the editor: a one-line field and a confirm button that hands the text
 * to the callback.
 */
public class XTextInput extends LinearLayout {
    public interface Callback {
        void onTextConfirmed(String text);
    }

    private final EditText editText;
    private Callback callback;
    private Activity activity;

    public XTextInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setSingleLine(true);
        // Width 0 with weight 1 lets the field take all the width the button leaves.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping with no callback set does nothing.
                if (callback != null) {
                    callback.onTextConfirmed(editText.getText().toString());
                }
            }
        });
        addView(ok);
        setVisibility(GONE);
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show(int maxLen, String text) {
        // The filter is set before the text, so the given text is cut to maxLen as well.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLen)});
        editText.setText(text);
        // Puts the cursor after the last character, so typing continues the text.
        editText.setSelection(editText.getText().length());
        setVisibility(VISIBLE);
        editText.requestFocus();
        keyboard().showSoftInput(editText, 0);
    }

    public void hide() {
        // The keyboard is hidden while the field is still shown, using the field's window token.
        keyboard().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        setVisibility(GONE);
    }

    private InputMethodManager keyboard() {
        Context c = activity != null ? activity : getContext();
        return (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
