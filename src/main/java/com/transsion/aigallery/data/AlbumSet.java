/*
 * Keeps a gallery's albums in two ordered lists, primary (group 0) and other (group 1), plus a
 * flat MediaSet of media items. loadAlbums builds both lists from three sources in a fixed order:
 * a serialized order file in app-private storage, the reserved system albums from AppConfig, and
 * the subfolders scanned under the user-album path. The add, remove, move, rename and top-order
 * methods change the lists, and several of them then call saveAlbumOrder so the next load sees the
 * same order. The inner AlbumList is an ArrayList of MediaAlbum that places albums by type or by
 * name. Its removals also reach into the outer items set, so both must be changed through these
 * methods to stay consistent.
 */
package com.transsion.aigallery.data;

import android.content.Context;
import android.util.Log;

import com.transsion.aigallery.filesys.FileManager;
import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.main.AppConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Album type values drive placement throughout. Type 1 is treated as a user album (rename, name
 * lookup, folder pruning). Type 3 always goes to the other list. Types 2 and 3 are dropped when
 * empty.
 */
public class AlbumSet {
    private static final String TAG = "AiGallery/AlbumSet";
    /**
     * Used for openFileInput and openFileOutput on the order file, and handed on to every copy.
     */
    private Context context;

    /**
     * Flat set of items added through insertItemToAlbum. Burst frames that join an existing head's
     * cluster are not added here.
     */
    private MediaSet items;
    /**
     * Albums whose group is 0. Kept roughly ordered by type through addAlbumByType and the
     * insert-index helpers.
     */
    private AlbumList primaryAlbums;
    private AlbumList otherAlbums;

    /**
     * Only stored, set and carried over by copy in this class.
     */
    private boolean burstMode;

    public AlbumSet(Context context) {
        this.items = new MediaSet();
        this.primaryAlbums = new AlbumList();
        this.otherAlbums = new AlbumList();
        this.burstMode = false;
        this.context = context;
    }

    MediaSet getItems() {
        return items;
    }

    /**
     * Builds the new set's items from the cloned albums rather than from this set's items. The
     * copy's MediaSet therefore lists exactly what the clones return from getAllMediaItems, which
     * can differ from this set's items for burst clusters.
     */
    AlbumSet copy() {
        // prepare albums
        AlbumSet dst = new AlbumSet(context);
        for (int i = 0, cnt = primaryAlbums.size(); i < cnt; i++) {
            MediaAlbum album = primaryAlbums.get(i).cloneAlbum();
            dst.primaryAlbums.add(album);
        }
        for (int i = 0, cnt = otherAlbums.size(); i < cnt; i++) {
            MediaAlbum album = otherAlbums.get(i).cloneAlbum();
            dst.otherAlbums.add(album);
        }
        // prepare all items
        ArrayList<MediaItem> items = dst.collectItems();
        MediaSet itemSet = dst.items;
        for (int j = 0; j < items.size(); j++) {
            itemSet.add(items.get(j));
        }
        dst.burstMode = burstMode;
        return dst;
    }

    ArrayList<MediaItem> collectItems() {
        ArrayList<MediaItem> result = new ArrayList<>();
        primaryAlbums.collectItems(result);
        otherAlbums.collectItems(result);
        return result;
    }

    /**
     * Appends primary albums first, then other albums. Returns how many entries were appended,
     * counting neither skipped empty non-user albums.
     */
    int collectAlbumInfos(MediaItem.MediaItemFilter filter, ArrayList<AlbumItem> result) {
        int first = primaryAlbums.collectAlbumInfos(filter, result);
        int others = otherAlbums.collectAlbumInfos(filter, result);
        return (first + others);
    }

    /**
     * Only the primary list is expanded here; the whole other list is collapsed into one entry.
     * Example: 4 primary entries appended and 3 other albums give a return of 5. The other count
     * is the raw list size, so empty other albums are counted too.
     */
    int collectAlbumInfosExcluding(int etcBid, MediaItem.MediaItemFilter filter, ArrayList<AlbumItem> result) {
        int first = primaryAlbums.collectAlbumInfosExcluding(etcBid, filter, result);
        int others = otherAlbums.size();
        if (others > 0) {
            // entry that stands for the whole other album list
            AlbumItem otherItem = new AlbumItem(255, 1, others);
            result.add(otherItem);
            first++;
        }
        return first;
    }

    /**
     * Lists the other albums one by one. A non-zero firstItemId is matched against bucket ids and
     * that album is left out.
     */
    int collectOtherAlbumInfos(int firstItemId, MediaItem.MediaItemFilter filter, ArrayList<AlbumItem> result) {
        return otherAlbums.collectAlbumInfosExcluding(firstItemId, filter, result);
    }

    int getAlbumCount() {
        return (primaryAlbums.size() + otherAlbums.size());
    }

    /**
     * Treats both lists as one index range, primary first. Example: with 3 primary albums, idx 5
     * maps to other index 2. An index outside 0..getAlbumCount()-1 throws from ArrayList.get.
     */
    MediaAlbum getAlbum(int idx) {
        int len0 = primaryAlbums.size();
        if (idx < len0) {
            return primaryAlbums.get(idx);
        } else {
            return otherAlbums.get(idx - len0);
        }
    }

