/*
 * Runs ActivityHeap with three real Robolectric activities and prints its state. Each Screen adds
 * itself when it is created and clears itself when it finishes, so the heap follows the
 * activities' own lifecycle. After the three opens, it prints the heap and the active and previous
 * activity, then what add returns for an activity already held, and then the state after finish
 * and after finishAll.
 */
package com.telnetro.activity;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of ActivityHeap, not a test: three activities join the heap as they are created and
 * leave it as they finish, as the heap expects of the activities that use it.
 * Run: mvn test -Dtest=ActivityHeapExample
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityHeapExample {

    public static class Screen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            System.out.println("created " + getIntent().getStringExtra("name") + " at " + ActivityHeap.add(this));
        }

        @Override
        public void finish() {
            ActivityHeap.clear(this);
            super.finish();
        }

        @Override
        public String toString() {
            return getIntent().getStringExtra("name");
        }
    }

    static Activity open(String name) {
        // setup() runs create, start and resume, so each Screen is already in the heap when open
        // returns.
        return Robolectric.buildActivity(Screen.class, new android.content.Intent().putExtra("name", name)).setup().get();
    }

    @Test
    public void run() {
        Activity start = open("start");
        open("list");
        open("detail");
        System.out.println("heap " + ActivityHeap.getAllActivities() + ", active " + ActivityHeap.getActiveActivity() + ", previous " + ActivityHeap.getPreviousActivity());
        System.out.println("start again at " + ActivityHeap.add(start));

        ActivityHeap.finish();
        System.out.println("after finish: heap " + ActivityHeap.getAllActivities() + ", active " + ActivityHeap.getActiveActivity());

        ActivityHeap.finishAll();
        System.out.println("after finishAll: heap " + ActivityHeap.getAllActivities() + ", start finishing " + start.isFinishing());
    }
}
