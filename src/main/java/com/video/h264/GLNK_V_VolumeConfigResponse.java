/*
 * Reads a big-endian int at offset from a raw packet body; a null body, or one with fewer than
 * offset + 4 bytes, gives null.
 */
package com.video.h264;

import java.nio.ByteBuffer;

/** The device's answer (type 1055) to a GLNK_V_VolumeConfigRequest: result 1 when it was set. */
public class GLNK_V_VolumeConfigResponse {
	public int result;

	public static GLNK_V_VolumeConfigResponse deserialize(byte[] body, int offset) {
		if (body == null || body.length < offset + 4)
			return null;
		GLNK_V_VolumeConfigResponse response = new GLNK_V_VolumeConfigResponse();
		response.result = ByteBuffer.wrap(body).getInt(offset);
		return response;
	}
}
