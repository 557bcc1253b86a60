package com.garneria.util;

public class StringUtils {

	/**
	 * Replaces the literal text find with replacement: every occurrence when all is true, else
	 * the first one only.
	 */
	public static String replace(String text, String find, String replacement, boolean all) {
		if (all) {
			return text.replace(find, replacement);
		}
		int i = text.indexOf(find);
		return i < 0 ? text : text.substring(0, i) + replacement + text.substring(i + find.length());
	}
}
