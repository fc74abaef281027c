/*
 * Identifies a source by record name and channel index; equals and hashCode use only those two, so
 * channelGroup and version never change which EyeSourceTrans EyeSourceMgr finds.
 */
package com.goolink.comm;

/** One channel of one device; equal when device and channel are. */
public abstract class SourceIdent {
	protected String recordName;
	protected byte chanIndex;
	protected byte[] channelGroup;
	protected int version = 1;

	public abstract boolean isNet();

	public static SourceIdentNet createSourceIdent(SourceIdentNet ident, byte chanIndex) {
		// The copy keeps the record name and version but gets the new channel and no channel
		// group.
		SourceIdentNet copy = new SourceIdentNet(ident.getRecordName(), chanIndex);
		copy.setVersion(ident.getVersion());
		return copy;
	}

	public String getRecordName() {
		return recordName;
	}

	public byte getChanIndex() {
		return chanIndex;
	}

	public void setChanIndex(byte chanIndex) {
		// Changing the channel also changes equals and hashCode, which is how a switched source
		// comes to match its new channel.
		this.chanIndex = chanIndex;
	}

	public void setChannelGroupIndex(byte[] channelGroup) {
		this.channelGroup = channelGroup;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SourceIdent))
			return false;
		SourceIdent other = (SourceIdent) o;
		return recordName.equals(other.recordName) && chanIndex == other.chanIndex;
	}

	@Override
	public int hashCode() {
		// Negative byte channels are used as they are: channel (byte) 200 adds -56.
		return recordName.hashCode() * 31 + chanIndex;
	}
}
