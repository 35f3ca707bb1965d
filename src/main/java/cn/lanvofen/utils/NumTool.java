/*
 * Converts byte counts to KB or MB, truncated (not rounded) to two decimals.
 */
package cn.lanvofen.utils;

public class NumTool {

	public static double bytesToMB(long size) {
		return (int)(size / 1024.0 / 1024 * 100) / 100.0;
	}

	public static double bytesToKB(long size) {
		return (int)(size / 1024.0 * 100) / 100.0;
	}	
	
}
