package com.transsion.aigallery.activities.action;

/**
 * Only sets result code 2 on the host.
 */
public class SetModeMenu extends ActionHandler {

    public SetModeMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        host.setResultCode(2);
    }
}
