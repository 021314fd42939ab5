/*
 * Base for the app's dialog fragments: a fresh create shows as a dialog, and the show helpers skip
 * showing once the fragment manager has saved its state, tagging each dialog with its class's
 * simple name.
 */
package com.transsion.aigallery.activities.dialog;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated from saved state is not shown as a dialog.
        setShowsDialog(savedInstanceState == null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void showSafely(FragmentManager fragmentManager) {
        if (!fragmentManager.isStateSaved()) {
            show(fragmentManager, getClass().getSimpleName());
        }
    }

    public void showNowSafely(FragmentManager manager) {
        if (!manager.isStateSaved()) {
            showNow(manager, getClass().getSimpleName());
        }
    }
}