    void setBurstMode(boolean burstMode) {
        this.burstMode = burstMode;
    }

    /**
     * Appends to the current lists without clearing them. Cached records are read first so a saved
     * order wins, then system and scanned albums are added only when their bucket id is in neither
     * list. Always returns true.
     */
    boolean loadAlbums() {
        ArrayList<UserAlbumRcd> entries1 = new ArrayList<>();  // primary list
        ArrayList<UserAlbumRcd> entries2 = new ArrayList<>();  // other list
        int rcd, len;

        // make sure the user album folder exists
        FileManager.createFolder(AppConfig.DEF_USER_ALBUM_PATH);

        // (1) get  previous entries
        ArrayList<UserAlbumRcd> cacheList = loadAlbumOrderList();
        for (int i = 0; i < cacheList.size(); i++) {
            rcd = cacheList.get(i).getCheckedState();
            // A checked state of 1 is how saveAlbumOrder records group 1. Any other value keeps
            // the record in the primary list.
            if (rcd == 1) {
                entries2.add(cacheList.get(i));
            } else {
                entries1.add(cacheList.get(i));
            }
        }
        cacheList.clear();

        // (2) check reserved system albums
        for (int i = 0; i < AppConfig.RESERVED_SYSTEM_ALBUMS.size(); i++) {
            UserAlbumRcd sysAlbum = AppConfig.RESERVED_SYSTEM_ALBUMS.get(i);
            // This resets the state on the record object held in AppConfig's list itself, not on a
            // copy.
            sysAlbum.setCheckedState(0);
            if (indexOfAlbumId(sysAlbum, entries2) == -1 && indexOfAlbumId(sysAlbum, entries1) == -1) {
                // Placed just after the last type-0 record, keeping system albums after those
                // entries.
                entries1.add(findPrimaryInsertIndex(entries1), sysAlbum);
            }
        }

        // (3) check user albums from storage
        ArrayList<UserAlbumRcd> userAlbumList = scanUserAlbums();
        for (int i = 0; i < userAlbumList.size(); i++) {
            UserAlbumRcd album = userAlbumList.get(i);
            album.setCheckedState(0);
            if (indexOfAlbumId(album, entries2) == -1 && indexOfAlbumId(album, entries1) == -1) {
                // New folder albums go after the last type-1 record, or after the last type-0
                // record when there is none.
                entries1.add(findOtherInsertIndex(entries1), album);
            }
        }

        // clear temp list
        userAlbumList.clear();

        // (4) prepare albums, first group
        len = entries1.size();
        for (int i = 0; i < len; i++) {
            UserAlbumRcd runInfo = entries1.get(i);
            PathUtils.checkNotNull(runInfo);
            // Rebuilds a live album from the record. The group comes from the record's checked
            // state, so cached primary entries keep whatever non-1 value they were saved with.
            MediaAlbum grpItem = new MediaAlbum(runInfo.getBucketId(), runInfo.getName(),
                                                runInfo.getPath(), runInfo.getAlbumType());
            grpItem.setGroup(runInfo.getCheckedState());
            primaryAlbums.add(grpItem);
        }

        // (5) second group
        len = entries2.size();
        for (int i = 0; i < len; i++) {
            UserAlbumRcd runInfo = entries2.get(i);
            PathUtils.checkNotNull(runInfo);
            MediaAlbum grpItem = new MediaAlbum(runInfo.getBucketId(), runInfo.getName(),
                                                runInfo.getPath(), runInfo.getAlbumType());
            grpItem.setGroup(runInfo.getCheckedState());
            otherAlbums.add(grpItem);
        }

        return true;
    }

    /**
     * The order matters. Empty type 2 and 3 albums and user albums whose folders vanished are
     * dropped first, so the file written last reflects the pruned lists.
     */
    void updateAlbumOrder() {
        // remove empty system and other albums
        removeEmptyAlbums();
        // remove user albums whose folders are missing
        pruneMissingAlbums();
        // update album order file
        saveAlbumOrder();
    }

    /**
     * AlbumList.clear empties each album before dropping it, so album contents are discarded as
     * well as the list entries.
     */
    void clearAlbums() {
        primaryAlbums.clear();
        otherAlbums.clear();
        items.clear();
    }

    /**
     * Copies selection state from srcSet by id. A burst cluster item is matched through its burst
     * id, other items through their media id. Items with no match in srcSet keep their current
     * state.
     */
    void syncBurstFlags(AlbumSet srcSet) {
        MediaSet srcItems = srcSet.items;  // src list
        MediaItem srcItem, dstItem;
        int cnt;
        // sync selection state for all items
        cnt = items.size();
        for(int i = 0; i < cnt; i++) {
            dstItem = items.getAt(i);
            PathUtils.checkNotNull(dstItem);
            if (dstItem.hasCluster()) {
                srcItem = srcItems.getById(dstItem.getBurstId());  // head id
            } else {
                srcItem = srcItems.getById(dstItem.getMediaId());
            }
            if (srcItem != null) {
                if (srcItem.isSelected()) {
                    dstItem.select();
                } else {
                    dstItem.deselect();
                }
            }
        }
    }

