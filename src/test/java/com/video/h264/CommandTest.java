/*
 * Sends the app's device commands to DeviceStandIn and checks both ends: what the app shows
 * (notice text, dialogs, toasts) and what the device logged in received. Each test first waits in
 * startPlaying for channel 0 to play. otherClient opens a second connection, whose audio or talk
 * request the device refuses while the main view holds it.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.gooclient.mobileeyedoor.slinex.R;
import com.goolink.comm.EyeRemoteCommand;
import com.goolink.comm.IControlCommand;
import com.goolink.comm.SourceIdentNet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import standin.HostLauncher;

public class CommandTest extends DeviceCase {
	/** A second client of the device, on channel 1 */
	private EyeVideoView otherClient() throws InterruptedException {
		EyeVideoView other = new EyeVideoView(activity, 1);
		other.playRequestSource(new SourceIdentNet("Door", (byte) 1), OWSP_StreamType.OWSP_STREAM_MAIN, null, false);
		// A first frame proves the second connection has logged in before its request reaches the
		// device.
		await(() -> other.getBitmap() != null);
		return other;
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void ptzCommandsReachTheDevice() throws Exception {
		startPlaying();
		view.remoteControlStart(EyeRemoteCommand.DirectLeft);
		// A condition that is never true only runs the main looper for 50 ms; the notice is read
		// at once because stopping the command is expected to bring the channel title back.
		HostLauncher.run(() -> false, 50);
		assertTrue(notice(R.string.IDS_Left));
		view.remoteControlStop();
		await(() -> received("PTZ DirectLeft") && received("PTZ Stop") && view.getTextString().equals("Door CH1"));
	}

	@Test
	public void listenPlaysTheDeviceAudioUnlessBusy() throws Exception {
		AtomicInteger played = new AtomicInteger();
		// Counts the PCM bytes the app writes to AudioTrack. At the default 15 fps the device
		// sends 8000 / 15 * 2 = 1066 bytes a frame, so 8000 bytes is about eight frames.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.addAndGet(pcm.length));
		startPlaying();
		View speaker = view.getChildAt(2);
		assertTrue(view.setAudio(true));
		await(() -> speaker.getAnimation() == null && speaker.getVisibility() == View.VISIBLE && played.get() > 8000);
		EyeVideoView other = otherClient();
		// setAudio only reports that the request went out; the refusal comes back later, because
		// the device's listening slot holds the main view's connection.
		assertTrue(other.setAudio(true));
		await(() -> dialog(R.string.audio_fail));
		assertEquals(activity.getString(R.string.audio_busy), dialogMessage());
		assertFalse(other.getAudio());
		other.stopSource(true);
	}

	@Test
	public void talkSendsTheMicrophoneToTheDevice() throws Exception {
		// a microphone that gives its samples in real time, 16 bytes a millisecond
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// One millisecond per 16 bytes, so a 3200-byte read takes 200 ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		startPlaying();
		play(OWSP_StreamType.OWSP_STREAM_MAIN, true);
		await(() -> view.getTalk() && device.talkBytes > 8000);
		view.setHF(false);
		assertTrue(view.setPushToTalk(false));
		// The first 300 ms lets data already on its way arrive; in the second 300 ms nothing may
		// be added while push-to-talk is off.
		HostLauncher.run(() -> false, 300);
		int heldBack = device.talkBytes;
		HostLauncher.run(() -> false, 300);
		assertEquals(heldBack, device.talkBytes);
		assertTrue(view.setPushToTalk(true));
		await(() -> device.talkBytes > heldBack);

		EyeVideoView other = otherClient();
		assertTrue(other.setTalk(true));
		await(() -> dialog(R.string.talk_fail));
		assertEquals(activity.getString(R.string.audio_busy), dialogMessage());
		other.stopSource(true);
	}

	@Test
	public void talkWithoutAnAnswerFailsAfterTenSeconds() throws Exception {
		startPlaying("talkAnswer=false");
		play(OWSP_StreamType.OWSP_STREAM_MAIN, true);
		// With talkAnswer=false the talk request is never answered. The 15 s limit leaves room for
		// the app's ten-second wait, after which it is expected to report unknown_error and send
		// talk off.
		assertTrue(HostLauncher.run(() -> dialog(R.string.talk_fail), 15000));
		assertEquals(activity.getString(R.string.unknown_error), dialogMessage());
		assertTrue(!view.getTalk() && heard.contains("talk false") && received("talk false"));
	}

	@Test
	public void unlockAnswersAndAnUntouchedSessionEnds() throws Exception {
		startPlaying("shutdownSession=1");
		// 0000 is not the device's lockPassword 1234, so its LOCK_RSP carries false.
		view.remoteLock("0000", 1);
		await(() -> dialog(R.string.unlock_fail));
		view.remoteLock("1234", 1);
		await(() -> dialog(R.string.unlock_succ) && received("lock value 1 delay 3"));
		assertTrue(view.isRunning());
		await(() -> !view.isRunning());
	}

	@Test
	public void anyCommandGetsItsAnswer() throws Exception {
		startPlaying();
		// The device answers 1 for volumes from 0 to 100 and 0 otherwise, so 300 is expected to
		// fail.
		view.sendProtocolToDevice(new GLNK_V_VolumeConfigRequest(60));
		await(() -> "voice control suc".equals(ShadowToast.getTextOfLatestToast()));
		view.sendProtocolToDevice(new GLNK_V_VolumeConfigRequest(300));
		await(() -> "voice control failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void closeVideoStreamIsAnswered() throws Exception {
		startPlaying();
		assertFalse(view.getCloseVideoStreamState());
		view.requestCloseVideoStream(true);
		await(() -> view.getCloseVideoStreamState() && received("send video false"));
		view.requestCloseVideoStream(false);
		await(() -> !view.getCloseVideoStreamState() && received("send video true"));
	}

	@Test
	public void deviceNoticesShowTheirDialogs() throws Exception {
		startPlaying("unlock=false");
		// The device has no case for type 999 and answers it with UNRECOGNISED.
		view.sendProtocolToDevice(new IControlCommand() {
			public int getType() {
				return 999;
			}

			public byte[] getBody() {
				return new byte[0];
			}
		});
		await(() -> dialog(R.string.device_not_support));
		// With unlock=false every lock request gets PERMISSION_DENY, whatever the password.
		view.remoteLock("1234", 1);
		await(() -> dialog(R.string.permission_deny));
	}
}
