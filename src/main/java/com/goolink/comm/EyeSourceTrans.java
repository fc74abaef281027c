/*
 * Runs one device connection on three kinds of threads: a single writer thread that connects, logs
 * in and then sends queued packets in order; a reader thread that parses incoming packets, decodes
 * video into the current Bitmap and feeds audio to the speaker; and a microphone thread while talk
 * is on. The volatile fields are how these threads and the main thread share state. Callbacks go
 * through post, which delivers them on the main thread and drops all of them once close has set
 * closed.
 */
package com.goolink.comm;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.gooclinet.adapter.EyeFrameData;
import com.video.h264.EyeProtocolParser;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * One TCP connection to one device channel: login, a reader thread, H.264 decoding to the current
 * Bitmap, audio playback and microphone capture for talk. Packets are written in order on one
 * writer thread, the login first; every callback is delivered on the main thread.
 */
public class EyeSourceTrans {
	public enum TransState {
		TransStateUnconn, TransStateWait, TransStateRun, TransStateErr, ChangeChanenlSucc, ErrVersion
	}

	private static final int SAMPLE_RATE = 8000;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<EyeSourceMgr.EyeSourceCallBack> callBacks = new CopyOnWriteArrayList<EyeSourceMgr.EyeSourceCallBack>();
	/**
	 * One thread, so connect always runs before any queued write, and packets go out in the order
	 * send was called.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor();
	private final Socket socket = new Socket();
	private final H264Decoder decoder = new H264Decoder();
	private volatile DataOutputStream out;
	private volatile boolean closed;
	SourceIdent ident;

	private volatile Bitmap bitmap;
	private volatile EyeProtocolParser.StreamDataFormat format;
	private volatile EyeFrameData firstIFrame;
	/**
	 * Touched only on the reader thread, so it is not volatile; it is sized on STREAM_FORMAT and
	 * reused for every decoded frame.
	 */
	private byte[][] planes;
	private volatile int fps;
	private int fpsFrames;
	private long fpsStart;

	private volatile AudioTrack audioTrack;
	private volatile boolean talk;
	private volatile boolean handsFree = true;
	private volatile boolean pushToTalk;

	EyeSourceTrans(SourceIdent ident, int streamMode, int dataType, int version, byte[] channelGroup) {
		this.ident = ident;
		EyeDeviceInfo info = EyeDeviceManager.getInstance().getDeviceInfo(ident.getRecordName());
		writer.execute(() -> connect(info, EyeProtocolParser.body(version, info.getUser(), info.getPassword(),
				(int) ident.getChanIndex(), channelGroup, streamMode, dataType)));
	}