    /**
     * Type 3 albums go to the other list in name order with group 1; every other type goes to the
     * primary list by type with group 0. No duplicate check is done. Always returns 0.
     */
    int addAlbum(MediaAlbum album) {
        int albumType = album.getType();
        if (albumType == 3) {
            album.setGroup(1);
            otherAlbums.insertSorted(album);
        } else {
            album.setGroup(0);
            primaryAlbums.addAlbumByType(album);
        }
        return 0;
    }

    /**
     * The primary list is tried first; a non-zero result falls through to the other list. The
     * result is 0 when removed and 12 when neither list has the bucket id.
     */
    int removeAlbum(int bucketId) {
        // try from the first group
        int res = primaryAlbums.removeAlbum(bucketId);
        // if not found, try from the second group
        if (res != 0) {
            res = otherAlbums.removeAlbum(bucketId);
        }

        if (AppConfig.isLogEnabled()) {
            if (res == 0) {
                Log.d(TAG, "<removeAlbum> removed album, bucketId=" + bucketId);
            } else {
                Log.d(TAG, "<removeAlbum> not found, bucketId=" +bucketId);
            }
        }
        return res;
    }

    /**
     * The album is found by the item's bucket id. Any non-zero result from the primary list,
     * including a failure inside a found album, makes the other list be tried too.
     */
    int removeMediaItem(MediaItem item) {
        int res = primaryAlbums.removeItem(item);
        if (res != 0) {
            res = otherAlbums.removeItem(item);
        }

        if (AppConfig.isLogEnabled()) {
            String logInfo;
            if (res == 0) {
                logInfo = String.format(Locale.getDefault(),
                                        "<removeMediaItem> removed item, itemId=%d, bucketId=%d, file=%s",
                                        item.getMediaId(), item.getBucketId(), item.getFilePath());
                Log.d(TAG, logInfo);
            } else {
                logInfo = String.format(Locale.getDefault(),
                                        "<removeMediaItem> not found item, itemId=%d, bucketId=%d, file=%s",
                                        item.getMediaId(), item.getBucketId(), item.getFilePath());
                Log.d(TAG, logInfo);
            }
        }
        return res;
    }

    /**
     * Only empty albums of type 2 or 3 are removed. Returns the total removed from both lists.
     */
    int removeEmptyAlbums() {
        int cnt = 0;
        int num = 0;
        num = primaryAlbums.removeEmptyAlbums();
        cnt += num;
        num = otherAlbums.removeEmptyAlbums();
        cnt += num;
        return cnt;
    }

    /**
     * Removed user albums are only taken off the lists; their items are neither cleared nor
     * removed from the items set.
     */
    int pruneMissingAlbums() {
        int cnt0 = 0;
        int cnt1 = 0;
        // scan album on the sd card
        ArrayList<UserAlbumRcd> scanList = this.scanUserAlbums();
        // sure clear the removed albums (only primary list)
        cnt0 = primaryAlbums.countRemovedAlbums(scanList);
        // sure clear the removed albums (only other list)
        cnt1 = otherAlbums.countRemovedAlbums(scanList);

        scanList.clear();

        return (cnt0+cnt1);
    }

    /**
     * On success tmpId[0] receives the new bucket id and 0 is returned. If the folder cannot be
     * created, tmpId[0] is set to 0 and 3 is returned. A clashing name gets the current
     * millisecond remainder appended, e.g. "Trip" at a time ending in 347 becomes "Trip347", and
     * at a time ending in 005 becomes "Trip5".
     */
    int createUserAlbum(String albumName, int[] tmpId) {
        boolean exist = false;
        int hashCode = 0;
        String pathName = AppConfig.DEF_USER_ALBUM_PATH + "/" + albumName;
        // check whether the folder already exists
        exist = FileManager.exists2(pathName);
        if (exist) {
            Log.e(TAG, "<createUserAlbum> album name already exist: " + albumName);
            long curTime = System.currentTimeMillis();
            long appendNum = (curTime % 1000);
            String numStr = Long.toString(appendNum);
            albumName = albumName + numStr;
            pathName = AppConfig.DEF_USER_ALBUM_PATH + "/" + albumName;
            if (AppConfig.isLogEnabled()) {
                Log.d(TAG, "<createUserAlbum> change albumName=" + pathName);
            }
        }
        // The bucket id is hashed from the final path, suffix included, as the media store does.
        hashCode = PathUtils.caseInsensitiveHash(pathName);

        // create the album folder
        boolean res = FileManager.createFolder(pathName);
        if (res == false) {
            Log.e(TAG, "<createUserAlbum> [ERROR] fail to create folder: " + pathName);
            tmpId[0] = 0;
            return 3;
        }

        // add this album to the primary list
        MediaAlbum album = new MediaAlbum(hashCode, albumName, pathName, 1);
        this.addAlbum(album);

        // save current album order to cache file
        this.saveAlbumOrder();

        // get new album's id
        int bucketId = album.getBucketId();
        tmpId[0] = bucketId;

        return 0;
    }

