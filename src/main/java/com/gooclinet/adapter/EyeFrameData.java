/*
 * EyeSourceTrans builds one per decoded frame and gives the same instance to every view; the array
 * is stored without copying.
 */
package com.gooclinet.adapter;

/** One H.264 frame (Annex B) as the device sent it. */
public class EyeFrameData {
	private final byte[] frameData;
	private final boolean frameI;

	public EyeFrameData(byte[] frameData, boolean frameI) {
		this.frameData = frameData;
		this.frameI = frameI;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	public boolean isFrameI() {
		return frameI;
	}
}
