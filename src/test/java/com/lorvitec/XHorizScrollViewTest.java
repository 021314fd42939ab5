/*
 * Builds the editor's icon strip directly, with a LinearLayout as its only child, and fills it
 * through an AdjustScrollAdapter with two items. It then taps the second item and checks the
 * reported position and how both items look. The item views are read back from that LinearLayout
 * by index.
 */
package com.lorvitec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The editor's icon strip: a tap highlights the item and reports its position. */
@RunWith(RobolectricTestRunner.class)
public class XHorizScrollViewTest {

    @Test
    public void tapHighlightsTheItemAndReportsItsPosition() {
        Context context = RuntimeEnvironment.getApplication();
        XHorizScrollView strip = new XHorizScrollView(context, Robolectric.buildAttributeSet().build());
        LinearLayout content = new LinearLayout(context);
        strip.addView(content);
        // The first drawable of each item is its normal icon and the second its selected one; the
        // label is shown as text.
        strip.setAdapter(new AdjustScrollAdapter(context, Arrays.asList(
                new AdjustItem(android.R.drawable.ic_menu_crop, android.R.drawable.ic_menu_add, "1:1"),
                new AdjustItem(android.R.drawable.ic_menu_rotate, android.R.drawable.ic_menu_delete, "4:3"))));
        List<Integer> clicked = new ArrayList<>();
        strip.setOnItemClickListener((view, position) -> clicked.add(position));

        // A click on the item view itself is what reports the position to the listener.
        content.getChildAt(1).performClick();

        assertEquals(Arrays.asList(1), clicked);
        View selected = content.getChildAt(1);
        // The tapped item shows its second drawable and the focus text colour.
        assertEquals(android.R.drawable.ic_menu_delete, shadowOf(((ImageView) selected.findViewById(R.id.id_adjust_scrollview_image)).getDrawable()).getCreatedFromResId());
        assertEquals(context.getColor(R.color.editor_text_focus), ((TextView) selected.findViewById(R.id.id_adjust_scrollview_text)).getCurrentTextColor());
        View other = content.getChildAt(0);
        // The other item keeps its first drawable and the normal text colour.
        assertEquals(android.R.drawable.ic_menu_crop, shadowOf(((ImageView) other.findViewById(R.id.id_adjust_scrollview_image)).getDrawable()).getCreatedFromResId());
        assertEquals(context.getColor(R.color.editor_text_normal), ((TextView) other.findViewById(R.id.id_adjust_scrollview_text)).getCurrentTextColor());
    }
}
