/*
 * Checks the pure rules under the data layer: how MediaUriParser classifies URIs, which album type
 * MediaDB gives a folder and bucket id, and that bucket ids are the hash of the lower-cased path.
 */
package com.transsion.aigallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the data jobs: what a URI names, an album's type and a bucket's id. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    @Test
    public void uriParserTellsItemsListsAndUnknownUrisApart() {
        // An item URI yields its trailing number as the item id.
        MediaUriParser image = new MediaUriParser(Uri.parse("content://media/external/images/media/7"));
        assertTrue(image.isImageItem());
        assertEquals(7, image.getItemId());
        MediaUriParser video = new MediaUriParser(Uri.parse("content://media/external/video/media/9"));
        assertTrue(video.isVideoItem());
        assertFalse(video.isImageItem());
        // A list URI carries its bucket in the bucketId query parameter and is neither an item nor
        // unknown.
        MediaUriParser list = new MediaUriParser(Uri.parse("content://media/external/images/media?bucketId=42"));
        assertEquals(42, list.bucketId);
        assertFalse(list.isImageItem() || list.isUnknownUri());
        // Audio URIs are not handled, so they are unknown.
        assertTrue(new MediaUriParser(Uri.parse("content://media/external/audio/media/3")).isUnknownUri());
        // no URI at all stands for the camera's pictures
        assertEquals(AppConfig.cameraBucketId, new MediaUriParser(null).bucketId);
    }

    @Test
    public void albumTypeComesFromTheBucketThenTheFolder() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String trip = AppConfig.DEF_USER_ALBUM_PATH + "/Trip";
        // The camera bucket yields 0, and so does Screenshots under the user album path.
        assertEquals(0, MediaDB.detectAlbumType(root + "/DCIM/Camera", AppConfig.cameraBucketId));
        assertEquals(0, MediaDB.detectAlbumType(AppConfig.DEF_USER_ALBUM_PATH + "/Screenshots",
                PathUtils.caseInsensitiveHash(AppConfig.DEF_USER_ALBUM_PATH + "/Screenshots")));
        // Download yields 2, a direct child of the user album path 1.
        assertEquals(2, MediaDB.detectAlbumType(root + "/Download", PathUtils.caseInsensitiveHash(root + "/Download")));
        assertEquals(1, MediaDB.detectAlbumType(trip, PathUtils.caseInsensitiveHash(trip)));
        // A folder one level deeper, or one outside the user album path, yields 3.
        assertEquals(3, MediaDB.detectAlbumType(trip + "/Day1", PathUtils.caseInsensitiveHash(trip + "/Day1")));
        assertEquals(3, MediaDB.detectAlbumType(root + "/Misc", PathUtils.caseInsensitiveHash(root + "/Misc")));
        // A null path yields 3 even with the camera bucket id.
        assertEquals(3, MediaDB.detectAlbumType(null, AppConfig.cameraBucketId));
    }

    @Test
    public void bucketIdIsTheLowerCasePathHashAsTheMediaStoreMakesIt() {
        // Lower-cases the path before hashing, so different cases give one id.
        assertEquals("/sd/dcim/camera".hashCode(), PathUtils.caseInsensitiveHash("/sd/DCIM/Camera"));
        String camera = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";
        // The camera bucket id follows the same rule for the camera folder under the current
        // storage.
        assertEquals(camera.toLowerCase().hashCode(), AppConfig.cameraBucketId);
    }
}
