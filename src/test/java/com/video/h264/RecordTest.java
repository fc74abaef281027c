/*
 * Checks snapshots and MP4 recordings of the device's frames, reading the results back with
 * BitmapFactory and JCodec. Each test first takes away the place to write and expects nothing to
 * be saved.
 */
package com.video.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.gooclient.mobileeyedoor.slinex.R;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;

import standin.HostLauncher;

public class RecordTest extends DeviceCase {
	@Test
	public void snapshotWritesAJpegOnlyWithStorage() throws Exception {
		startPlaying();
		File dir = new File(Environment.getExternalStorageDirectory(), "EyeVideo");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(view.saveImage());
		// Nothing is written while storage is removed, not even the folder.
		assertFalse(dir.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(view.saveImage());
		HostLauncher.run(() -> false, 50);
		assertTrue(notice(R.string.IDS_FILE));
		// 320 is the device's default width, so the snapshot is expected at full size.
		assertEquals(320, BitmapFactory.decodeStream(new FileInputStream(dir.listFiles()[0])).getWidth());
	}

	@Test
	public void recordingWritesAPlayableMp4() throws Exception {
		startPlaying();
		// a file where the recordings' folder should be: nothing is recorded
		File movies = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
		// A file in place of the Movies folder blocks recording: saveVideoBegin is expected to
		// give up and keep the icon hidden.
		assertTrue(movies.delete() && movies.createNewFile());
		view.saveVideoBegin();
		assertFalse(view.isSavingVideo());
		assertEquals(View.GONE, view.getLuxiangImage().getVisibility());
		assertTrue(movies.delete());

		view.saveVideoBegin();
		// luxiangFile[0] holds the output path while recording and is "" after it.
		String path = GlobalUtil.luxiangFile[0];
		assertEquals(View.VISIBLE, view.getLuxiangImage().getVisibility());
		HostLauncher.run(() -> false, 2000);
		view.saveVideoEnd();
		assertEquals(View.GONE, view.getLuxiangImage().getVisibility());
		assertEquals("", GlobalUtil.luxiangFile[0]);

		DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path))).getVideoTrack().getMeta();
		assertEquals(240, meta.getVideoCodecMeta().getSize().getHeight());
		// two seconds at 15 frames a second, after the frames that were kept from the last I-frame on
		assertTrue(meta.getTotalFrames() >= 28 && meta.getTotalFrames() <= 50);
		assertEquals(320, FrameGrab.getFrameFromFile(new File(path), 0).getWidth());
	}
}
