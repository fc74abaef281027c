/*
 * Reads device details and a channel from the launching intent, registers the device, and hands
 * the channel to one EyeVideoView; the order of steps in onCreate matters, because later steps
 * look up what earlier ones set.
 */
package view.ui.workspace;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gooclinet.adapter.SoftSettingDB;
import com.goolink.comm.SourceIdentNet;
import com.video.h264.EyeVideoView;
import com.video.h264.OWSP_StreamType;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

/**
 * The start: registers the device that its intent's extras describe and plays the main stream
 * of its channel, full screen.
 */
public class LiveVideoActivity extends Activity {
	private EyeVideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initialized before anything can ask SoftSettingDB for the network type.
		SoftSettingDB.init(this);
		Intent intent = getIntent();
		String recordName = intent.getStringExtra("recordName");
		// Registered before playback starts, since EyeSourceTrans looks the device up by record
		// name in its constructor; missing extras give port 0, lock delay 3 and shutdownSession 0.
		EyeDeviceManager.getInstance().addDevice(new EyeDeviceInfo(recordName, intent.getStringExtra("host"),
				intent.getIntExtra("port", 0), intent.getStringExtra("user"), intent.getStringExtra("password"),
				intent.getIntExtra("lockDelay", 3), intent.getIntExtra("shutdownSession", 0)));

		videoView = new EyeVideoView(this, 0);
		setContentView(videoView);
		// The channel extra is cut to a byte, so 300 becomes 44.
		videoView.playRequestSource(new SourceIdentNet(recordName, (byte) intent.getIntExtra("channel", 0)),
				OWSP_StreamType.OWSP_STREAM_MAIN, null, false);
	}

	public EyeVideoView getVideoView() {
		return videoView;
	}

	@Override
	protected void onDestroy() {
		videoView.stopSource(true);
		super.onDestroy();
	}
}
