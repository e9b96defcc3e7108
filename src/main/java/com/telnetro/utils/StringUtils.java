/*
 * Text helpers: email checking with the platform address pattern after an emptiness check, and
 * list joining with its own last separator.
 */
package com.telnetro.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.ArrayList;

public class StringUtils {

	public static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Joins with sep, and with lastSep before the last item: ("a", "b", "c") gives "a, b and c".
	 */
	public static String specialJoin(ArrayList<String> items, String sep, String lastSep) {
		// No items give an empty string and one item gives itself, without lastSep.
		if (items.size() < 2) return TextUtils.join(sep, items);
		return TextUtils.join(sep, items.subList(0, items.size() - 1)) + lastSep + items.get(items.size() - 1);
	}
}
