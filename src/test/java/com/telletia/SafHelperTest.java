/*
 * Checks that an SD-card tree grant is recorded per volume id. A result is accepted only under
 * request code 4010 with RESULT_OK, and it is then stored in SafHelper.rootUriMap. After that
 * static map is cleared, hasAccess must still find the grant, so the grant has to be kept
 * somewhere besides the map.
 */
package com.telletia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SD-card access: the granted tree is kept per volume and found again in a later run. */
@RunWith(RobolectricTestRunner.class)
public class SafHelperTest {

    @Test
    public void grantedVolumeTreeIsPersistedAndFoundAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
        assertFalse(SafHelper.hasAccess(activity, "1234-ABCD"));

        // A different request code, 4011, must be ignored even with a valid tree and RESULT_OK.
        assertFalse(SafHelper.handleActivityResult(activity, 4011, Activity.RESULT_OK, new Intent().setData(tree)));
        assertTrue(SafHelper.handleActivityResult(activity, 4010, Activity.RESULT_OK, new Intent().setData(tree)));
        assertEquals(tree, SafHelper.rootUriMap.get("1234-ABCD"));

        // Clearing the static map stands in for a new process, so only stored state can make the
        // next check pass.
        SafHelper.rootUriMap.clear();
        assertTrue(SafHelper.hasAccess(activity, "1234-ABCD"));
    }
}
