/*
 * Classifies a media-store Uri into one flag and pulls an item id or a bucket id out of it. The
 * constructor does all the work, and the getters only read its result. A null Uri is taken as a
 * request for the camera bucket.
 */
package com.transsion.aigallery.data;

import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.transsion.aigallery.main.AppConfig;

public class MediaUriParser {
    /**
     * Filled per instance in the constructor; the codes 0 to 5 are only meaningful inside the
     * switch below.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /* Descriptions of return flags */
    public final static long FLAG_IMAGE_ITEM = 0x0000000000000001L;
    /**
     * Separate bits, but each path through the constructor sets exactly one of them.
     */
    public final static long FLAG_VIDEO_ITEM = 0x0000000000000002L;
    public final static long FLAG_IMAGE_URI  = 0x0000000000000004L;
    public final static long FLAG_VIDEO_URI  = 0x0000000000000008L;
    public final static long FLAG_FILE_URI   = 0x0000000000000010L;
    public final static long FLAG_UNKNOWN_URI = 0x0000000000000020L;
    public final static long FLAG_ITEM_ID = 0x0000000000000040L;

    /* members definition*/
    int itemId = -1;       /*O, media item id*/
    /**
     * Stays 0 when the query has no bucketId, or when the value does not parse as an int.
     */
    int bucketId = 0;
    Uri uri;              /*O, input uri*/
    long flags;

    MediaUriParser(Uri uri) {
        //内容：
        // EXTERNAL_CONTENT_URI =  "content://media/external/images/media"
        // EXTERNAL_CONTENT_URI =  "content://media/external/video/media"

        this.uri = uri;
        this.flags = 0L;
        // With no Uri the caller gets the camera bucket from AppConfig and the image-collection
        // flag, and itemId stays -1.
        if (uri == null) {
            Log.e("AiGallery/MUriParser", "<MediaUriParser> [ERROR] input Uri is NULL, used camera bucket");
            bucketId = AppConfig.cameraBucketId;
            flags |= FLAG_IMAGE_URI;
            return;
        }

        //用数字代表该字段
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", 0);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/video/media/#", 1);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/images/media", 2);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/video/media", 3);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/file", 4);
        uriMatcher.addURI(MediaStore.AUTHORITY, "external/file/#", 5);

        switch (uriMatcher.match(uri)) {
            case 0: //MediaStore.Images.Media.EXTERNAL_CONTENT_URI路径 + "/" + id
                // 此时才有有效的itemId
                itemId = (int) ContentUris.parseId(uri);
                flags |= FLAG_IMAGE_ITEM;
                break;
            case 1: //Video
                itemId = (int) ContentUris.parseId(uri);
                flags |= FLAG_VIDEO_ITEM;
                break;
            case 2: //MediaStore.Images.Media.EXTERNAL_CONTENT_URI路径 + "?bucketId="
                // Example: ".../images/media?bucketId=7" gives bucketId 7, while "bucketId=abc" is
                // logged and leaves 0.
                String param = uri.getQueryParameter("bucketId");
                if (param != null) {
                    try {
                        bucketId = Integer.parseInt(param);
                    } catch (NumberFormatException ne) {
                        Log.e("AiGallery/MUriParser", "<MediaUriParser> [EXCEPTION] " + ne);
                        bucketId = 0;
                    }
                }
                flags |= FLAG_IMAGE_URI;
                break;
            case 3:
                param = uri.getQueryParameter("bucketId");
                if (param != null) {
                    try {
                        bucketId = Integer.parseInt(param);
                    } catch (NumberFormatException ne) {
                        Log.e("AiGallery/MUriParser", "<MediaUriParser> [EXCEPTION2] " + ne);
                        bucketId = 0;
                    }
                }
                flags |= FLAG_VIDEO_URI;
                break;
            case 4:
                // File
                flags |= FLAG_FILE_URI;
                break;
            case 5:
                // File Uris with an id get FLAG_ITEM_ID, which none of the is-methods below test.
                itemId = (int) ContentUris.parseId(uri);
                flags |= FLAG_ITEM_ID;
                break;
            default:
                flags |= FLAG_UNKNOWN_URI;
                break;
        }

        if (AppConfig.isDebugEnabled()) {
            Log.d("AiGallery/MUriParser", "<MediaUriParser> uri=" + uri.toString() +", itemId=" + itemId+", bucketId=" + bucketId);
        }
    }

    Uri getUri() {
        return this.uri;
    }

    int getItemId() {
        return this.itemId;
    }

    boolean isImageItem() {
        return (this.flags & FLAG_IMAGE_ITEM) == FLAG_IMAGE_ITEM;
    }

    boolean isVideoItem() {
        return (this.flags & FLAG_VIDEO_ITEM) == FLAG_VIDEO_ITEM;
    }

    boolean isUnknownUri() {
        return (this.flags &  FLAG_UNKNOWN_URI) == FLAG_UNKNOWN_URI;
    }
}
