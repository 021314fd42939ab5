/*
 * Checks every collage template config for 2 to 9 pictures. Each config must load and offer more
 * than one template in the menu. Each template chosen through selectTemplate comes back through
 * the callback and must have exactly one pane per picture, with every pane rect inside the cover's
 * bounds. A config for 10 pictures must fail to load.
 */
package com.renleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The templates the collage offers: one pane per picture, each inside its cover, for 2 to 9 pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JigsawPresenterTest {

    @Test
    public void everyPictureCountHasTemplatesWithAPanePerPicture() {
        // The test relies on selectTemplate calling onTemplateLoaded before it returns, since
        // loaded.get(0) is read right after the call.
        final List<Template> loaded = new ArrayList<>();
        JigsawPresenter presenter = new JigsawPresenter(RuntimeEnvironment.getApplication(), new JigsawPresenter.Callback() {
            @Override
            public void onTemplateLoaded(Template template) {
                loaded.add(template);
            }

            @Override
            public void onSaveStarted() {
            }
        });
        for (int count = 2; count <= 9; count++) {
            assertTrue(presenter.loadConfig("jigsaw/" + count + "/jigsaw_config.json"));
            int templates = presenter.getMenuItems().size();
            assertTrue(templates > 1);
            for (int i = 0; i < templates; i++) {
                // Cleared before each selection so that index 0 is the template just chosen, not
                // one left from an earlier pass.
                loaded.clear();
                presenter.selectTemplate(i);
                Template template = loaded.get(0);
                CoverImage cover = template.getCover();
                assertEquals(count, template.getPanes().size());
                for (Pane pane : template.getPanes()) {
                    // Rect.contains includes the edges, so a pane may touch the cover border but
                    // not cross it: with a 1000x1000 cover, a pane of (0,0,1000,500) passes.
                    assertTrue(new Rect(0, 0, cover.getWidth(), cover.getHeight()).contains(pane.getRect()));
                }
            }
        }
        // Ten pictures is past the range, so loadConfig must report failure by returning false.
        assertFalse(presenter.loadConfig("jigsaw/10/jigsaw_config.json"));
    }
}
