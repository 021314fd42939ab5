/*
 * Static helpers for the collage flow. They build a time-named JPEG path under a shared Collage
 * folder, create a modal wait dialog, and read a content Uri's file path from its _data column.
 */
package com.renleria;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class JigsawUtils {

  /**
   * Folder for saved collages, at the root of the primary external storage.
   */
  public static final File collageDir = new File(Environment.getExternalStorageDirectory(), "Collage");

  public static String createImagePath() {
    // The folder is made if missing. The file name comes from the current millisecond count, so
    // 12345 gives Collage/img_12345.jpg, and two calls within one millisecond get the same name.
    if (!collageDir.exists()) {
      collageDir.mkdir();
    }
    StringBuilder builder = new StringBuilder(collageDir.toString());
    long millis = System.currentTimeMillis();
    builder.append("/img_").append(millis).append(".jpg");
    return builder.toString();
  }

  public static ProgressDialog createWaitDialog(Context context) {
    ProgressDialog dialog = new ProgressDialog(context, R.style.WaitingDialogTheme);
    dialog.setMessage(context.getString(R.string.gallery_wait_message));
    // Back and outside touches cannot dismiss the dialog, so the caller must dismiss it.
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  public static String getPathFromUri(Context context, Uri uri) {
    ContentResolver cr = context.getContentResolver();
    Cursor c = cr.query(uri, null, null, null, null);
    // A null cursor or an empty result gives null. Otherwise the first row's _data value is
    // returned, and the cursor is closed on each path.
    if (c == null || c.getCount() == 0) {
      if (c != null) {
        c.close();
      }
      return null;
    }
    String path;
    try {
      c.moveToFirst();
      path = c.getString(c.getColumnIndex("_data"));
    } finally {
      c.close();
    }
    return path;
  }
}
