/*
 * Connects action handlers to one gallery fragment. Builder collects the fragment, bucket id,
 * index id, config, flags and enabled state. create then calls the subclass's constructor that
 * takes a Builder, using reflection. The host passes config and album to the handlers. Its config
 * and flags decide whether loadItems reads album items or picker items. Refresh, navigation and
 * startActivityForResult calls are forwarded to the fragment.
 */
package com.transsion.aigallery.activities.action;

import android.content.Intent;
import android.net.Uri;

import com.transsion.aigallery.activities.AbsActivity;
import com.transsion.aigallery.activities.fragment.AbsFragment;
import com.transsion.aigallery.data.MediaCluster;
import com.transsion.aigallery.data.MediaDataManager;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.main.MainApp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class FragmentActionHost<T extends AbsFragment>{

    public static class Builder {
        private Object fragment;
        private int bucketId;
        /**
         * -1 means "not set"; the host constructor then falls back to the config's index id.
         */
        private long indexId = -1;
        private ActionConfig config;
        private int flags = 0;
        private boolean enabled = false;
        private Uri uri;
        public <T extends AbsFragment> Builder withFragment(T fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder withBucketId(int bucketId) {
            this.bucketId = bucketId;
            return this;
        }
        public Builder withIndexId(long indexId) {
            this.indexId = indexId;
            return this;
        }

        public Builder withConfig(ActionConfig config) {
            this.config = config;
            return this;
        }

        public Builder withFlags(int flags) {
            this.flags = flags;
            return this;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Only a public constructor taking Builder is found. Any reflection failure prints the
         * stack trace and returns null, so callers must expect null.
         */
        public <T extends FragmentActionHost> T create(Class<T> clazz) {
            T target = null;
            try  {
                Constructor<T> constructor = clazz.getConstructor(Builder.class);
                target = constructor.newInstance(this);
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                e.printStackTrace();
            }
            return target;
        }
    }

    protected int requestType = -1;
    protected boolean enabled = false;
    protected ActionConfig config;
    protected int flags;
    protected T fragment;

    private static List<MediaItem> sCachedItems = new ArrayList<>();
    //active album
    private MediaCluster album;
    private int bucketId = -1;
    private long indexId = -1;
    private Uri uri;
    public FragmentActionHost(Builder builder) {
        this.config = builder.config;
        // Under erasure this cast does not check the type; a fragment of the wrong type fails only
        // when it is first used as T.
        this.fragment = (T)builder.fragment;
        this.bucketId = builder.bucketId;
        this.indexId = builder.indexId;
        this.uri = builder.uri;
        // With no explicit index, the config's value is used. For a view launch of .../media/42
        // that is 42. config must therefore be non-null here.
        if (indexId == -1) {
            indexId = config.getIndexId();
        }
        this.flags = builder.flags;
        this.enabled = builder.enabled;
    }

    AbsActivity getActivity() {
        // The fragment must be attached; detached, getActivity returns null.
        return (AbsActivity)fragment.getActivity();
    }

    boolean validateItems(List<BottomMenuItem> items) {
        // The fragment adds its entries to the given list; the result tells BottomMenuPopup
        // whether to attach click handling.
        return fragment.addMenuItems(items);
    }

    public ActionConfig getConfig() {
        return config;
    }

    public void setAlbum(MediaCluster cluster) {
        album = cluster;
    }

    public MediaCluster getAlbum() {
        return album;
    }

    public int getRequestType() {
        return requestType;
    }
    public int getFlags() {
        return flags;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void loadItems() {
        MediaDataManager manager = MainApp.getInstance().getDataManager();
        // Browsing, or picking with flags 0, reads the album cluster; any other flags value
        // selects the picker items for those flags.
        if (!config.isGetContent() || flags == 0) {
            applyItems(manager.getClusterItems(album));
        } else {
            applyItems(manager.getPickerItems(flags));
        }
    }

    public void applyItems(List<MediaItem> items) {
        // Both load paths pass their list here, so the fragment is the only consumer of loaded
        // items.
        fragment.notifyItemsChanged(items);
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setIndexId(long indexId) {
        this.indexId = indexId;
    }

    public long getIndexId() {
        return indexId;
    }

    public void refresh() {
        fragment.refreshSelection();
    }

    public void startForResult(Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public void exit() {
        fragment.dismissDialogAndGoBack();
    }

    public void leave() {
        fragment.dismissDialogAndGoBack();
    }

    public void setResultCode(int code) {
    }
}