    /**
     * Changes only the in-memory name; no folder is renamed here. Returns 12 when the bucket is
     * unknown and 3 for any album that is not type 1. The other list is re-sorted whichever list
     * holds the album, then the order is saved.
     */
    int renameUserAlbum(int bucketId, String newName) {
        MediaAlbum album = findAlbum(bucketId);
        if (album == null) {
            Log.e(TAG, "<renameUserAlbum> [ERROR] not found album, bucketId=" +bucketId);
            return 12;
        }
        int type = album.getType();
        if (type != 1) {
            Log.e(TAG, "<renameUserAlbum> [ERROR] cannot rename system or reserved album, bucketId=" + bucketId);
            return 3;
        }

        // set new name
        album.setName(newName);
        // re-sort other albums
        otherAlbums.sortByName();
        // save the latest album order
        this.saveAlbumOrder();
        return 0;
    }

    /**
     * Moves the album to index 0 of whichever list holds it, primary first. Order is saved only on
     * success; 12 is returned when neither list has it.
     */
    int topOrderAlbum(int bucketId) {
        int res = 0;
        res = primaryAlbums.moveToTop(bucketId);
        if (res == 12) {
            res = otherAlbums.moveToTop(bucketId);
        }
        if (res == 12) {
            Log.e(TAG, "<topOrderAlbum> [ERROR] not found album, bucketId="+bucketId);
            return 12;
        }

        this.saveAlbumOrder();
        return 0;
    }

    /**
     * Case-insensitive, and only albums of type 1 are compared.
     */
    boolean hasUserAlbumNamed(String newName) {
        if (primaryAlbums.hasUserAlbum(newName)) {
            return true;
        }
        if (otherAlbums.hasUserAlbum(newName)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike rename and top-order, this move does not save the order file. Returns 12 if the album
     * is not in the other list, otherwise the result of addAlbumByType.
     */
    int moveAlbumToPrimaryList(int bucketId) {
        MediaAlbum album = otherAlbums.takeAlbum(bucketId);
        if (album == null) {
            Log.e(TAG, "<moveAlbumToPrimaryList> [ERROR] not found other album, bucketId="+bucketId);
            return 12;
        }
        album.setGroup(0);

        int res = primaryAlbums.addAlbumByType(album);
        if (AppConfig.isLogEnabled()) {
            Log.d(TAG, "<moveAlbumToPrimaryList> [Other-->Primary] albumName="+album.getName()+", res="+res);
        }
        return res;
    }

    /**
     * Also leaves the order file unsaved. The album is placed in the other list by name rather
     * than by type.
     */
    int moveAlbumToOtherList(int bucketId) {
        // take album from primary list
        MediaAlbum album = primaryAlbums.takeAlbum(bucketId);
        if (album == null) {
            Log.e(TAG, "<moveAlbumToOtherList> [ERROR] not found primary album, bucketId="+bucketId);
            return 12;
        }
        album.setGroup(1);

        int res = otherAlbums.insertSorted(album);
        if (AppConfig.isLogEnabled()) {
            Log.d(TAG, "<moveAlbumToOtherList> [Primary-->Other] albumName="+album.getName()+", res="+res);
        }
        return res;
    }


    /**
     * A bucket with no album yet gets one. Its name is the bucket display name, its path is the
     * parent folder of the file, and its type comes from MediaDB.detectAlbumType. addAlbum then
     * chooses the list from that type.
     */
    int insertItem(MediaItem mediaInfo) {
        int bucketId = mediaInfo.getBucketId();
        int burstId = mediaInfo.getBurstId();
        int itemId = mediaInfo.getMediaId();
        String bucketName = mediaInfo.getBucketDisplayName();

        MediaAlbum album = findAlbum(bucketId);
        // if new bucket come
        if (album == null) {
            // create a new album for this bucket
            String fileName = mediaInfo.getFilePath();
            String folderName = mediaInfo.getBucketDisplayName();

            String albumPath = PathUtils.getParentPath(fileName);
            int albumType = MediaDB.detectAlbumType(albumPath, bucketId);
            album = new MediaAlbum(bucketId, folderName, albumPath, albumType);
            this.addAlbum(album);
        }

        // insert photo item
        return insertItemToAlbum(items, album, mediaInfo);
    }

    /**
     * Primary is searched first, so if both lists held the same bucket id the primary album would
     * be returned.
     */
    MediaAlbum findAlbum(int bucketId) {
        MediaAlbum album;
        album = primaryAlbums.findAlbum(bucketId);
        if (album == null) {
            album = otherAlbums.findAlbum(bucketId);
        }
        return album;
    }

    /**
     * Linear search through every album's findItemById, primary list first; null when no album
     * holds the id.
     */
    MediaAlbum findAlbumByItem(int itemId) {
        MediaAlbum album = null;
        album = primaryAlbums.findAlbumByItem(itemId);
        if (album == null) {
            album = otherAlbums.findAlbumByItem(itemId);
        }
        return album;
    }

    /**
     * Calls refreshSelection on every album in both lists.
     */
    void resetAlbums() {
        primaryAlbums.reloadAll();
        otherAlbums.reloadAll();
    }

    /**
     * Calls unselectAll on every album in both lists.
     */
    void reloadAlbums() {
        primaryAlbums.relocateAll();
        otherAlbums.relocateAll();
    }

    void dumpAlbums() {
        Log.i(TAG, String.format(Locale.getDefault(), "======== Total Dump Begin: albums ========"));
        primaryAlbums.dumpAll();
        otherAlbums.dumpAll();
        Log.i(TAG, "======== Total Dump End ========");
    }

    /**
     * Static so that it can fill any MediaSet; a null items skips the set. Three cases arise. With
     * burstId 0 the item is added plainly. A burst head (hasCluster) returns 5 if the album
     * already has an item with that burst id. A plain frame whose head exists joins the head's
     * cluster only and returns 0. A frame arriving before any head is wrapped by new
     * MediaItem(burstId, item), which is added to the album, while the frame itself goes into
     * items.
     */
    static int insertItemToAlbum(MediaSet items, MediaAlbum album, MediaItem item) {
        int res = 0;
        MediaItem burstHead;
        int burstId = item.getBurstId();
        if (burstId != 0) {
            burstHead = album.getItemById(burstId);
            if (item.hasCluster()) {  // burst head
                if (burstHead != null) {
                    Log.e("AiGallery/AlbumSet", "<insertItemToAlbum> [ERROR] already have the burst HEAD, burstId=" + burstId);
                    return 5;
                }
                if (items != null) {
                    items.add(item);
                }
                res = album.addMediaItem(item);
            } else {  // other frames
                // add item to corresponding burst cluster
                if (burstHead != null) {
                    BurstGroup cluster = burstHead.getCluster();
                    cluster.add(item);
                } else {  // new burst cluster item (mark the head of cluster)
                    MediaItem clusterHead = new MediaItem(burstId, item);
                    if (items != null) {
                        items.add(item);
                    }
                    res = album.addMediaItem(clusterHead);
                }
            }
        } else {  // not belong to burst cluster
            if (items != null) {
                items.add(item);
            }
            res = album.addMediaItem(item);
        }

        return res;
    }

    /**
     * Writes primary records before other records, each with its group as the checked state.
     * loadAlbums reads the state back to rebuild the same two lists.
     */
    void saveAlbumOrder() {
        ArrayList<UserAlbumRcd> entries = new ArrayList<>();
        primaryAlbums.collectAlbumOrderEntries(entries);
        otherAlbums.collectAlbumOrderEntries(entries);
        saveAlbumOrderList(entries);
        entries.clear();
    }

    /*********************************************
     * ========  private functions ========
     *********************************************/
    private boolean saveAlbumOrderList(ArrayList<UserAlbumRcd> albumList) {
        // clear file if exist
        FileManager.deleteFile("album_order.list");
        FileOutputStream outStream = null;
        ObjectOutputStream objOut = null;
        try {
            // MODE_PRIVATE opens the file in this app's private storage and replaces any earlier
            // content.
            outStream = context.openFileOutput("album_order.list", Context.MODE_PRIVATE);
            objOut = new ObjectOutputStream(outStream);
            for (int i = 0; i < albumList.size(); i++) {
                objOut.writeObject(albumList.get(i));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "<saveAlbumOrderList> [ERROR] cache file not found album_order.list");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "<loadAlbumOrderList> [ERROR] IO exceptionalbum_order.list");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "<saveAlbumOrderList> [ERROR] other exception" + e.toString());
        } finally {
            try {
                if (outStream != null) {
                    outStream.close();
                }
                if (objOut != null) {
                    objOut.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "<saveAlbumOrderList> [ERROR] close exception" + e.toString());
            }
        }

        if (AppConfig.isLogEnabled()) {
            Log.d(TAG, "<saveAlbumOrderList> finished, userAlbumCnt=" + albumList.size());
        }
        return true;
    }

