/*
 * An accept thread starts one Connection thread per socket. Each connection reads a login packet,
 * checks it in the synchronized login and answers with the code. On success it sends the channel
 * count and stream format, starts a stream thread and handles packets until the socket fails. The
 * client count and the single listening and talking connections change only under the
 * DeviceStandIn lock, and a closing connection gives up its share. talkBytes adds up talk data
 * from all connections.
 */
package standin;

import static com.video.h264.EyeProtocolParser.*;

import com.goolink.comm.EyeRemoteCommand;
import com.video.h264.EyeProtocolParser;
import com.video.h264.OWSP_StreamType;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the door phone, which can't be had here: one device on a TCP port of this machine
 * that speaks EyeProtocolParser's packets. It checks logins, streams a moving picture (JCodec's
 * H.264 encoder) with a tone as audio, and answers each request from its settings and state; it
 * prints what it receives. Settings, as key=value arguments: port (0: a free one), user,
 * password, channels, version (1 or 2), fps, width, height, maxUsers, lockPassword, unlock
 * (false: its user may not unlock), talkAnswer (false: talk requests go unanswered), vodSeconds
 * (length of a recording).
 */
public class DeviceStandIn {
	private final Map<String, String> settings = new HashMap<String, String>();
	private final ServerSocket server;
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	public volatile int talkBytes;
	private Connection listening;
	private Connection talking;
	private int clients;

