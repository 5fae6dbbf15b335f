/*
 * Stand-in for the maker's SDK (com.jalsalio.sdk): its null-safe helpers. Null counts as empty.
 */
package com.jalsalio.sdk.internal;

import android.net.Uri;

import java.util.Collection;
import java.util.Map;

public class Utils {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean isEmpty(Collection<?> items) {
		return items == null || items.isEmpty();
	}

	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean notEmpty(Object[] items) {
		return items != null && items.length > 0;
	}

	public static boolean notEmpty(long[] items) {
		return items != null && items.length > 0;
	}

	public static boolean notEmpty(Collection<?> items) {
		return !isEmpty(items);
	}

	public static boolean notEmpty(Map<?, ?> items) {
		return items != null && !items.isEmpty();
	}

	public static boolean notEmpty(Uri uri) {
		return uri != null && !Uri.EMPTY.equals(uri);
	}

	/**
	 * True only when every text is non-empty.
	 */
	public static boolean notAnyEmpty(String... texts) {
		if (texts == null) {
			return false;
		}
		for (String text : texts) {
			if (isEmpty(text)) {
				return false;
			}
		}
		return true;
	}

	public static String join(String[] items, String separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) {
			builder.append(i > 0 ? separator : "").append(items[i]);
		}
		return builder.toString();
	}
}
