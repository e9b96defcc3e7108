/*
 * Converts between int arrays, String arrays and ArrayLists, appends by copying, and tests
 * membership with a linear scan. Inputs are never modified, and a null array or list throws.
 */
package com.telnetro.utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small helpers for the fixed-size arrays that the toolkit passes around; every add returns a new
 * array one element longer.
 */
public class ArrayUtils {

	public static int[] addElementToIntegerArray(int[] array, int element) {
		// copyOf pads a new last slot, which is then set: [1, 2] plus 3 gives [1, 2, 3].
		int[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	public static String[] addElementToStringArray(String[] array, String element) {
		String[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	public static boolean arrayContainsInteger(int[] array, int element) {
		for (int value : array) {
			// Stops at the first match; an empty array gives false.
			if (value == element) return true;
		}
		return false;
	}

	public static String[] arrayListStringToArray(ArrayList<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Returns a new, mutable list: callers remove from it.
	 */
	public static ArrayList<String> arrayStringToArrayList(String[] array) {
		return new ArrayList<String>(Arrays.asList(array));
	}

	public static String[] integerArrayToStringArray(int[] array) {
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			// Order is kept: [3, 1] gives ["3", "1"].
			result[i] = String.valueOf(array[i]);
		}
		return result;
	}
}