	public DeviceStandIn(String... args) throws IOException {
		for (String arg : ("port=0 user=admin password=admin channels=4 version=1 fps=15 width=320 height=240 "
				+ "maxUsers=4 lockPassword=1234 unlock=true talkAnswer=true vodSeconds=2").split(" "))
			settings.put(arg.split("=")[0], arg.split("=")[1]);
		for (String arg : args)
			settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		server = new ServerSocket(number("port"), 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true)
					new Thread(new Connection(server.accept())).start();
			} catch (IOException e) {
				// closed
			}
		}).start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("device: listening on port " + new DeviceStandIn(args).getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	private int number(String key) {
		return Integer.parseInt(settings.get(key));
	}

	private void log(String message) {
		System.out.println("device: " + message);
		received.add(message);
	}

	private synchronized int login(Connection c, int version, String user, String password) {
		if (version != number("version"))
			return number("version") == 2 ? 23 : 24;
		if (!user.equals(settings.get("user")) || !password.equals(settings.get("password")))
			return 16;
		if (c.channel < 0 || c.channel >= number("channels"))
			return 34;
		if (clients >= number("maxUsers"))
			return 32;
		clients++;
		return 0;
	}

	private class Connection implements Runnable {
		private final Socket socket;
		private DataOutputStream out;
		private volatile int channel;
		private volatile boolean video = true;
		private volatile boolean audio;
		private boolean loggedIn;

		Connection(Socket socket) {
			this.socket = socket;
		}

		private void send(int type, byte[] body) throws IOException {
			EyeProtocolParser.write(out, type, body);
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new DataOutputStream(s.getOutputStream());
				DataInputStream login = read(in).fields();
				int version = login.readInt();
				String user = login.readUTF(), password = login.readUTF();
				channel = login.readInt();
				readBytes(login);
				int streamType = login.readInt();
				int code = login(this, version, user, password);
				log("login " + user + " version " + version + " channel " + channel + " stream " + streamType
						+ ": " + code);
				send(LOGIN_RSP, body(code));
				if (code != 0)
					return;
				loggedIn = true;
				send(CHAN_NUM, body(number("channels")));
				send(STREAM_FORMAT, body(number("width"), number("height"), number("fps")));
				new Thread(() -> stream(streamType == OWSP_StreamType.OWSP_STREAM_VOD)).start();
				while (true)
					handle(read(in));
			} catch (IOException e) {
				// the app left
			} finally {
				synchronized (DeviceStandIn.this) {
					clients -= loggedIn ? 1 : 0;
					listening = listening == this ? null : listening;
					talking = talking == this ? null : talking;
				}
				log("connection closed, talk audio received: " + talkBytes + " bytes");
			}
		}

		private void handle(Packet packet) throws IOException {
			DataInputStream f = packet.fields();
			switch (packet.type) {
			case PTZ:
				log("PTZ " + EyeRemoteCommand.values()[f.readInt()]);
				break;
			case AUDIO:
			case TALK: {
				boolean on = f.readBoolean(), isAudio = packet.type == AUDIO;
				log((isAudio ? "audio " : "talk ") + on);
				boolean busy;
				synchronized (DeviceStandIn.this) {
					Connection user = isAudio ? listening : talking;
					busy = on && user != null && user != this;
					if (!busy && (on || user == this)) {
						if (isAudio)
							listening = on ? this : null;
						else
							talking = on ? this : null;
					}
				}
				if (isAudio)
					audio = on && !busy;
				if (on && (isAudio || Boolean.parseBoolean(settings.get("talkAnswer"))))
					send(isAudio ? AUDIO_RSP : TALK_RSP, body(!busy, busy ? 23 : 0));
				break;
			}
			case TALK_DATA:
				talkBytes += readBytes(f).length;
				break;
			case LOCK: {
				String password = f.readUTF();
				log("lock value " + f.readInt() + " delay " + f.readInt());
				if (Boolean.parseBoolean(settings.get("unlock")))
					send(LOCK_RSP, body(password.equals(settings.get("lockPassword"))));
				else
					send(PERMISSION_DENY, new byte[0]);
				break;
			}
			case CHAN_SWITCH:
			case CHAN_GROUP_SWITCH: {
				int to;
				if (packet.type == CHAN_SWITCH) {
					to = f.readInt();
				} else {
					byte[] from = readBytes(f), group = readBytes(f);
					log("channel group " + Arrays.toString(from) + " to " + Arrays.toString(group));
					to = group[0] - 1;
				}
				log("channel switch to " + to);
				if (to >= 0 && to < number("channels")) {
					channel = to;
					send(CHAN_SWITCHED, body(to));
				}
				break;
			}
			case ADD_CHAN_STREAM:
				log("add channel stream " + Arrays.toString(readBytes(f)) + " frame type " + f.readInt());
				break;
			case STOP_CHAN_STREAM:
				log("stop channel stream frame type " + f.readInt() + " old frame type " + f.readInt());
				break;
			case SEND_VIDEO:
				video = f.readBoolean();
				log("send video " + video);
				send(SEND_VIDEO_RSP, body(1));
				break;
			case VOLUME_CONFIG: {
				int volume = f.readInt();
				log("volume " + volume);
				send(VOLUME_CONFIG_RSP, body(volume >= 0 && volume <= 100 ? 1 : 0));
				break;
			}
			default:
				log("unrecognised type " + packet.type);
				send(UNRECOGNISED, body(packet.type));
			}
		}

		/** A square moving over a background whose colour tells the channel; a recording ends. */
		private void stream(boolean vod) {
			int fps = number("fps"), w = number("width"), h = number("height");
			H264Encoder encoder = H264Encoder.createH264Encoder();
			encoder.setKeyInterval(fps);
			Picture pic = Picture.create(w, h, ColorSpace.YUV420J);
			byte[] luma = pic.getPlaneData(0);
			ByteBuffer buffer = ByteBuffer.allocate(w * h * 3);
			long start = System.currentTimeMillis();
			try {
				for (int n = 0; !vod || n < fps * number("vodSeconds"); n++) {
					if (video) {
						int x0 = n * 4 % (w - h / 4);
						for (int j = 0; j < h; j++)
							for (int i = 0; i < w; i++)
								luma[j * w + i] = (byte) (i >= x0 && i < x0 + h / 4 && j >= h / 3
										&& j < h / 3 + h / 4 ? 107 : -48);
						Arrays.fill(pic.getPlaneData(1), (byte) (channel % 2 == 0 ? 60 : -60));
						Arrays.fill(pic.getPlaneData(2), (byte) (channel / 2 % 2 == 0 ? -40 : 60));
						buffer.clear();
						VideoEncoder.EncodedFrame frame = encoder.encodeFrame(pic, buffer);
						send(VIDEO_FRAME, body(frame.isKeyFrame(), NIOUtils.toArray(frame.getData())));
					}
					if (audio) {
						byte[] pcm = new byte[8000 / fps * 2];
						for (int k = 0; k < pcm.length / 2; k++) {
							short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (n * pcm.length / 2 + k) / 8000));
							pcm[2 * k] = (byte) sample;
							pcm[2 * k + 1] = (byte) (sample >> 8);
						}
						send(AUDIO_DATA, body(pcm));
					}
					Thread.sleep(Math.max(0, start + (n + 1) * 1000L / fps - System.currentTimeMillis()));
				}
				log("recording sent");
				socket.close();
			} catch (IOException | InterruptedException e) {
				// the app left
			}
		}
	}
}
