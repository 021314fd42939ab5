/*
 * Finishes a selection. When config.isGetContent() is true and the host reports nonzero flags, it
 * passes the flags and bucket id to pickerDeleteByPosition; otherwise it passes the host album to
 * getClusterCount. It then sets result code -1 and refreshes the host.
 */
package com.transsion.aigallery.activities.action;

import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.main.MainApp;

public class ConfirmSelectMenu extends ActionHandler {

    public ConfirmSelectMenu(FragmentActionHost host) {
        super(host);
    }

    @Override
    public void execute() {
        MediaDataManager mdm = MainApp.getInstance().getDataManager();
        boolean openFromCameraButton = config.isGetContent();
        int flags = host.getFlags();
        if (openFromCameraButton && flags != 0) {
            mdm.pickerDeleteByPosition(flags, host.getBucketId());
        } else {
            mdm.getClusterCount(host.getAlbum());
        }
        host.setResultCode(-1);
        host.refresh();

        // The activity is closed only in get-content mode, after the result code and refresh are
        // already applied.
        if (config.isGetContent()) {
            activity.finish();
        }
    }
}
