/*
 * Models one gallery entry, which is one of three kinds depending on the constructor used: a date
 * header row, a media row read from the media store, or an item opened by Uri from outside the
 * app. Media rows derive their video and panorama flags from MIME type, size and rotation. They
 * also parse burst fields from the file name, and parse them again whenever setFilePath changes
 * the path. An item that holds a BurstGroup stands for a whole stack. Selecting or deselecting it
 * spreads to the group, and its path, size and time getters answer for the group's current item
 * instead of this one.
 */
package com.transsion.aigallery.data;

import android.net.Uri;
import android.provider.MediaStore;

import com.transsion.aigallery.filesys.PathUtils;
import com.transsion.aigallery.utils.BarUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaItem extends MediaItemBase {

    /**
     * 媒体条目过滤器接口
     * <p/>
     * 此接口定义了过滤媒体条目的方法，
     *
     **/
    public interface MediaItemFilter {
        boolean accept(MediaItem item);
    }

    /**
     * True only for header rows built by the date constructor; those carry clusterDate and
     * clusterItemCnt instead of media fields.
     */
    private boolean isHead;
    private int status;
    private boolean selected;

    //本地媒体字段
    private int bucketId = 0;
    private String bucketDisplayName;
    private boolean isLocal;

    /**
     * Set only for header rows; media rows leave it null, which the copy constructor allows for.
     */
    private XDate clusterDate = null;
    private int clusterItemCnt = 0;

    //query - MediaStore.Images.Media
    private int mediaId = -1;
    private String title = "";
    private String displayName = "";
    private String mimeType = "";
    private double longitude = 0, latitude = 0;
    private long takeTimeMillis;
    private long modifyTimeMillis;
    private long addTimeMillis;
    private XDate dateTake;
    private XDate dateModify;
    private XDate dateAdd;

    private String filePath = "";
    private long fileSize = 0;
    private int width = 0;
    private int height = 0;

    /**
     * In degrees; 90 and 270 swap which stored side counts as displayed width when panorama is
     * decided.
     */
    private int rotation = 0;

    private int duration = 0;

    private boolean isVideo = false;
    private boolean isSelectable = false;
    private boolean isPanorama = false;

    /**
     * When set, this item heads a stack, and the path, size and time getters read the group's
     * current item.
     */
    private BurstGroup cluster;
    /**
     * Zero for a file whose name is not a burst name; otherwise a hash of folder and base name
     * that every frame of that burst shares.
     */
    private int burstId = 0;
    /**
     * -1 unless the file name is a burst name, in which case it equals burstId.
     */
    private int parentId = -1;

    /**
     * Filled by readBurstName: note is the name outside the burst, tag the parent folder; both
     * null for other files.
     */
    private String note;
    private String tag;

    /**
     * Null for media-store rows, for which getContentUri builds a Uri from mediaId; set only by
     * the external constructor or by copying.
     */
    private Uri uri;
    private int sortIndex;

    /**
     * The camera names a burst's frames <name>_BURST<n>.<ext>, the chosen one with _COVER before
     * the extension; the frames of one name in one folder form one burst.
     */
    private static final Pattern BURST_NAME =
            Pattern.compile("(.+)_BURST(\\d+)(?:_COVER)?(\\.[^.]*)?", Pattern.CASE_INSENSITIVE);

    /**
     * Builds a header row for one date within a bucket: mediaId stays -1, there is no file, and
     * clusterItemCnt is whatever count the caller passes for that date.
     */
    public MediaItem(int year, int month, int day, int weekday, long time, int clusterItemCnt, int bucketId, String bucketName) {
        this.clusterDate = new XDate(year, month, day,weekday, time);
        this.clusterItemCnt = clusterItemCnt;
        this.bucketId = bucketId;
        this.bucketDisplayName = bucketName;
        this.isHead = true;
        isLocal = true;
    }
    /**
     * Builds a row from a media-store query. takeTimeMillis is used as milliseconds, while
     * modifyTimeSecond and addTimeSecond are stored as given and multiplied by 1000 only for their
     * XDate fields. uri stays null, so getContentUri derives one from the id.
     */
    public MediaItem(int id, String title, String displayName, String mimeType,
          double latitude,double longitude, long takeTimeMillis, long modifyTimeSecond, long addTimeSecond, String filePath,
          int bucketId, String bucketDisplayName,
          long fileSize, int width, int height, int rotation, int duration, boolean isSelectable) {
        this.mediaId = id;
        this.title = title;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.takeTimeMillis = takeTimeMillis;
        // The field keeps the seconds value as passed; setModifyTimeMillis and the external
        // constructor store seconds the same way.
        this.modifyTimeMillis = modifyTimeSecond;
        this.addTimeMillis = addTimeSecond;
        this.dateTake = new XDate(takeTimeMillis);
        this.dateModify = new XDate(modifyTimeSecond * 1000);
        this.dateAdd = new XDate(addTimeSecond * 1000);

        this.filePath = filePath;
        this.bucketId = bucketId;
        this.bucketDisplayName = bucketDisplayName;

        this.fileSize = fileSize;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.duration = duration;
        this.isSelectable = isSelectable;
        this.uri = null;

        // The null-to-empty normalising must come before mimeType.length() below and before
        // readBurstName reads filePath.
        if (this.title == null) {
            this.title = "";
        }
        if (this.displayName == null) {
            this.displayName = "";
        }
        if (this.mimeType == null) {
            this.mimeType = "";
        }
        if (this.filePath == null) {
            this.filePath = "";
        }
        if (this.bucketDisplayName == null) {
            this.bucketDisplayName = "";
        }
        // The length check keeps substring from throwing on MIME types shorter than "video/"; both
        // branches compute panorama the same way.
        if(this.mimeType.length() >=6) {
            this.isVideo = this.mimeType.substring(0, 6).equals("video/");
            if (rotation == 90 || rotation == 270) {
                // Panorama means the displayed long side exceeds three times the short side.
                // Example: 4000x1000 at rotation 0 tests 4000 > 3000 and is a panorama; the same
                // size at rotation 90 tests 1000 > 12000 and is not.
                this.isPanorama = (this.height > this.width * 3);/*直出全景图*/
            } else {
                this.isPanorama = (this.width > this.height * 3);/*直出全景图*/
            }
        }else{
            this.isVideo = false;
            if (rotation == 90 || rotation == 270) {
                this.isPanorama = (this.height > this.width * 3);/*直出全景图*/
            } else {
                this.isPanorama = (this.width > this.height * 3);/*直出全景图*/
            }
        }
        this.isHead = false;
        isLocal = true;
        // Runs last, once filePath is assigned and free of null.
        readBurstName();
    }

    /**
     * A burst frame gets its burst's id (a hash of its folder and name, never a media id), the
     * name it keeps when it is saved out of the burst (<name>_<n>.<ext>, no longer a burst name)
     * and its folder. Any other file leaves the burst fields at their defaults.
     */
    private void readBurstName() {
        // Example: "IMG_7_BURST012_COVER.JPG" in folder Camera gives base "IMG_7", number "012"
        // and extension ".JPG", so burstId hashes the folder path plus "/IMG_7" and note is
        // "IMG_7_012.JPG". The frame "IMG_7_BURST013.jpg" in the same folder gets the same
        // burstId. The greedy base group means only the last "_BURST" splits the name, and
        // "_burst" in lower case matches too.
        Matcher m = BURST_NAME.matcher(PathUtils.getFileName(filePath));
        boolean burst = m.matches();
        // Every burst field gets a reset value for a non-burst name, so setFilePath to a plain
        // name clears earlier burst data.
        tag = burst ? PathUtils.getParentPath(filePath) : null;
        burstId = burst ? PathUtils.caseInsensitiveHash(tag + "/" + m.group(1)) : 0;
        parentId = burst ? burstId : -1;
        note = burst ? m.group(1) + "_" + m.group(2) + (m.group(3) == null ? "" : m.group(3)) : null;
    }

    /**
     * 构造图库外部访问的MediaItem
     *
     * @param uri      地址
     * @param mimeType 类型
     */
    public MediaItem(Uri uri, String mimeType) {
        // An item opened from outside has mediaId -1, an empty file path and default burst fields.
        // modifyTimeMillis takes the current time in seconds, matching the seconds convention of
        // the media-store constructor.
        this.isHead = false;
        isLocal = false;

        this.modifyTimeMillis = System.currentTimeMillis() / 1000;
        this.dateModify = new XDate(modifyTimeMillis * 1000);
        this.uri = uri;
        this.mimeType = mimeType;
        // A null mimeType leaves isVideo false, and getMimeType then returns null, unlike
        // media-store rows, which get "".
        this.isVideo = mimeType != null && mimeType.startsWith("video/");
        // Runs after uri and mimeType are assigned, since the item itself is passed in.
        this.rotation = BarUtils.getExifRotation(this);
    }

    /**
     * Item的复制函数，同时复制cluster
     * @param item 源
     */
    public MediaItem(MediaItem item){
        // Date objects are duplicated, and the burst group gets its own copy through copy(), so
        // changing them on one item does not reach the other. Strings and the Uri are immutable
        // and shared.
        this.isHead = item.isHead;
        this.status = item.status;
        this.selected = item.selected;
        this.bucketId = item.bucketId;
        this.bucketDisplayName = item.bucketDisplayName;
        if(item.clusterDate != null ) {
            this.clusterDate = new XDate(item.clusterDate);
        }
        this.clusterItemCnt = item.clusterItemCnt;

        this.mediaId = item.mediaId;
        this.title = item.title;
        this.displayName = item.displayName;
        this.mimeType = item.mimeType;
        this.longitude = item.longitude;
        this.latitude = item.latitude;
        this.takeTimeMillis = item.takeTimeMillis;
        this.modifyTimeMillis = item.modifyTimeMillis;
        this.addTimeMillis = item.addTimeMillis;
        if(item.dateTake != null ) {
            this.dateTake = new XDate(item.dateTake);
        }
        if(item.dateModify != null ) {
            this.dateModify = new XDate(item.dateModify);
        }
        if(item.dateAdd != null ) {
            this.dateAdd = new XDate(item.dateAdd);
        }

        this.filePath = item.filePath;
        this.fileSize = item.fileSize;
        this.width = item.width;
        this.height = item.height;
        this.rotation = item.rotation;
        this.duration = item.duration;
        this.isSelectable = item.isSelectable;
        this.isPanorama = item.isPanorama;
        this.uri  = item.uri;
        this.isVideo = item.isVideo;
        this.isLocal = item.isLocal;
        if(item.cluster != null ) {
            this.cluster = item.cluster.copy();
        }
        this.burstId = item.burstId;
        this.parentId = item.parentId;

        this.note = item.note;
        this.tag = item.tag;
    }

    /**
     * 创建新堆栈
     */
    public MediaItem(int parentId, MediaItem item){
        // Copies item and then turns the copy into a stack head. Its media id and burstId both
        // become parentId. A new BurstGroup keyed by the source's burstId starts with the source
        // item as its head, replacing any group the copy inherited.
        this(item);
        this.mediaId =  parentId;
        this.burstId = parentId;
        this.cluster = new BurstGroup(item.getBurstId());
        this.cluster.addHead(item);
    }

    public boolean isHead() {
        return this.isHead;
    }

    public boolean isLocal() {
        return this.isLocal;
    }

    public void setBucketDisplayName(String nm) {
        this.bucketDisplayName = nm;
    }

    public void setBucketId(int id) {
        this.bucketId = id;
    }

    public void setFilePath(String path) {
        this.filePath = path;
        // Re-parsed so the burst fields always match the current file name.
        readBurstName();
    }

    /**
     * 判断是否selected
     * @return 是否selected
     */
    public boolean isSelected() { return this.selected; }

    /**
     * 设置为selected
     */
    public void select() {
        // Selecting a stack head also selects every member of its group; deselect mirrors this.
        this.selected = true;
        if (cluster != null) {
            cluster.selectAll();
        }
    }

    /**
     * 设置为unselected
     */
    public void deselect() {
        this.selected = false;
        if (cluster != null) {
            cluster.deselectAll();
        }
    }

    /**
     * 返回媒体条目所在文件夹的ID
     * @return 媒体条目所在文件夹的ID
     */
    public int getBucketId() {
        return this.bucketId;
    }

    /**
     * 返回媒体条目所在文件夹的显示名称
     * @return 媒体条目所在文件夹的显示名称
     */
    public String getBucketDisplayName() {
        return this.bucketDisplayName;
    }

    /**
     * 返回媒体条目的日期
     * @return 媒体条目的日期
     */
    public XDate getClusterDate(){
        return this.clusterDate;
    }

    /**
     * 设置媒体条目的包含数量
     * @param cnt 媒体条目的包含数量
     */
    void setClusterItemCnt(int cnt){
        this.clusterItemCnt = cnt;
    }

    /**
     * 主要提供给外部用的地址
     */
    public Uri getContentUri() {
        // Media-store rows have no Uri, so one is built from mediaId under the external images or
        // video collection; a video with id 42 yields the video collection Uri ending in "/42".
        if (uri == null) {
            return Uri.parse((isVideo) ?
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + Integer.toString(mediaId) :
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + Integer.toString(mediaId));
        } else {
            return uri;
        }
    }

    /**
     * 统一播放接口
     *
     * @return 播放地址
     */
    public Uri getPlayableUri() {
        // Local items play from their file, which for a stack head is the current group item's
        // path through getFilePath; external items use their content Uri.
        if (isLocal) {
            return Uri.parse("file://" + this.getFilePath());
        } else {
            return getContentUri();
        }
    }

    /**
     * 返回媒体条目ID
     * @return 媒体条目ID
     */
    public int getMediaId() {
        return this.mediaId;
    }

    public void setMediaId(int id){
        this.mediaId = id;
    }

    /**
     * 返回媒体条目的主标题
     * @return 媒体条目的主标题
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * 返回媒体条目的显示名称
     * @return 媒体条目的显示名称
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * 返回媒体条目的MIME类型
     * @return 媒体条目的MIME类型
     */
    public String getMimeType() {
        return this.mimeType;
    }

    /**
     * 返回拍摄位置的经度
     * @return 拍摄位置的经度
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * 返回拍摄位置的纬度
     * @return 拍摄位置的纬度
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     * 返回拍摄时间
     * @return 拍摄时间
     */
    public long getTakeTimeMillis() {
        // A stack head reports its group's current item's time by calling that item's getter, so
        // nested groups resolve in turn. The add and modify getters and the two date getters below
        // follow the same rule.
        if (cluster != null) {
            return cluster.getCurrentItem().getTakeTimeMillis();
        }
        return this.takeTimeMillis;
    }

    /**
     * 返回修改时间
     * @return 修改时间
     */
    public long getModifyTimeMillis() {
        if (cluster != null) {
            return cluster.getCurrentItem().getModifyTimeMillis();
        }
        return this.modifyTimeMillis;
    }

    /**
     * Takes seconds, like the constructors; dateModify is rebuilt from it so the two stay in step.
     */
    void setModifyTimeMillis(long time){
        this.modifyTimeMillis = time;
        this.dateModify = new XDate(modifyTimeMillis * 1000);
    }

    /**
     * 返回添加时间
     * @return 添加时间
     */
    public long getAddTimeMillis() {
        if (cluster != null) {
            return cluster.getCurrentItem().getAddTimeMillis();
        }
        return this.addTimeMillis;
    }

    public XDate getDateModify() {
        if (cluster != null) {
            return cluster.getCurrentItem().getDateModify();
        }
        return this.dateModify;
    }

    public XDate getDateAdd() {
        if (cluster != null) {
            return cluster.getCurrentItem().getDateAdd();
        }
        return this.dateAdd;
    }


    /**
     * 返回文件路径
     * @return 文件路径
     */
    public String getFilePath() {
        if (cluster != null) {
            // Reads the current item's field rather than its getter, so resolution stops one level
            // down, unlike the time getters.
            return cluster.getCurrentItem().filePath;
        }
        return this.filePath;
    }

    /**
     * 返回文件的大小，以字节为单位
     * @return 文件的大小
     */
    public long getFileSize() {
        if (cluster != null) {
            return cluster.getCurrentItem().fileSize;
        }
        return this.fileSize;
    }

    /**
     * 返回图片的宽度，以像素为单位
     * @return 图片的宽度
     */
    public int getWidth() {
        // Width, height, rotation, duration and the flags stay this item's own even for a stack
        // head.
        return this.width;
    }

    /**
     * 返回图片的高度，以像素为单位
     * @return 图片的高度
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * 返回旋转角，以度为单位
     * @return 旋转角
     */
    public int getRotation() {
        return this.rotation;
    }

    /**
     * 返回视频的时长
     * @return 视频的时长
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * 判断媒体条目是否表示一个视频
     * @return 媒体条目是否表示一个视频
     */
    public boolean isVideo() {
        return this.isVideo;
    }

    /**
     * 判断媒体条目是否可以被选中
     *
     * @return 媒体条目是否可以被选中
     */
    public boolean isSelectable() {
        return this.isSelectable;
    }

    /**
     * 判断是否全景图
     */
    public boolean isPanorama() {
        return this.isPanorama;
    }

    /**
     * 连拍主图
     */
    public int getBurstId() {
        return this.burstId;
    }

    /**
     * 连拍子图使用的有效字段
     */
    public int getParentId(){
        return this.parentId;
    }

    public String getNote() {
        return this.note;
    }

    public String getTag() {
        return this.tag;
    }


    /**
     * 判断媒体条目是否含有有效的拍摄位置
     * @return 媒体条目是否含有有效的拍摄位置
     */
    public boolean hasLocation() {
        // Treats 0,0 as no location: at least one coordinate must differ from zero by more than
        // about 1e-7.
        if (Math.abs(longitude) > 1.0000000116860974e-07 || Math.abs(latitude) > 1.0000000116860974e-07) {
            return true;
        }
        return false;
    }

    /**
     * 是否有另外堆栈
     */
    public boolean hasCluster() {
        return (cluster != null);
    }

    public BurstGroup getCluster() {
        return this.cluster;
    }

    /**
     * Giving an item a group switches its path, size and time getters to that group's current
     * item.
     */
    void setCluster(BurstGroup cluster) {
        this.cluster = cluster;
    }

    void setSortIndex(int sortIndex){
        this.sortIndex = sortIndex;
    }

    int getSortIndex(){
        return  sortIndex;
    }


    @Override
    public String toString() {
        return "MediaItem{" +
                "mIsHead=" + isHead +
                ", mStatus=" + status +
                ", mClusterDate=" + clusterDate +
                ", mClusterItemCnt=" + clusterItemCnt +
                ", mId=" + mediaId +
                ", mTitle='" + title + '\'' +
                ", mDisplayName='" + displayName + '\'' +
                ", mMimeType='" + mimeType + '\'' +
                ", mLogitude=" + longitude +
                ", mLatitude=" + latitude +
                ", mDateTake=" + dateTake +
                ", mDateModify=" + dateModify +
                ", mDateAdd=" + dateAdd +
                ", mFilePath='" + filePath + '\'' +
                ", mBucketId=" + bucketId +
                ", mBucketDisplayName='" + bucketDisplayName + '\'' +
                ", mFileSize=" + fileSize +
                ", mWidth=" + width +
                ", mHeight=" + height +
                ", mRotation=" + rotation +
                ", mDuration=" + duration +
                ", mIsVideo=" + isVideo +
                ", mBurstId=" + burstId +
                '}';
    }
}
