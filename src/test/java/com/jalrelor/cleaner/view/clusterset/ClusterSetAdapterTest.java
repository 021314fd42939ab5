/*
 * Tests ClusterSetAdapter's selection over two groups, one holding best and copy and one holding
 * other. It checks totals, the delete list and the chosen count a header shows.
 */
package com.jalrelor.cleaner.view.clusterset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrelor.cleaner.R;
import com.jalrelor.cleaner.data.model.PictureItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Choosing similar pictures to delete: headers count the chosen ones of their group and are never chosen. */
@RunWith(RobolectricTestRunner.class)
public class ClusterSetAdapterTest {

    @Test
    public void choosingPicturesUpdatesHeadersAndTheDeleteList() {
        PictureItem header = new PictureItem(true);
        PictureItem best = new PictureItem(1, "1.jpg", "/p/1.jpg", "content://media/1", 100, 0);
        PictureItem copy = new PictureItem(2, "2.jpg", "/p/2.jpg", "content://media/2", 300, 0);
        PictureItem other = new PictureItem(3, "3.jpg", "/p/3.jpg", "content://media/3", 500, 0);
        // Headers sit at positions 0 and 3, so position 1 is best and position 4 is other.
        ClusterSetAdapter adapter = new ClusterSetAdapter(new ArrayList<>(Arrays.asList(header, best, copy, new PictureItem(true), other)));

        adapter.selectAll(true);
        // selectAll checks pictures only; a header's checked flag stays false.
        assertFalse(header.isChecked());
        // 100 + 300 + 500 = 900, the sizes of the three pictures.
        assertEquals(900, adapter.getTotalSize());
        // Unchecks best and then other, so only copy is left chosen.
        adapter.toggleItem(1);
        adapter.toggleItem(4);
        assertEquals(Collections.singletonList(copy), adapter.getSelectedItems());
        // With two of three pictures unchecked, the adapter no longer reports all selected.
        assertFalse(adapter.isAllSelected());

        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Creates and binds the holder for position 0, the first group's header, outside any
        // RecyclerView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(0));
        adapter.bindViewHolder(holder, 0);
        // One of its group's two pictures (copy) is chosen.
        assertEquals("1/2", ((TextView) holder.itemView.findViewById(R.id.text_item_head)).getText().toString());
    }
}
