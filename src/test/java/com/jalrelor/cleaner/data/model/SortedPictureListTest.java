/*
 * Checks how SortedPictureList turns a flat list with group headers into pager positions and
 * per-group labels, and how removing items reshapes it. The test builds two groups, reads
 * positions, then empties the first group.
 */
package com.jalrelor.cleaner.data.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The similar set as the pager reads it: group headers are skipped, and a group that empties loses its header. */
@RunWith(RobolectricTestRunner.class)
public class SortedPictureListTest {

    /**
     * Builds a 100-byte picture whose id also forms its name, path and media URI.
     */
    private static PictureItem picture(int id) {
        return new PictureItem(id, id + ".jpg", "/p/" + id + ".jpg", "content://media/external/images/media/" + id, 100, 0);
    }

    @Test
    public void pagerPositionsSkipHeadersAndEmptiedGroupsGo() {
        PictureItem a = picture(1), b = picture(2), c = picture(3), d = picture(4), e = picture(5);
        SortedPictureList set = new SortedPictureList(new ArrayList<>(Arrays.asList(
                new PictureItem(true), a, b, new PictureItem(true), c, d, e)));

        // Index 5 is d; counting only pictures (a=0, b=1, c=2, d=3) gives 3.
        assertEquals(3, set.getVisibleIndex(5));
        assertEquals(d, set.getItem(3));
        // d is the second of the three pictures c, d, e in its group.
        assertEquals("2/3", set.getPositionLabel(3));
        assertEquals("2/2", set.getPositionLabel(1));

        set.removeItem(a);
        set.removeItem(b);
        // Emptying the first group removes its header as well, leaving header, c, d, e.
        assertEquals(4, set.getItems().size());
        assertEquals(c, set.getItem(0));
        assertEquals("1/3", set.getPositionLabel(0));
    }
}