    /**
     * Reads records until readObject returns null or throws. At the end of the stream Java throws
     * EOFException, which lands in the IOException branch, and the records read so far are still
     * returned.
     */
    private ArrayList<UserAlbumRcd> loadAlbumOrderList() {
        ArrayList<UserAlbumRcd> cacheList = new ArrayList<UserAlbumRcd>();

        FileInputStream inStream = null;
        ObjectInputStream objInp = null;
        try{
            inStream = context.openFileInput("album_order.list");
            objInp = new ObjectInputStream(inStream);
            while(true) {
                // A stored object of another class makes the cast throw ClassCastException, which
                // the generic catch handles, keeping the earlier records.
                UserAlbumRcd oneItem = (UserAlbumRcd) objInp.readObject();
                if (oneItem == null) {
                    break;
                }
                cacheList.add(oneItem);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "<getCachedOrderList> [ERROR] cache file not found album_order.list");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "<getCachedOrderList> [ERROR] IO exceptionalbum_order.list");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "<getCachedOrderList> [ERROR] other exception" + e.toString());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (objInp != null) {
                    objInp.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "<loadAlbumOrderList> [ERROR] close exception" + e.toString());
            }
        }

        if (AppConfig.isLogEnabled()) {
            Log.d(TAG, "<loadAlbumOrderList> loaded order size = "+cacheList.size());
        }
        return cacheList;
    }

    /**
     * Each subfolder becomes a type-1 record. Its bucket id is the case-insensitive hash of its
     * full path, the same hash createUserAlbum uses, so folders made there match on the next scan.
     */
    private ArrayList<UserAlbumRcd> scanUserAlbums() {
        ArrayList<UserAlbumRcd> albumList = new ArrayList<>();
        ArrayList<String> folderList = FileManager.listSubFolders(AppConfig.DEF_USER_ALBUM_PATH);
        String albumPath;
        String albumName;
        int i, hashCode;

        for (i = 0; i < folderList.size(); i++) {
            albumPath = folderList.get(i);
            albumName = PathUtils.getFileName(albumPath);
            hashCode = PathUtils.caseInsensitiveHash(albumPath);
            UserAlbumRcd runInfo = new UserAlbumRcd(hashCode, albumName, albumPath, 1);
            albumList.add(runInfo);
        }

        // clear temp list
        folderList.clear();

        return albumList;
    }

    /**
     * Linear search by bucket id that returns the first match, or -1 for an empty list or no
     * match.
     */
    private int indexOfAlbumId(UserAlbumRcd album, ArrayList<UserAlbumRcd> albumList) {
        int bid = album.getBucketId();
        int ndx = -1;
        int len;
        len = albumList.size();
        if (len <= 0) {
            return ndx;
        }
        for (int i = 0; i < len; i++) {
            if (albumList.get(i).getBucketId() == bid) {
                ndx = i;
                break;
            }
        }
        return ndx;
    }

    /**
     * Returns the slot after the last type-0 record. Example: types [0,0,2,1] give 2. With no
     * type-0 record the result is len-1, just before the last element, e.g. [2,1] gives 1; an
     * empty list gives 0.
     */
    private int findPrimaryInsertIndex(ArrayList<UserAlbumRcd> albumList) {
        int ndx = 0;
        int len = albumList.size();
        if (len <= 0) {
            return ndx;
        }
        // find the last upper position (search from the end of list)
        ndx = len - 1;
        for (int i = (len-1); i >= 0; i--) {
            if (albumList.get(i).getAlbumType() == 0) {
                ndx = i+1;
                break;
            }
        }
        return ndx;
    }

    /**
     * Tried in turn: after the last type 1, then after the last type 0, then one slot before the
     * first type 2. Example: [3,3,2] finds type 2 at index 2 and returns 1. A list with none of
     * these types gives 0.
     */
    private int findOtherInsertIndex(ArrayList<UserAlbumRcd> albumList) {
        int len = albumList.size();
        if (len <= 0) {
            return 0;
        }
        // find last user album
        for (int i = (len-1); i >= 0; i--) {
            if (albumList.get(i).getAlbumType() == 1) {
                return i+1;
            }
        }

        // find last primary label
        for (int i = (len - 1); i >= 0; i--) {
            if (albumList.get(i).getAlbumType() == 0) {
                return i+1;
            }
        }

        // if only system labels, find the top position of system album
        for (int i = 0; i < len; i++) {
            if (albumList.get(i).getAlbumType() == 2) {
                if (i != 0) {
                    return i-1;
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * The items set is updated before the album. When no album has the head's bucket id, neither
     * is changed and false is returned.
     */
    boolean updateBurstItemHead(MediaItem head) {
        MediaAlbum album = findAlbum(head.getBucketId());
        if (album == null) {
            Log.e(TAG, "<updateBurstItemHead> [ERROR] not found album by bucketId=" + head.getBucketId());
            return false;
        }
        // update the item set before the album
        items.updateBurstHead(head);
        return album.updateBurstItemHead(head);
    }

    /*************************************
     * class AlbumList
     *************************************/
    private class AlbumList extends ArrayList<MediaAlbum> {
        AlbumList() {}

        /**
         * This override also empties every album through clearAll, so calling it on a filled list
         * discards album contents.
         */
        @Override
        public void clear() {
            MediaAlbum album;
            // clear all items of album
            int cnt;
            cnt = this.size();
            for (int i = 0; i < cnt; i++) {
                album = this.get(i);
                album.clearAll();
            }
            // clear all items of this set
            super.clear();
        }

        /**
         * Appends every album's getAllMediaItems result in list order; duplicates across albums
         * are not filtered.
         */
        void collectItems(ArrayList<MediaItem> result) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                result.addAll(album.getAllMediaItems());
            }
        }

        int collectAlbumInfos(MediaItem.MediaItemFilter filter, ArrayList<AlbumItem> list) {
            if (AppConfig.isLogEnabled()) {
                Log.d(TAG, "<getAlbumList> ==>Enter");
            }
            int len = this.size();
            int cnt = 0;
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                // skip empty albums unless they are user albums
                if ((album.isEmpty()) && (album.getType() != 1)) {
                    if (AppConfig.isLogEnabled()) {
                        String logInfo = String.format(Locale.getDefault(),
                                                "<getAlbumList> [WARNING] empty system album %s skipped",
                                                album.getPath());
                        Log.d(TAG, logInfo);
                    }
                    continue;
                }
                AlbumItem albumItem = album.getAlbumItem(filter);
                list.add(albumItem);
                cnt++;
            }
            return cnt;
        }

        /**
         * firstItemId is compared with bucket ids, not item ids, and 0 turns the exclusion off.
         */
        int collectAlbumInfosExcluding(int firstItemId, MediaItem.MediaItemFilter filter, ArrayList<AlbumItem> result) {
            int len = this.size();
            int cnt = 0;
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                if ((firstItemId != 0) && (firstItemId == album.getBucketId())) {
                    continue;
                }
                if ((album.isEmpty()) && (album.getType() != 1)) {
                    if (AppConfig.isLogEnabled()) {
                        String logInfo = String.format(Locale.getDefault(),
                                                "<getAlbumList> [WARNING] empty system album %s skipped",
                                                album.getPath());
                        Log.d(TAG, logInfo);
                    }
                    continue;
                }
                AlbumItem albumItem = album.getAlbumItem(filter);
                result.add(albumItem);
                cnt++;
            }
            return cnt;
        }

        /**
         * Items whose isHead is false are taken out of the outer items set, then the album is
         * emptied and dropped. Returns 0 on removal, 12 when no album has the id.
         */
        int removeAlbum(int id) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                assert album != null;
                if (album.getBucketId() == id) {
                    // remove items from items
                    ArrayList<MediaItem> itemList = album.getAllMediaItems();
                    for (int j = 0; j < itemList.size(); j++) {
                        MediaItem media = itemList.get(j);
                        if (media.isHead() == false) {
                            items.remove(media);
                        }
                    }
                    // clear all items of album
                    album.clearAll();
                    // remove album and return
                    this.remove(i);
                    return 0;
                }
            }
            return 12;
        }

        /**
         * Detaches the album without clearing it, so its items survive a move between lists.
         * Returns null when absent.
         */
        MediaAlbum takeAlbum(int bucketId) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                assert album != null;
                if (album.getBucketId() == bucketId) {
                    this.remove(i);
                    return album;
                }
            }
            return null;
        }

        /**
         * Only the first album with the item's bucket id is tried. The item leaves the outer set
         * before the album is asked, and the album's result is returned; 12 means no album had
         * that bucket.
         */
        int removeItem(MediaItem photoInfo) {
            int bucketId = photoInfo.getBucketId();
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                assert album != null;
                if (album.getBucketId() == bucketId) {
                    // remove the item from the item set
                    items.remove(photoInfo);
                    // remove the specified photo
                    return album.removeMediaItem(photoInfo);
                }
            }
            return 12;
        }

        /**
         * The index advances only when an album is kept, so removing one does not skip the next.
         * Example: types [2,2,1], both empty, leave [1] and return 2.
         */
        int removeEmptyAlbums() {
            int ndx, cnt;
            cnt = 0;
            ndx = 0;
            while (ndx < this.size()) {
                MediaAlbum album = this.get(ndx);
                int capacity = album.getAllItemCount();
                int type = album.getType();
                if (capacity <= 0 && (type == 2 || type == 3)) {
                    this.remove(ndx);
                    cnt++;
                } else {
                    ndx++;
                }
            }
            return cnt;
        }

        /**
         * Returns 12 when absent, otherwise 0 with the album moved to index 0 and the others
         * shifted down by one.
         */
        int moveToTop(int bucketId) {
            int ndx = indexOfAlbum(bucketId);
            if (ndx < 0) {
                return 12;
            }
            MediaAlbum album = this.get(ndx);
            this.remove(ndx);
            this.add(0, album);
            return 0;
        }

        /**
         * Each type goes after the last album of its own or an earlier rank. Type 0 follows the
         * last 0, type 1 the last 0 or 1, type 2 the last 0, 1 or 2; any other type is appended.
         * When no match exists the helper returns -1, so ndx+1 puts the album at the front.
         * Example: [0,0,1,2,3] plus a type-1 album inserts at 3.
         */
        int addAlbumByType(MediaAlbum album) {
            int alnum_type = album.getType();
            if (alnum_type == 0) {
                int ndx = lastPrimaryIndex();
                if (ndx < this.size()) {
                    this.add(ndx+1, album);
                } else {
                    this.add(album);
                }
            } else if (alnum_type == 1) {
                int ndx = lastOtherIndex();
                if (ndx < this.size()) {
                    this.add(ndx+1, album);
                } else {
                    this.add(album);
                }
            } else if (alnum_type == 2) {
                int ndx = lastSystemIndex();
                if (ndx < this.size()) {
                    this.add(ndx+1, album);
                } else {
                    this.add(album);
                }
            } else {
                this.add(album);
            }
            return 0;
        }

        /**
         * Binary search on lower-cased names; it only gives name order if the list is already
         * sorted that way. An equal name inserts before the matching album. Example: [apple,
         * cherry] plus "Banana": mid 0 moves front to 1, mid 1 moves rear to 0, so it is inserted
         * at 1.
         */
        int insertSorted(MediaAlbum album) {
            // check name, String type is immutable type in Java
            String name = album.getName().toLowerCase();

            int last = this.size() - 1;
            int front = 0;
            int rear = last;

            // binary search for the insert position
            while (front <= rear && front <= last && rear <= last) {
                int mid = (front + rear) >> 1;  // division by 2
                MediaAlbum midAlbum = this.get(mid);
                PathUtils.checkNotNull(midAlbum);
                String midName = midAlbum.getName();
                midName = midName.toLowerCase();
                int comp = name.compareTo(midName);

                // stop if found
                if (comp == 0) {
                    front = mid;
                    break;
                }
                // calc next position
                if (comp < 0) {
                    rear = mid - 1;
                } else {
                    front = mid + 1;
                }
            }

            // insert into the position
            this.add(front, album);
            return 0;
        }

        /**
         * Empties the list into tmpList, then reinserts each album with insertSorted, which yields
         * name order.
         */
        int sortByName() {
            MediaAlbum album;
            ArrayList<MediaAlbum> tmpList = new ArrayList<MediaAlbum>();
            // first copy them to the tmp list
            while (this.isEmpty() == false) {
                album = this.remove(0);
                PathUtils.checkNotNull(album);
                tmpList.add(album);
            }
            // second re-read them into the list
            int len = tmpList.size();
            // The list is already empty here, so the overriding clear calls clearAll on no album
            // and no content is lost.
            this.clear();
            for (int i = 0; i < len; i++) {
                album = tmpList.get(i);
                PathUtils.checkNotNull(album);
                this.insertSorted(album);
            }
            // clear temp list
            tmpList.clear();

            return 0;
        }

        MediaAlbum findAlbum(int bucketId) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                if (album.getBucketId() == bucketId) {
                    return album;
                }
            }
            return null;
        }

        /**
         * Returns the first album whose findItemById finds the id, or null.
         */
        MediaAlbum findAlbumByItem(int itemId) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                MediaItem item = album.findItemById(itemId);
                if (item != null) {
                    return album;
                }
            }
            return null;
        }

        /**
         * Position of the first album with the bucket id, or -1; moveToTop relies on the -1.
         */
        int indexOfAlbum(int bucketId) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                if (album.getBucketId() == bucketId) {
                    return i;
                }
            }
            return (-1);
        }

        // position from the last index
        private int lastPrimaryIndex() {
            int len = this.size();
            for (int i = (len - 1); i >= 0; i--) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                if (album.getType() == 0) {
                    return i;
                }
            }
            return (-1);
        }

        // position from the last index
        private int lastOtherIndex() {
            int len = this.size();
            for (int i = (len - 1); i >= 0; i--) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                if (album.getType() == 1 || album.getType() == 0) {
                    return i;
                }
            }
            return (-1);
        }

        // position from the last index
        private int lastSystemIndex() {
            int len = this.size();
            for (int i = (len - 1); i >= 0; i--) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                if (album.getType() == 1 || album.getType() == 0 || album.getType() == 2) {
                    return i;
                }
            }
            return (-1);
        }

        // checking album with the specified name
        boolean hasUserAlbum(String albumName) {
            int len = this.size();
            for (int i = 0; i < len; i++) {
                MediaAlbum album = this.get(i);
                if (album.getType() != 1) {
                    continue;
                }
                String dstName = album.getName();
                if (albumName.equalsIgnoreCase(dstName)) {
                    return true;
                }
            }
            return false;
        }

        // refresh for selection photos objects
        void reloadAll() {
            int cnt = this.size();
            for (int i = 0; i < cnt; i++) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                album.refreshSelection();
            }
        }

        // unselect all objects
        void relocateAll() {
            int cnt = this.size();
            for (int i = 0; i < cnt; i++) {
                MediaAlbum album = this.get(i);
                album.unselectAll();
            }
        }

        /**
         * Builds fresh records from live albums, with the group stored as the checked state that
         * loadAlbums reads back.
         */
        void collectAlbumOrderEntries(ArrayList<UserAlbumRcd> entries) {
            int cnt = this.size();
            for (int i = 0; i < cnt; i++) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                int bucketId = album.getBucketId();
                String albumName = album.getName();
                String albumPath = album.getPath();
                int albumType = album.getType();
                UserAlbumRcd rcd = new UserAlbumRcd(bucketId, albumName, albumPath, albumType);
                rcd.setCheckedState(album.getGroup());
                entries.add(rcd);
            }
        }

        /**
         * Despite the name this removes, from this list, every type-1 album whose bucket id is
         * absent from scanList, and returns how many. The index advances only past kept albums. An
         * empty scanList removes every type-1 album.
         */
        int countRemovedAlbums(ArrayList<UserAlbumRcd> scanList) {
            int delBid, scanBid;
            int scanLen, cnt = 0;
            scanLen = scanList.size();

            int ndx = 0;
            while (ndx < this.size()) {
                MediaAlbum album = this.get(ndx);
                // only user albums are checked
                if (album.getType() != 1) {
                    ndx++;
                    continue;
                }
                // search in the scan list
                int i = 0;
                delBid = album.getBucketId();
                for (i = 0; i < scanLen; i++) {
                    scanBid = scanList.get(i).getBucketId();
                    if (delBid == scanBid) {
                        break;
                    }
                }
                if (i < scanLen) {   // found (user) album in the scan list
                    ndx++;
                    continue;
                }
                // else: remove the delete (user) album from the list only
                this.remove(ndx);
                cnt++;
            }  // end while

            return cnt;
        }

        /**
         * Calls dump on each album in list order.
         */
        void dumpAll() {
            int cnt = this.size();
            for (int i = 0; i < cnt; i++) {
                MediaAlbum album = this.get(i);
                PathUtils.checkNotNull(album);
                album.dump();
            }
        }
    }
}
