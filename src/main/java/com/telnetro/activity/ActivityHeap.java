/*
 * Keeps a static, ordered list of activities in which the last entry counts as the active one. add
 * registers an activity once and returns its position, clear removes it, and the finish methods
 * close activities from the top down.
 */
package com.telnetro.activity;

import android.app.Activity;

import java.util.ArrayList;

public class ActivityHeap {
	public static final boolean debugMode = false;
	
	protected static ArrayList<Activity> items = new  ArrayList<Activity>();

	public static int add(Activity $activity) {
		int index;
		if (items.contains($activity)) {
			index = items.indexOf($activity);
		} else {
			items.add($activity);
			index = items.size()-1;
		}
		return index;
	}
	
	public static void clear(Activity $activity) {
		items.remove($activity);
	}
	
	public static Activity getActiveActivity() {
		if (items.size() == 0) return null;
		return items.get(items.size()-1);
	}
	
	public static Activity getPreviousActivity() {
		if (items.size() < 2) return null;
		return items.get(items.size()-2);
	}
	
	public static void finishAll() {
		finishUntillActivityIndex(0);
	}
	
	public static void finish() {
		if (items.size() == 0) return;
		getActiveActivity().finish();
	}
	
	public static void finishUntillActivityIndex(final int $index) {
		// Only clear shrinks the list, so each finished activity must reach clear or this loop
		// never ends; index 0 finishes all of them.
		while (items.size() > $index) {
			getActiveActivity().finish();
		}
	}
	
	public static ArrayList<Activity> getAllActivities() {
		return items;
	}
}
