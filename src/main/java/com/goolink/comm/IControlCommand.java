/*
 * EyeSourceMgr.writeCommandToDevice sends getType and getBody together as one packet on the
 * caller's source.
 */
package com.goolink.comm;

/** A command that a caller builds: sent to the device as its type and body. */
public interface IControlCommand {
	int getType();

	byte[] getBody();
}
