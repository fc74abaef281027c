/*
 * isNet is always true; the constructor leaves channelGroup null and version at 1.
 */
package com.goolink.comm;

/** A channel of a network device, found by its record name in EyeDeviceManager. */
public class SourceIdentNet extends SourceIdent {
	public SourceIdentNet(String recordName, byte chanIndex) {
		this.recordName = recordName;
		this.chanIndex = chanIndex;
	}

	@Override
	public boolean isNet() {
		return true;
	}
}
