/*
 * Checks drawing, stopping, channel switching, recording playback and the frame rate of the main
 * view, mostly through its title text and the device's received log.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.gooclient.mobileeyedoor.slinex.R;
import com.goolink.comm.EyeRemoteCommand;
import com.goolink.comm.SourceIdentNet;

import org.junit.Test;

import standin.HostLauncher;

public class LiveVideoTest extends DeviceCase {
	private int topPixel() {
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// Samples three rows from the top in the middle; 0, the new bitmap's transparent pixel,
		// marks a bar.
		return screen.getPixel(view.getWidth() / 2, 3);
	}

	@Test
	public void drawsStretchedOrWithAspectKeptAndZooms() throws Exception {
		startPlaying();
		assertNotEquals(0, topPixel());
		// the view is taller than 4:3: bars above and below
		view.setVideoStyle(true);
		assertEquals(0, topPixel());
		// Twelve zoom steps are expected to enlarge the picture over the bar.
		for (int i = 0; i < 12; i++)
			view.changeImage(EyeRemoteCommand.ZoomIn);
		assertNotEquals(0, topPixel());
	}

	@Test
	public void stopTellsTheListenerAndClosesTheConnection() throws Exception {
		startPlaying();
		play(OWSP_StreamType.OWSP_STREAM_MAIN, false);
		await(() -> view.getBitmap() != null);
		view.stopSource(true);
		assertTrue(heard.contains("stop"));
		assertNull(view.getBitmap());
		// Two connections are closed: the one from startPlaying, which play's stopSource ends, and
		// the one play opened.
		await(() -> device.received.stream().filter(m -> m.startsWith("connection closed")).count() == 2);
	}

	@Test
	public void switchesChannels() throws Exception {
		startPlaying();
		play(OWSP_StreamType.OWSP_STREAM_MAIN, false);
		await(() -> heard.contains("channels") && view.getBitmap() != null);
		view.requestChanSwitch((byte) 1, false, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA);
		await(() -> view.getTextString().equals("Door CH2"));
		// The device switches to group[0] - 1, so group {3} gives channel 2, titled "Door CH3".
		view.requestChanGroupSwitch(new byte[] { 2 }, new byte[] { 3 });
		await(() -> view.getTextString().equals("Door CH3"));
		view.requestAddChannelStream(new byte[] { 1, 2 }, (byte) 1);
		view.requestStopChannelStream((byte) 0, (byte) 1);
		await(() -> received("add channel stream [1, 2] frame type 1")
				&& received("stop channel stream frame type 0 old frame type 1"));
		// Still two logins, because the switches ran on the open connection.
		assertEquals(2, device.received.stream().filter(m -> m.startsWith("login")).count());

		// with a second view on the source, the switch takes a connection of its own
		EyeVideoView other = new EyeVideoView(activity, 1);
		other.playRequestSource(new SourceIdentNet("Door", (byte) 2), OWSP_StreamType.OWSP_STREAM_MAIN, null, false);
		view.requestChanSwitch((byte) 0, false, OWSP_StreamType.OWSP_STREAM_MAIN, OWSP_StreamDataType.OWSP_MIXED_DATA);
		await(() -> received("login admin version 1 channel 0 stream 0: 0") && view.getTextString().equals("Door CH1")
				&& device.received.stream().filter(m -> m.startsWith("login")).count() == 3);
		other.stopSource(true);
	}

	@Test
	public void playsARecordingToItsEnd() throws Exception {
		startPlaying();
		play(OWSP_StreamType.OWSP_STREAM_VOD, false);
		// The device sends fps * vodSeconds = 15 * 2 = 30 frames, logs "recording sent" and closes
		// the socket.
		await(() -> notice(R.string.record_play_end));
		assertTrue(received("recording sent"));
	}

	@Test
	public void measuresTheFrameRate() throws Exception {
		startPlaying("fps=10");
		// 2.5 s of frames at fps=10, allowing two frames a second either way.
		HostLauncher.run(() -> false, 2500);
		assertTrue(Math.abs(view.getVideoFPS() - 10) <= 2);
	}
}
