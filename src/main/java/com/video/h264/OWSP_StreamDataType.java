/*
 * An int constant of the kind requestSource writes into the login body as dataType.
 */
package com.video.h264;

public class OWSP_StreamDataType {
	/** Video and audio in one stream */
	public static final int OWSP_MIXED_DATA = 0;
}
