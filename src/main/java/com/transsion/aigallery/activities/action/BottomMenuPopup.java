/*
 * Full-width popup that shows BottomMenuItem entries in a single grid row. The constructor
 * inflates the RecyclerView, then refreshItems asks the host's fragment to fill the item list.
 * updateItems passes each selection change to every entry; clearItems releases them and empties
 * the list.
 */
package com.transsion.aigallery.activities.action;

import android.widget.PopupWindow;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.transsion.aigallery.R;
import com.transsion.aigallery.activities.AbsActivity;
import com.transsion.aigallery.activities.adapter.BottomToolbarAdapter;
import com.transsion.aigallery.data.MediaItem;
import com.transsion.aigallery.utils.BarUtils;

import java.util.ArrayList;
import java.util.List;

public class BottomMenuPopup extends PopupWindow {

    private AbsActivity activity;
    private RecyclerView recyclerView;
    private BottomToolbarAdapter adapter;
    private FragmentActionHost host;
    private GridLayoutManager layoutManager;
    private List<BottomMenuItem> items = new ArrayList<>();

    public BottomMenuPopup(FragmentActionHost host) {
        this.activity = host.getActivity();
        this.host = host;
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The height is a fixed dimension resource, not the content height.
        setHeight(activity.getResources().getDimensionPixelOffset(R.dimen.bottom_tool_bar_height));
        initView();
        // initView must run first, because refreshItems uses the adapter and the layout manager it
        // creates.
        refreshItems();
    }

    public void refreshItems() {
        // The fragment fills items in place; a click listener is attached only when it reports
        // success, and each click calls that entry's execute.
        if (host.validateItems(items)) {
            adapter.setClickListener(ActionHandler::execute);
        }
        // One span per entry keeps them all in one row at equal width. An empty list still uses 1,
        // because GridLayoutManager rejects a span count below 1.
        layoutManager.setSpanCount(Math.max(items.size(), 1));
        adapter.setItems(items);
    }
    
    public void updateItems(List<MediaItem> items) {
        // Nothing to update before refreshItems has filled the list, or after clearItems.
        if (this.items == null || this.items.size() <= 0) {
            return;
        }
        for (int index = 0; index < this.items.size(); index++) {
            // Every entry receives the same list reference.
            this.items.get(index).setItems(items);
        }
    }

    private void initView() {
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.popup_bottom_menu, null, false);
        recyclerView = contentView.findViewById(R.id.rv_bottom);
        adapter = new BottomToolbarAdapter();
        layoutManager = new GridLayoutManager(activity, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        setContentView(contentView);
    }

    /**
     * Each entry is released before the list is emptied; updateItems does nothing until
     * refreshItems fills it again.
     */
    public void clearItems() {
        if (items != null) {
            for (int index = 0; index < items.size(); index++) {
                items.get(index).release();
            }
            items.clear();
        }
    }
    public void showAtBottom() {
        // The y offset is the navigation bar height, so the popup sits just above that bar.
        showAtLocation(recyclerView.getRootView(), Gravity.BOTTOM, 0, BarUtils.getNavigationBarHeight(activity));
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }
}
