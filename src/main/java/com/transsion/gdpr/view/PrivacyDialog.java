/*
 * Builds the privacy dialog from a layout with HTML body text containing tappable links, a cancel
 * icon and an accept button. Accept stores consent through GdprPrefs and closes the dialog. Cancel
 * closes it without storing anything, unless the screen is pinned. Closing the dialog is what lets
 * the owning fragment report the result.
 */
package com.transsion.gdpr.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.transsion.gdpr.R;
import com.transsion.gdpr.util.DeviceUtils;
import com.transsion.gdpr.util.GdprPrefs;
import com.transsion.widgetslib.dialog.OsDialog;

public class PrivacyDialog extends OsDialog {

    private boolean dismissible = true;

    public PrivacyDialog(Context context, int theme) {
        super(context, theme);
    }

    public static PrivacyDialog create(Context context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_privacy_dialog,
                null);
        PrivacyDialog dialog = new PrivacyDialog(context, R.style.OS_Dialog_Alert);
        dialog.setDialogView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
        }

        // The layout must contain these three ids. If one is missing, findViewById returns null
        // and the listener setup that follows fails.
        ImageView mIvCancel = view.findViewById(R.id.iv_dialog_cancel);
        TextView mTvContent = view.findViewById(R.id.tv_dialog_content);
        Button mBtnPositive = view.findViewById(R.id.btn_dialog_positive);

        mIvCancel.setOnClickListener((v) -> {
            onCancelClick(dialog, v);
        });

        mTvContent.setText(Html.fromHtml(context.getString(R.string.text_content_privacy)));
        // LinkMovementMethod makes the links in the HTML text respond to taps.
        mTvContent.setMovementMethod(LinkMovementMethod.getInstance());
        mBtnPositive.setOnClickListener((v) -> {
            onAcceptClick(dialog, v);
        });

        return dialog;
    }

    private static void onCancelClick(PrivacyDialog dialog, View v) {
        // In pinned lock task mode the dialog stays open. On API 23 and later, when it has an
        // owner activity, the system's escape hint is shown instead.
        if (!DeviceUtils.isLockTaskMode(v.getContext())) {
            dialog.dismiss();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && dialog.getOwnerActivity() != null) {
                dialog.getOwnerActivity().showLockTaskEscapeMessage();
            }
        }
    }

    private static void onAcceptClick(PrivacyDialog dialog, View v) {
        // Consent is saved before dismiss, so the listener called on dismissal reads true.
        GdprPrefs.setAccepted(dialog.getContext(), true);
        dialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        super.show();
        BaseDialogFragment.onDialogShown(this);
    }
}
