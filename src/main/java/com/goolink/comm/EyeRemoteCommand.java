/*
 * EyeSourceMgr.remoteControl sends the ordinal, so reordering these constants changes the command
 * sent; DirectDown goes as 3.
 */
package com.goolink.comm;

/** PTZ and lens commands; sent to the device as their ordinal. */
public enum EyeRemoteCommand {
	DirectLeft, DirectRight, DirectUp, DirectDown, ApertureInc, ApertureDec, FocusInc, FocusDec, ZoomIn, ZoomOut, Stop
}
