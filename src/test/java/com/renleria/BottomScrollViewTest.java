package com.renleria;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The collage's template strip: a tap picks the template and moves the highlight to it. */
@RunWith(RobolectricTestRunner.class)
public class BottomScrollViewTest {

    @Test
    public void tapPicksTheTemplateAndMovesTheHighlight() {
        Context context = RuntimeEnvironment.getApplication();
        BottomScrollView strip = new BottomScrollView(context);
        LinearLayout content = new LinearLayout(context);
        strip.addView(content);
        strip.setAdapter(new JigsawMenuAdapter(context, Arrays.asList(
                new MenuItem(1, android.R.drawable.ic_menu_gallery, android.R.color.white),
                new MenuItem(2, android.R.drawable.ic_menu_camera, android.R.color.white))));
        List<Integer> picked = new ArrayList<>();
        strip.setOnItemClickListener((view, position) -> picked.add(position));

        content.getChildAt(1).performClick();
        content.getChildAt(0).performClick();

        assertEquals(Arrays.asList(1, 0), picked);
        assertEquals(0, strip.getFocusedItemPos());
        assertEquals(View.VISIBLE, content.getChildAt(0).findViewById(R.id.jigsaw_item_select).getVisibility());
        assertEquals(View.INVISIBLE, content.getChildAt(1).findViewById(R.id.jigsaw_item_select).getVisibility());
    }
}
