package com.transsion.graffiti;

import android.content.Context;
import android.view.View;

/** The doodle view of the editor's graffiti mode, which nothing opens; only its visibility is set. */
public class GraffitiView extends View {
    public GraffitiView(Context context) {
        super(context);
    }
}
