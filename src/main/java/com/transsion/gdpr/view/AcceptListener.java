/*
 * Callback that receives whether the user has accepted the privacy terms.
 */
package com.transsion.gdpr.view;

public interface AcceptListener {
    void onAccept(boolean accept);
}
