/*
 * Checks how the app reports failed logins, an unreachable device and a protocol version mismatch.
 * failsWith calls stop itself, so one test can start several devices in turn.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;

import com.gooclient.mobileeyedoor.slinex.R;

import org.junit.Test;

import standin.HostLauncher;

public class ErrorTest extends DeviceCase {
	private void failsWith(int noticeId, String... settings) throws Exception {
		start(settings);
		await(() -> notice(noticeId));
		stop();
	}

	@Test
	public void loginErrorsStopWithTheirNotice() throws Exception {
		// Each setting reaches only the device: channels=0 puts channel 0 out of range, and
		// maxUsers=0 leaves no room for a client.
		failsWith(R.string.IDS_LoginErr, "password=secret");
		failsWith(R.string.IDS_ChannelErr, "channels=0");
		failsWith(R.string.err_maxuser, "maxUsers=0");
	}

	@Test
	public void noDeviceListeningReconnects() throws Exception {
		// a port below the ephemeral range, so that the socket can't connect to itself
		activity = HostLauncher.launch("recordName=Door", "host=127.0.0.1", "port=1", "user=admin", "password=admin");
		view = activity.getVideoView();
		play(OWSP_StreamType.OWSP_STREAM_MAIN, false);
		// Three reconnect callbacks show that the app keeps retrying.
		await(() -> heard.stream().filter("reconnect"::equals).count() >= 3);
		assertEquals(activity.getString(R.string.IDS_ConnectServer), view.getTextString());
	}

	@Test
	public void otherProtocolVersionSwitchesAndReconnects() throws Exception {
		startPlaying("version=2");
		assertEquals(2, view.getVersion());
	}
}
