/*
 * An immutable record of one device's address, login and settings; EyeSourceTrans reads the host,
 * port, user and password when it connects, and EyeDeviceManager stores the record by its record
 * name.
 */
package common.device;

public class EyeDeviceInfo {
	private final String recordName;
	private final String host;
	private final int port;
	private final String user;
	private final String password;
	/**
	 * Kept exactly as given; LiveVideoActivity supplies 3 when its intent has no lockDelay extra.
	 */
	private final int lockDelayTime;
	private final int shutdownSession;

	public EyeDeviceInfo(String recordName, String host, int port, String user, String password,
			int lockDelayTime, int shutdownSession) {
		this.recordName = recordName;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.lockDelayTime = lockDelayTime;
		this.shutdownSession = shutdownSession;
	}

	public String getRecordName() {
		return recordName;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getLockDelayTime() {
		return lockDelayTime;
	}

	/** 1: a session that nobody touches is stopped 7 s after an unlock */
	public int getShutdownSession() {
		return shutdownSession;
	}
}
