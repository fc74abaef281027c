/*
 * Static, process-wide state; the static block fills every slot at class load, so no slot starts
 * out null.
 */
package com.video.h264;

import java.util.Arrays;

public class GlobalUtil {
	public static boolean DEBUG = false;

	// 录像文件: nine recording slots, "" when free
	public static String[] luxiangFile = new String[9];

	static {
		Arrays.fill(luxiangFile, "");
	}
}
