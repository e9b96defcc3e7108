/*
 * Drives ActivityHeap's static stack with three Robolectric activities: add returns each
 * activity's position, active and previous give the top two, finish closes the top one and
 * finishAll closes the rest, leaving the heap empty. Screen's finish clears itself from the heap
 * before finishing, so each close both removes the activity and marks it finishing.
 */
package com.telnetro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityHeapTest {

    /** An activity as the heap expects it: it leaves the heap when it finishes. */
    public static class Screen extends Activity {
        @Override
        public void finish() {
            ActivityHeap.clear(this);
            super.finish();
        }
    }

    @Test
    public void keepsActivitiesInOrderAndFinishesThem() {
        // The heap is static, so the test expects it to be empty at the start.
        assertNull(ActivityHeap.getActiveActivity());
        Activity a = Robolectric.buildActivity(Screen.class).create().get();
        Activity b = Robolectric.buildActivity(Screen.class).create().get();
        Activity c = Robolectric.buildActivity(Screen.class).create().get();
        assertEquals(0, ActivityHeap.add(a));
        assertNull(ActivityHeap.getPreviousActivity());
        assertEquals(1, ActivityHeap.add(b));
        assertEquals(2, ActivityHeap.add(c));
        // Re-adding a returns its existing index 0 and leaves c on top.
        assertEquals(0, ActivityHeap.add(a));
        assertEquals(c, ActivityHeap.getActiveActivity());
        assertEquals(b, ActivityHeap.getPreviousActivity());

        ActivityHeap.finish();
        assertTrue(c.isFinishing());
        assertEquals(b, ActivityHeap.getActiveActivity());

        ActivityHeap.finishAll();
        assertTrue(a.isFinishing() && b.isFinishing());
        assertEquals(0, ActivityHeap.getAllActivities().size());
    }
}
