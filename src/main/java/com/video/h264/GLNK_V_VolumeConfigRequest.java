/*
 * Sent through EyeSourceMgr.writeCommandToDevice as type 1054, with the volume as one 4-byte
 * big-endian int; the value is not range-checked here.
 */
package com.video.h264;

import com.goolink.comm.IControlCommand;

/** Sets the device's speaker volume (0-100); the device answers with GLNK_V_VolumeConfigResponse. */
public class GLNK_V_VolumeConfigRequest implements IControlCommand {
	private final int volume;

	public GLNK_V_VolumeConfigRequest(int volume) {
		this.volume = volume;
	}

	@Override
	public int getType() {
		return EyeProtocolParser.VOLUME_CONFIG;
	}

	@Override
	public byte[] getBody() {
		return EyeProtocolParser.body(volume);
	}
}
