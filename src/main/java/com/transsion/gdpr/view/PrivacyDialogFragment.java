/*
 * Hosts the privacy dialog in a fragment that is found or added under the tag
 * "PrivacyDialogFragment", so repeated calls reuse one instance. showDialog attaches the listener
 * and shows the fragment, and onDismiss reports the stored consent flag to that listener. The
 * dialog is not cancelable, so back presses and outside taps do not close it.
 */
package com.transsion.gdpr.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.transsion.gdpr.R;
import com.transsion.gdpr.util.GdprPrefs;

public class PrivacyDialogFragment extends BaseDialogFragment {

    private AcceptListener listener;

    public static void showDialog(FragmentManager manager, AcceptListener listener) {
        PrivacyDialogFragment frag = (PrivacyDialogFragment) manager
                .findFragmentByTag("PrivacyDialogFragment");
        if (frag == null) {
            frag = new PrivacyDialogFragment();
        }
        frag.setListener(listener);

        FragmentTransaction trans = null;
        try {
            // Once state is saved, a normal commit would throw, so the add or show is committed
            // allowing state loss. The add is skipped if the tag is already present.
            if (manager.isStateSaved()) {
                FragmentTransaction stateLossTrans = manager.beginTransaction();
                if (manager.findFragmentByTag("PrivacyDialogFragment") == null) {
                    stateLossTrans.add(frag, "PrivacyDialogFragment");
                }
                stateLossTrans.show(frag);
                stateLossTrans.commitAllowingStateLoss();
            } else {
                trans = manager.beginTransaction();
                // A fragment that is already added is shown again. Otherwise DialogFragment.show
                // adds and commits it.
                if (frag.isAdded()) {
                    trans.show(frag);
                    trans.commit();
                } else {
                    frag.show(trans, "PrivacyDialogFragment");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (trans != null) {
                trans.commitAllowingStateLoss();
            }
        }
    }

    public PrivacyDialogFragment setListener(AcceptListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation from saved state, the fragment shows no dialog.
        setShowsDialog(savedInstanceState == null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        Dialog d = PrivacyDialog.create(getContext());
        d.getWindow().setWindowAnimations(R.style.DialogNoAnimation);
        return d;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getContext() != null && listener != null) {
            // The listener is kept only in this field and is not saved, so after recreation it is
            // null unless showDialog sets it again. The value is read back from preferences: true
            // after the accept button, otherwise whatever was stored before.
            listener.onAccept(GdprPrefs.isAccepted(getContext()));
        }
    }

}
