/*
 * Leaves the current screen through the host's leave call.
 */
package com.transsion.aigallery.activities.action;

public class ReloadAction extends ActionHandler {
    public ReloadAction(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        host.leave();
    }
}
