/*
 * Asks whether to continue a video from a saved position or start it over. The caller supplies a
 * PlaybackRecord.ProgressInfo, whose position is formatted into the message, and a ResumeListener
 * that hears the choice: onResume or onRestart from the buttons, and onBackPressed followed by
 * onCanceled from the back key. The window sits at the bottom of the screen at full width, and
 * outside touches do not dismiss it.
 */
package com.transsion.movieplayer.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.transsion.movieplayer.R;
import com.transsion.movieplayer.basic.PlaybackRecord;
import com.transsion.movieplayer.utils.FormatUtils;
import com.transsion.widgetslib.dialog.CommonDialog;

public class VideoResumeDialog extends DialogFragment {
    /**
     * Must be set before the dialog is created, because onCreateDialog reads its position
     * directly.
     */
    private PlaybackRecord.ProgressInfo progress;
    private ResumeListener listener;

    public static VideoResumeDialog newInstance() {
        return new VideoResumeDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        CommonDialog.Builder dialog = new CommonDialog.Builder(getActivity(), R.style.AppDialogStyle)
                .setTitle(R.string.str_resume_playing_title)
                // 设置视频时长
                .setMessage(getString(R.string.str_resume_playing_message, FormatUtils.formatDuration(getContext(), progress.position)))
                .setPositiveButton(R.string.str_resume_playing_resume, (dialog1, which) -> onResumeClicked(dialog1, which))
                .setNegativeButton(R.string.str_resume_playing_restart, (dialog1, which) -> onRestartClicked(dialog1, which));

        final CommonDialog resumeDialog = dialog.create();
        // Taps outside the dialog leave it open.
        resumeDialog.setCanceledOnTouchOutside(false);

        // 设置dialog到底部，宽度占满
        Window window = resumeDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Gravity and width are set on the created dialog's window; the window can be null, in
            // which case the default placement stays.
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            resumeDialog.getWindow().setAttributes(layoutParams);
        }
        resumeDialog.setOnKeyListener((dialog1, keyCode, event) -> onKey(dialog1, keyCode, event));
        return resumeDialog;
    }

    private void onResumeClicked(DialogInterface dialog, int which) {
        // Button callbacks tolerate a missing listener.
        if (listener != null) {
            listener.onResume();
        }
    }

    private void onRestartClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onRestart();
        }
    }

    private boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // On back, the listener first hears onBackPressed, then cancel leads to onCancel and
        // onCanceled; returning true keeps the default back handling from cancelling a second
        // time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回键
            listener.onBackPressed();
            dialog.cancel();
            return true;
        }
        return false;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Runs after any cancel of the dialog, including the one issued in onKey.
        super.onCancel(dialog);
        listener.onCanceled();
    }

    public VideoResumeDialog setProgressInfo(PlaybackRecord.ProgressInfo progress) {
        this.progress = progress;
        return this;
    }

    public VideoResumeDialog setListener(ResumeListener listener) {
        this.listener = listener;
        return this;
    }

    public void showSafely(FragmentManager manager) {
        // Uses the same tag string that findDialog searches for.
        show(manager, "VideoResumeDialog");
    }

    public static Fragment findDialog(FragmentManager manager) {
        // Returns null when no dialog is registered under that tag.
        return manager.findFragmentByTag("VideoResumeDialog");
    }

    /**
     * Receives the user's choice; onCanceled follows onBackPressed when the back key closes the
     * dialog.
     */
    public interface ResumeListener {

        void onResume();

        void onRestart();

        void onCanceled();

        void onBackPressed();
    }

}
