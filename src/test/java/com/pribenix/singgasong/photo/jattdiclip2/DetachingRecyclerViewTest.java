/*
 * Starts the Audio617915 screen under Robolectric and checks that its recycler list has an
 * adapter. It then drives the activity through pause, stop and destroy, and checks that the same
 * list object no longer holds one.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void theScreensListDropsItsAdapterWhenItLeavesTheWindow() throws Exception {
        new Services();
        ActivityController<Audio617915> controller = Robolectric.buildActivity(Audio617915.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());

        // The list reference is taken before destruction, so the final check reads that view's
        // state after it has left the window.
        controller.pause().stop().destroy();

        assertNull(list.getAdapter());
    }
}
