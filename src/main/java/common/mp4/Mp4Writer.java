/*
 * Writes one H.264 video track into an MP4 file through JCodec's MP4Muxer. Calls must come in this
 * order: Create, AddVideoTrack, BeginWrite, WriteVideoSample for each NAL unit, FinishWrite, then
 * Close; AddVideoTrack needs the muxer that Create makes.
 */
package common.mp4;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Writes H.264 samples into a playable .mp4 file. */
public class Mp4Writer {
	private SeekableByteChannel channel;
	private MP4Muxer muxer;
	private MuxerTrack track;
	private int timescale;
	private int duration;
	private long frameNo;
	private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

	/** Returns 0 on success. */
	public int Create(String path) {
		if (path == null)
			return -1;
		try {
			channel = NIOUtils.writableChannel(new File(path));
			muxer = MP4Muxer.createMP4MuxerToChannel(channel);
			return 0;
		} catch (IOException e) {
			Close();
			return -1;
		}
	}

	/** duration: of one frame, in timescale units */
	public void AddVideoTrack(int timescale, int duration, short width, short height, byte reserved) {
		this.timescale = timescale;
		this.duration = duration;
		track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420));
	}

	public void BeginWrite() {
		frameNo = 0;
		frame.reset();
	}

	/**
	 * Takes one NAL unit of a frame, with its start code; the frame is written when its last unit
	 * comes.
	 */
	public void WriteVideoSample(byte[] data, int offset, int len, long timestamp, boolean keyFrame,
			boolean lastOfFrame, int reserved) {
		if (track == null)
			return;
		frame.write(data, offset, len);
		if (!lastOfFrame)
			return;
		try {
			// Timestamps come from the frame count: with timescale 90000 and duration 3600, frame
			// 10 is at 36000, which is 0.4 s in at 25 frames a second.
			track.addFrame(Packet.createPacket(ByteBuffer.wrap(frame.toByteArray()), frameNo * duration, timescale,
					duration, frameNo, keyFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
			frameNo++;
		} catch (IOException e) {
			// A write error closes the file and nulls track, so later samples return at the first
			// check.
			Close();
		}
		frame.reset();
	}

	public void FinishWrite() {
		try {
			// finish writes the index an MP4 file needs in order to play; it is skipped when no
			// track was added.
			if (muxer != null && track != null)
				muxer.finish();
		} catch (IOException e) {
			// Close drops the file's channel below
		}
	}

	public void Close() {
		NIOUtils.closeQuietly(channel);
		// Nulling all three makes IsOpen false and WriteVideoSample a no-op until the next Create.
		channel = null;
		muxer = null;
		track = null;
	}

	public boolean IsOpen() {
		return channel != null;
	}
}
