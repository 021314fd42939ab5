/*
 * Base dialog fragment whose helper stretches an already shown dialog's window to the screen
 * width.
 */
package com.transsion.gdpr.view;

import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.transsion.gdpr.util.DeviceUtils;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Sizes a shown dialog's window to the screen width.
     */
    public static void onDialogShown(Dialog dialog) {
        Window window = dialog.getWindow();
        // A dialog without a window is left unchanged.
        if (window == null) {
            return;
        }
        int width = DeviceUtils.getScreenWidth(dialog.getContext());
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Only the width is replaced; the height and the other attributes keep their current
        // values.
        layoutParams.width = width;
        window.setAttributes(layoutParams);
    }
}