	private void connect(EyeDeviceInfo info, byte[] login) {
		DataInputStream in;
		try {
			// A 5000 ms connect timeout; any IOException in this block, including one from the
			// login write, reports error 18.
			socket.connect(new InetSocketAddress(info.getHost(), info.getPort()), 5000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
			EyeProtocolParser.write(out, EyeProtocolParser.LOGIN, login);
		} catch (IOException e) {
			fail(18);
			return;
		}
		post(cb -> cb.onUpdateState(TransState.TransStateWait, 0));
		Thread reader = new Thread(() -> {
			try {
				// The loop ends normally only when handle returns false on a refused login; any
				// read error, including the device closing the stream, reports 17 through fail.
				while (handle(EyeProtocolParser.read(in)))
					;
			} catch (IOException e) {
				fail(17);
			}
		}, "EyeSourceTrans");
		// Reading starts after the view has taken the Wait state, so that no picture comes before it
		mainHandler.post(reader::start);
	}

	/** EyeVideoView reconnects at once on 17 and 18, so these come a second late. */
	private void fail(int errCode) {
		if (closed)
			return;
		try {
			// Sleeps on whichever thread failed; close's shutdownNow interrupts the writer thread,
			// which then returns without posting.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			return;
		}
		post(cb -> cb.onUpdateState(TransState.TransStateErr, errCode));
	}

	/** Returns false when the device refused the login. */
	private boolean handle(EyeProtocolParser.Packet packet) throws IOException {
		DataInputStream body = packet.fields();
		switch (packet.type) {
		case EyeProtocolParser.LOGIN_RSP: {
			int code = body.readInt();
			if (code == 0)
				return true;
			// Codes 23 to 25 map to ErrVersion, so code 24 gives ErrVersion while code 5 gives
			// TransStateErr.
			TransState state = code >= 23 && code <= 25 ? TransState.ErrVersion : TransState.TransStateErr;
			post(cb -> cb.onUpdateState(state, code));
			return false;
		}
		case EyeProtocolParser.STREAM_FORMAT: {
			EyeProtocolParser.StreamDataFormat f = new EyeProtocolParser.StreamDataFormat(body);
			format = f;
			// Rounded up to multiples of 16, since H.264 decodes in 16x16 macroblocks: a 1920x1080
			// stream gets 1920x1088 planes.
			planes = Picture.create((f.width + 15) & ~15, (f.height + 15) & ~15, ColorSpace.YUV420).getData();
			post(cb -> cb.onGetStreamInfo(f));
			break;
		}
		case EyeProtocolParser.VIDEO_FRAME:
			onFrame(body.readBoolean(), EyeProtocolParser.readBytes(body));
			break;
		case EyeProtocolParser.AUDIO_DATA: {
			AudioTrack track = audioTrack;
			byte[] pcm = EyeProtocolParser.readBytes(body);
			if (track != null)
				track.write(pcm, 0, pcm.length);
			break;
		}
		case EyeProtocolParser.AUDIO_RSP: {
			boolean ok = body.readBoolean();
			short code = (short) body.readInt();
			if (!ok)
				stopAudio();
			post(cb -> cb.onAudioRespone(ok, code));
			break;
		}
		case EyeProtocolParser.TALK_RSP: {
			boolean ok = body.readBoolean();
			short code = (short) body.readInt();
			// The !talk check keeps a repeated answer from starting a second microphone thread.
			if (ok && !talk)
				startMicrophone();
			post(cb -> cb.onTalkRespone(ok, code));
			break;
		}
		case EyeProtocolParser.LOCK_RSP: {
			boolean ok = body.readBoolean();
			post(cb -> cb.OnLockResponse(ok));
			break;
		}
		case EyeProtocolParser.CHAN_SWITCHED: {
			byte chanIndex = (byte) body.readInt();
			post(cb -> {
				ident.setChanIndex(chanIndex);
				cb.onUpdateState(TransState.ChangeChanenlSucc, 0);
			});
			break;
		}
		case EyeProtocolParser.CHAN_NUM: {
			int num = body.readInt();
			post(cb -> cb.notifyUpChannelNum(num));
			break;
		}
		case EyeProtocolParser.UNRECOGNISED: {
			int reason = body.readInt();
			post(cb -> cb.onUnRecongnizeCmd(reason));
			break;
		}
		case EyeProtocolParser.PERMISSION_DENY:
			post(cb -> cb.onPermissionDeny());
			break;
		default:
			// Any other type, such as VOLUME_CONFIG_RSP or SEND_VIDEO_RSP, goes to the views raw,
			// with its type.
			post(cb -> cb.onTlvTypeReponse(packet.type, packet.body));
			break;
		}
		return true;
	}

	private void onFrame(boolean frameI, byte[] data) {
		// The decoder needs an I-frame first
		if (firstIFrame == null && !frameI)
			return;
		// The decoder works on a copy, so the array later handed to views as the frame stays as it
		// was received.
		Picture pic = decoder.decodeFrame(ByteBuffer.wrap(data.clone()), planes);
		if (pic == null)
			return;
		bitmap = toBitmap(pic);
		countFrame();

		EyeFrameData frame = new EyeFrameData(data, frameI);
		// Set only here, on the reader thread, so the first decoded I-frame is the one replayed to
		// views that join later.
		boolean first = firstIFrame == null;
		if (first)
			firstIFrame = frame;
		post(cb -> {
			// Each view gets, in order, the first I-frame, then the frame as data, then the Run
			// state, all in one main-thread task.
			if (first)
				cb.getFirstIFrame(frame);
			cb.onUpdateData(frame);
			if (first)
				cb.onUpdateState(TransState.TransStateRun, 0);
		});
	}

	/** YUV 4:2:0, limited range (JCodec stores each sample as value - 128), to ARGB by BT.601. */
	private static Bitmap toBitmap(Picture pic) {
		int w = pic.getCroppedWidth(), h = pic.getCroppedHeight(), stride = pic.getWidth();
		byte[] y = pic.getPlaneData(0), u = pic.getPlaneData(1), v = pic.getPlaneData(2);
		int[] argb = new int[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				// Fixed point with 8 fractional bits: Y 235, stored as 107, gives c = 298*219+128
				// = 65390, which clamp shifts to 255; Y 16, stored as -112, gives 128, which
				// shifts to 0.
				int c = 298 * (y[j * stride + i] + 128 - 16) + 128;
				// Chroma planes are half size in both directions: with stride 640, pixel (5, 3)
				// reads k = 1*320 + 2 = 322.
				int k = (j / 2) * (stride / 2) + i / 2;
				int d = u[k], e = v[k];
				argb[j * w + i] = 0xff000000 | clamp(c + 409 * e) << 16 | clamp(c - 100 * d - 208 * e) << 8
						| clamp(c + 516 * d);
			}
		}
		return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value >> 8));
	}

	private void countFrame() {
		long now = System.currentTimeMillis();
		// The first frame only starts the clock and is not counted.
		if (fpsStart == 0) {
			fpsStart = now;
			return;
		}
		fpsFrames++;
		if (now - fpsStart >= 1000) {
			// Averaged over at least one second: 24 frames in 1200 ms gives 20.
			fps = Math.round(fpsFrames * 1000f / (now - fpsStart));
			fpsFrames = 0;
			fpsStart = now;
		}
	}

	private void post(Consumer<EyeSourceMgr.EyeSourceCallBack> call) {
		mainHandler.post(() -> {
			// closed is read when the task runs, so events queued just before close are dropped
			// too.
			if (!closed) {
				for (EyeSourceMgr.EyeSourceCallBack cb : callBacks)
					call.accept(cb);
			}
		});
	}

	/** Queues a packet behind the login; false once closed. */
	boolean send(int type, byte[] body) {
		// Returns true once the packet is queued, whether or not the connection is up; after a
		// failed connect, write skips it.
		if (closed)
			return false;
		writer.execute(() -> write(type, body));
		return true;
	}

	private void write(int type, byte[] body) {
		try {
			// Also called directly from the microphone thread; EyeProtocolParser.write locks the
			// stream, so the two threads never interleave packets.
			if (out != null)
				EyeProtocolParser.write(out, type, body);
		} catch (IOException e) {
			// the reader thread reports the lost connection
		}
	}

	boolean setAudio(boolean on) {
		stopAudio();
		if (!send(EyeProtocolParser.AUDIO, EyeProtocolParser.body(on)) || !on)
			return false;
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		audioTrack = track;
		return true;
	}

	private void stopAudio() {
		AudioTrack track = audioTrack;
		audioTrack = null;
		if (track != null)
			track.release();
	}

	boolean setTalk(boolean on) {
		// Clearing talk ends a running microphone loop after its current read; only a positive
		// TALK_RSP sets it again, through startMicrophone.
		talk = false;
		pushToTalk = false;
		return send(EyeProtocolParser.TALK, EyeProtocolParser.body(on)) && on;
	}

	/** Sends the microphone to the device while talk is on: always hands-free, else while pushed. */
	private void startMicrophone() {
		talk = true;
		new Thread(() -> {
			int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			recorder.startRecording();
			byte[] pcm = new byte[size];
			while (talk && !closed) {
				int n = recorder.read(pcm, 0, pcm.length);
				// Reading goes on while push-to-talk is released, and that audio is dropped.
				if (n > 0 && (handsFree || pushToTalk))
					write(EyeProtocolParser.TALK_DATA, EyeProtocolParser.body(Arrays.copyOf(pcm, n)));
			}
			recorder.stop();
			recorder.release();
		}, "EyeSourceTalk").start();
	}

	void setHF(boolean mode) {
		handsFree = mode;
	}

	boolean setPushToTalk(boolean push) {
		if (!talk || handsFree)
			return false;
		pushToTalk = push;
		return true;
	}

	void addCallBack(EyeSourceMgr.EyeSourceCallBack cb) {
		callBacks.add(cb);
		EyeProtocolParser.StreamDataFormat f = format;
		EyeFrameData first = firstIFrame;
		// A view that joins a running source gets what the first one got
		if (first != null) {
			mainHandler.post(() -> {
				cb.onGetStreamInfo(f);
				cb.getFirstIFrame(first);
			});
		}
	}

	List<EyeSourceMgr.EyeSourceCallBack> getCallBacks() {
		return callBacks;
	}

	void close() {
		// Set first, so post, send and the microphone loop stop before the resources go.
		closed = true;
		talk = false;
		stopAudio();
		// Interrupts the writer thread, which ends a pending sleep in fail, and drops any queued
		// packets.
		writer.shutdownNow();
		try {
			// Closing the socket makes the reader's blocked read throw; fail then sees closed and
			// reports nothing.
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	int getVideoFPS() {
		return fps;
	}
}
