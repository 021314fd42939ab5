package com.transsion.aigallery.activities.action;

/**
 * Sets result code 1, then reloads the host's items before refreshing.
 */
public class SelectMenu extends ActionHandler {

    public SelectMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        host.setResultCode(1);
        host.loadItems();
        host.refresh();
    }
}
