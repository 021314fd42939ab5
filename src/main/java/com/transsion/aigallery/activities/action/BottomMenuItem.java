/*
 * Bottom-toolbar entry that inflates its layout once in createView and keeps that view so later
 * selection changes can update it. Each setItems call stores the list and passes its size to
 * updateCount for the subclass to act on.
 */
package com.transsion.aigallery.activities.action;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.transsion.aigallery.data.MediaItem;

import java.util.List;

public abstract class BottomMenuItem extends ActionHandler {
    private ViewGroup itemView;
    public BottomMenuItem(FragmentActionHost host) {
        super(host);
    }
    public View createView() {
        // getView returns null until this has run.
        itemView = (ViewGroup) LayoutInflater.from(activity).inflate(getLayoutId(), null, false);
        bindView(itemView);
        return itemView;
    }

    protected ViewGroup getView() {
        return itemView;
    }

    public abstract int getLayoutId();

    public abstract void bindView(ViewGroup group);

    @Override
    public void setItems(List<MediaItem> items) {
        super.setItems(items);
        // items must not be null here; size is read directly, so a null list would throw.
        updateCount(items.size());
    }

    abstract void updateCount(int size);
}
