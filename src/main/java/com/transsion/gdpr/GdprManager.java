/*
 * Checks privacy consent and gives the caller one AcceptListener callback, either at once or after
 * the privacy dialog closes.
 */
package com.transsion.gdpr;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.transsion.gdpr.util.GdprPrefs;
import com.transsion.gdpr.view.AcceptListener;
import com.transsion.gdpr.view.PrivacyDialogFragment;

public class GdprManager {

    /**
     * When consent was already stored, onAccept(true) runs synchronously. Otherwise the fragment
     * reports the result when it is dismissed.
     */
    public static void showIfNeeded(FragmentActivity activity, AcceptListener listener) {
        if (!isAccepted(activity)) {
            PrivacyDialogFragment.showDialog(activity.getSupportFragmentManager(), listener);
            return;
        }
        listener.onAccept(true);
    }

    public static boolean isAccepted(Context context) {
        return GdprPrefs.isAccepted(context);
    }
}
