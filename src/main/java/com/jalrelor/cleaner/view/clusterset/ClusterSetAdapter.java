/*
 * Shows a RecyclerView list that mixes header rows with picture rows and tracks which pictures are
 * checked. An item whose isHidden() is true, or a null item, is a header; every other item is a
 * picture. A header's text is rebuilt on each bind by scanning forward through the shared item
 * list to count its group and the checked pictures in it. The selection methods change the checked
 * flags on the items themselves and then refresh every row, so each header's count stays in step
 * with its pictures.
 */
package com.jalrelor.cleaner.view.clusterset;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.base.BaseAdapter2;
import com.jalrelor.cleaner.data.model.PictureItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * ClusterSet adapter
 */
public class ClusterSetAdapter extends BaseAdapter2<PictureItem, BaseAdapter2.ViewHolder> {

  public ClusterSetAdapter(List<PictureItem> items) {
    super(items);
  }

  @Override
  public int getItemViewType(int position) {
    // 769 for header rows, 770 for picture rows
    return isHeader(position) ? 769 : 770;
  }

  @Override
  protected ViewHolder newHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(context);
    View v;
    switch (viewType) {
      case 769:
        v = inflater.inflate(R.layout.item_head, parent, false);
        return new ViewHolder(v);
      case 770:
      // An unknown view type falls through to the picture layout, so newHolder never returns null.
      default:
        v = inflater.inflate(R.layout.item_cluster, parent, false);
        return new ViewHolder(v);
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    convert((ViewHolder) holder, position);
  }

  public void convert(@NonNull ViewHolder holder, final int position) {
    // The header text and the picture row both read from this item, so it is resolved from the
    // position before the type switch.
    final PictureItem item = getItem(position);
    int type = holder.getItemViewType();
    switch (type) {
      case 769:
        TextView headText = holder.findView(R.id.text_item_head);
        // get picture's index
        List<PictureItem> items = getItems();
        // indexOf looks for the first equal item, so the scan below starts just after that
        // occurrence.
        int index = items.indexOf(item);
        Log.d("ClusterSetAdapter", "<convert> convert Head, index = " + index);
        // get quantity of selected
        int selectedNum = 0;
        String displayText;
        // Walks forward from the header until the next hidden item or the end of the list. For
        // example, with [H, a checked, b, H2] the index is 0, a raises the count to 1, and at H2
        // (i = 3) the group size is 3 - 0 - 1 = 2, so the arguments are (1, 2). If the header is
        // the last row, the loop runs zero times and the text is left unchanged.
        for (int i = index + 1; i < items.size(); i++) {
          PictureItem item1 = items.get(i);
          if (item1.isChecked()) {
            selectedNum++;
          }
          if (item1.isHidden()) {
            displayText =
                context.getString(
                    R.string.text_fraction, selectedNum, i - index - 1);
            headText.setText(displayText);
            break;
          } else if (i == items.size() - 1) {
            displayText =
                context.getString(
                    R.string.text_fraction, selectedNum, i - index);
            headText.setText(displayText);
            break;
          }
        }
        break;
      case 770:
        ImageView photoView = holder.findView(R.id.img_item);
        ImageView checkView = holder.findView(R.id.check_item);
        View checkLayout = holder.findView(R.id.layout_check_item);
        View badgeLayout = holder.findView(R.id.layout_badge);
        // The item's label is the image source passed to Glide, and it is center-cropped to fill
        // the cell.
        Glide.with(context).load(item.getLabel()).apply(RequestOptions.centerCropTransform()).into(photoView);
        photoView.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (listener != null) {
                  // The position is read when the click happens, not captured at bind time, so it
                  // stays correct after rows shift. The listener receives the clicked view and can
                  // tell a photo click from a check click by its id.
                  listener.onItemClick(v, holder.getAdapterPosition());
                }
              }
            });
        // add listener to check layout
        checkLayout.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (listener != null) {
                  listener.onItemClick(v, holder.getAdapterPosition());
                }
              }
            });
        // The badge shows only for preselected items, and GONE removes its space when it is
        // hidden.
        badgeLayout.setVisibility(item.isPreselected() ? View.VISIBLE : View.GONE);
        checkView.setImageResource(
            item.isChecked() ? R.drawable.ic_checked : R.drawable.ic_check_one);
    }
  }

  /**
   * check if item at the position is header
   *
   * @param position int
   * @return boolean
   */
  public boolean isHeader(int position) {
    PictureItem item = getItem(position);
    // A null item is treated as a header, so it gets the header view type and not the picture
    // layout.
    if (item == null) {
      return true;
    }
    return item.isHidden();
  }

  /**
   * select or unselect all items
   *
   * @param select boolean
   */
  public void selectAll(boolean select) {
    List<PictureItem> items = getItems();
    // Header rows are skipped, so only pictures change their checked flag.
    for (PictureItem item : items) {
      if (!item.isHidden()) {
        item.setChecked(select);
      }
    }
    // A full refresh is needed because each header's count depends on the pictures that follow it.
    notifyDataSetChanged();
  }

  /**
   * get total size of all selected items
   *
   * @return long
   */
  public long getTotalSize() {
    List<PictureItem> items = getItems();
    long totalSize = 0;
    // Adds up getSize of every checked item. Unlike the count methods, it does not skip hidden
    // rows.
    for (PictureItem item : items) {
      if (item.isChecked()) {
        totalSize += item.getSize();
      }
    }
    return totalSize;
  }

  /**
   * toggle item's selection by index
   *
   * @param position int
   */
  public void toggleItem(int position) {
    // Works on the raw list index, and List.get throws IndexOutOfBoundsException for a position
    // outside the list.
    PictureItem item = getItems().get(position);
    item.toggleChecked();
    // A full refresh redraws the header as well, because its checked count depends on this item.
    notifyDataSetChanged();
  }

  /**
   * get quantity of selected items
   *
   * @return int
   */
  public int getSelectedCount() {
    List<PictureItem> items = getItems();
    int selectedCount = 0;
    for (PictureItem item : items) {
      if (item.isChecked() && !item.isHidden()) {
        selectedCount++;
      }
    }
    return selectedCount;
  }

  /**
   * check if all items are selected
   *
   * @return boolean
   */
  public boolean isAllSelected() {
    List<PictureItem> items = getItems();
    // An empty list reports false. A list that holds only headers reports true, because the loop
    // finds no unchecked picture.
    if (items.size() == 0) {
      return false;
    }
    for (PictureItem item : items) {
      if (!item.isHidden() && !item.isChecked()) {
        return false;
      }
    }
    return true;
  }

  /**
   * return selected items
   *
   * @return List&lt;PictureItem&gt;
   */
  public List<PictureItem> getSelectedItems() {
    List<PictureItem> items = getItems();
    List<PictureItem> selectedList = new ArrayList<PictureItem>();
    for (PictureItem item : items) {
      if(item.isChecked() && !item.isHidden()) {
        selectedList.add(item);
      }
    }
    return selectedList;
  }
}
