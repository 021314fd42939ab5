/*
 * Shows a one-field text input dialog and hands the entered text to a listener when the user
 * confirms. Callers chain newInstance with the setters before the dialog is created, because
 * onCreateDialog reads title, text, hint and selectAll only once, when it builds the view. Edits
 * are capped at 60 characters by an inner filter that shows a toast whenever input is cut.
 * onResume then moves focus to the field so the always-visible soft keyboard types into it.
 */
package com.transsion.aigallery.activities.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.transsion.aigallery.R;
import com.transsion.widgetslib.dialog.PromptDialog;

public class InputDialogFragment extends BaseDialogFragment {
    private boolean selectAll;
    private String title;
    private EditText editText;
    private OnPositiveClickListener listener;
    private String text;
    private String hint;

    public static InputDialogFragment newInstance() {
        return new InputDialogFragment();
    }

    public InputDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public InputDialogFragment setListener(OnPositiveClickListener listener) {
        this.listener = listener;
        return this;
    }

    public InputDialogFragment setContent(String text, String hint, boolean selectAll) {
        this.text = text;
        this.hint = hint;
        this.selectAll = selectAll;
        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_input_dialog, null);
        editText = view.findViewById(R.id.et_input_dialog);
        editText.setHint(hint);
        editText.setText(text);

        PromptDialog dialog = new PromptDialog.Builder(getActivity(), R.style.AppDialogStyle)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.str_confirm, this::onConfirmed)
                .setNegativeButton(R.string.str_cancel, null)
                .create();

        if (selectAll && editText != null) {
            // With text null the range is 0 to 0, which only places the cursor at the start
            // instead of selecting anything.
            editText.setSelection(0, text == null ? 0 : text.length());
        }
        // The filter is installed after setText, so preset text longer than 60 characters is
        // neither cut nor toasted; only the user's later edits are limited.
        editText.setFilters(new InputFilter[]{new LengthLimitFilter(60)});
        Window window = dialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return dialog;
    }

    private void onConfirmed(DialogInterface dialog, int button) {
        if (listener != null) {
            // Reads the field at click time, so the listener gets whatever is typed, possibly an
            // empty string; with no listener set, confirming does nothing here.
            listener.onPositiveClick(editText.getText().toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (editText != null) {
            editText.setFocusable(true);
            editText.requestFocus();
        }
    }

    public interface OnPositiveClickListener {
        void onPositiveClick(String string);
    }

    class LengthLimitFilter extends InputFilter.LengthFilter {

        LengthLimitFilter(int max) {
            super(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // LengthFilter returns null when the whole source fits and otherwise the part that
            // fits. Example: with 58 characters present and 5 pasted, 2 are kept and 2 < 5
            // triggers the toast. At 60 characters it returns an empty sequence, which also counts
            // as truncated.
            CharSequence resultSequence = super.filter(source, start, end, dest, dstart, dend);

            // Input was truncated: tell the user the limit was hit
            if (resultSequence != null && resultSequence.length() < source.length()) {
                Toast.makeText(getContext(), R.string.str_input_exceed, Toast.LENGTH_SHORT).show();
            }
            return resultSequence;
        }
    }
}
