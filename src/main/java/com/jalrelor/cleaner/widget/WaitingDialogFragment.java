package com.jalrelor.cleaner.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * Modal spinner shown while pictures are deleted; the screen dismisses it when the delete ends.
 */
public class WaitingDialogFragment extends DialogFragment {

    public static WaitingDialogFragment newInstance() {
        WaitingDialogFragment fragment = new WaitingDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ProgressBar(inflater.getContext());
    }
}
