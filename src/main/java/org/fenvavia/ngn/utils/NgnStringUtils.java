/*
 * Compares strings in a null-tolerant way: two nulls are equal, and a null never equals a string.
 */
package org.fenvavia.ngn.utils;

/**
 * String helpers that accept null.
 */
public class NgnStringUtils {
	public static boolean equals(String s1, String s2, boolean ignoreCase) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}
}
