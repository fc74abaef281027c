/*
 * Stream mode constants; LiveVideoActivity passes OWSP_STREAM_MAIN to
 * EyeVideoView.playRequestSource.
 */
package com.video.h264;

public class OWSP_StreamType {
	public static final int OWSP_STREAM_MAIN = 0;
	public static final int OWSP_STREAM_VOD = 2;
}
