/*
 * Shows a details dialog for the first selected item, retained across configuration changes and
 * tagged "details"; items must not be empty, or get(0) throws.
 */
package com.transsion.aigallery.activities.action;

import com.transsion.aigallery.activities.dialog.DetailsInfoDialogFragment;
import com.transsion.aigallery.data.MediaItem;

public class DetailsMenu extends ActionHandler {

    public DetailsMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        MediaItem item = items.get(0);
        DetailsInfoDialogFragment fragment = new DetailsInfoDialogFragment().setItem(item);
        fragment.setRetainInstance(true);
        fragment.show(getFragmentManager(), "details");
    }
}
