/*
 * A process-wide map from record name to device; adding a device whose name is already present
 * replaces the old entry, and an unknown name gives null.
 */
package common.device;

import java.util.HashMap;
import java.util.Map;

/** The known devices, by record name. */
public class EyeDeviceManager {
	private static final EyeDeviceManager instance = new EyeDeviceManager();
	private final Map<String, EyeDeviceInfo> devices = new HashMap<String, EyeDeviceInfo>();

	public static EyeDeviceManager getInstance() {
		return instance;
	}

	public void addDevice(EyeDeviceInfo info) {
		devices.put(info.getRecordName(), info);
	}

	public EyeDeviceInfo getDeviceInfo(String recordName) {
		return devices.get(recordName);
	}
}
