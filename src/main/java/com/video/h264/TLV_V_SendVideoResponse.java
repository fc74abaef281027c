/*
 * Parses the raw body of a SEND_VIDEO_RSP packet, which EyeSourceTrans passes to the views
 * unparsed: a big-endian int at offset, or null when the body is null or too short.
 */
package com.video.h264;

import java.nio.ByteBuffer;

/** The device's answer (type 476) to a send-video request: result 1 when it did what was asked. */
public class TLV_V_SendVideoResponse {
	public int result;

	public static TLV_V_SendVideoResponse deserialize(byte[] body, int offset) {
		if (body == null || body.length < offset + 4)
			return null;
		TLV_V_SendVideoResponse response = new TLV_V_SendVideoResponse();
		response.result = ByteBuffer.wrap(body).getInt(offset);
		return response;
	}
}
