/*
 * Cancel button handler: sets an OK result code on the host, then refreshes the fragment's
 * selection.
 */
package com.transsion.aigallery.activities.action;

import android.app.Activity;

public class CancelAction extends ActionHandler {
    public CancelAction(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        host.setResultCode(Activity.RESULT_OK);
        host.refresh();
    }
}
