/*
 * Base of the app tests. start runs a DeviceStandIn on a free port and launches the activity at
 * it. The helpers poll their conditions through HostLauncher.run, which keeps the main looper
 * turning so that results posted from network threads get through. After each test the main view
 * is stopped before the server socket closes.
 */
package com.video.h264;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.goolink.comm.SourceIdent;
import com.goolink.comm.SourceIdentNet;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;
import standin.HostLauncher;
import view.ui.workspace.LiveVideoActivity;

/** Starts the device stand-in in-process and the app against it, as the launcher does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DeviceCase {
	protected DeviceStandIn device;
	protected LiveVideoActivity activity;
	protected EyeVideoView view;
	/** What the listener heard */
	protected final List<String> heard = new CopyOnWriteArrayList<String>();
	protected final EyeVideoView.EyeVideoCallBack listener = new EyeVideoView.EyeVideoCallBack() {
		public void onTalkRespone(boolean result, SourceIdent ident) {
			heard.add("talk " + result);
		}

		public void onAudioRespone(boolean result, SourceIdent ident) {
			heard.add("audio " + result);
		}

		public void onStopSource(SourceIdent ident) {
			heard.add("stop");
		}

		public void reAllPlay() {
			heard.add("reAllPlay");
		}

		public void onReConnect(SourceIdent ident) {
			heard.add("reconnect");
		}

		public void hasGetFirstIFrame(boolean result) {
			heard.add("first frame");
		}

		public void notifyUpChannelNum(SourceIdent ident) {
			heard.add("channels");
		}
	};

	/** The settings go to the device; the app takes its own keys, where the first one counts. */
	protected void start(String... settings) throws Exception {
		// Both sides get the test's settings after the app's own keys. For example, with
		// "password=secret" the device expects secret while the app still logs in as admin, which
		// is what ErrorTest relies on.
		device = new DeviceStandIn(settings);
		String[] app = { "recordName=Door", "host=127.0.0.1", "port=" + device.getPort(), "user=admin",
				"password=admin", "channel=0" };
		String[] all = new String[app.length + settings.length];
		System.arraycopy(app, 0, all, 0, app.length);
		System.arraycopy(settings, 0, all, app.length, settings.length);
		activity = HostLauncher.launch(all);
		view = activity.getVideoView();
	}

	protected void startPlaying(String... settings) throws Exception {
		start(settings);
		await(() -> view.getTextString().equals("Door CH1"));
	}

	/** Plays channel 0 again, now with the test's listener. */
	protected void play(int streamType, boolean push) {
		// Stopping first makes the new request log in again, this time with listener.
		view.stopSource(true);
		view.playRequestSource(new SourceIdentNet("Door", (byte) 0), streamType, listener, push);
	}

	protected void await(BooleanSupplier condition) throws InterruptedException {
		// After ten seconds the test fails on an assertion instead of hanging.
		assertTrue(HostLauncher.run(condition, 10000));
	}

	protected boolean notice(int id) {
		return view.getTextString().equals(activity.getString(id));
	}

	protected boolean dialog(int titleId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog is null until the app has shown one.
		return dialog != null && activity.getString(titleId).equals(shadowOf(dialog).getTitle().toString());
	}

	protected boolean received(String message) {
		return device.received.contains(message);
	}

	@After
	public void stop() throws IOException {
		// Closing the server socket only stops new connections from being accepted; open ones end
		// when the app closes them, so the view is stopped first.
		if (view != null)
			view.stopSource(true);
		if (device != null)
			device.close();
	}
}
