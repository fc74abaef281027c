/*
 * Serializes all that a connection sends and parses all that it reads: body packs boxed fields,
 * write adds the packet header, read takes one whole packet from the stream, and a Packet's fields
 * method reopens its body so the receiver reads the fields back in the order they were written.
 */
package com.video.h264;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The wire format between the app and a device: a packet is a u16 type, a u32 body length and
 * the body, big-endian. Body fields are written in order: int as 4 bytes, boolean as 1 byte,
 * String as modified UTF-8 with a u16 length, byte[] with a u32 length.
 */
public class EyeProtocolParser {
	// app to device
	public static final int LOGIN = 1;
	public static final int PTZ = 2;
	public static final int AUDIO = 3;
	public static final int TALK = 4;
	public static final int TALK_DATA = 5;
	public static final int LOCK = 6;
	public static final int CHAN_SWITCH = 7;
	public static final int CHAN_GROUP_SWITCH = 8;
	public static final int ADD_CHAN_STREAM = 9;
	public static final int STOP_CHAN_STREAM = 10;
	public static final int SEND_VIDEO = 11;
	public static final int VOLUME_CONFIG = 1054;
	// device to app
	public static final int LOGIN_RSP = 101;
	public static final int STREAM_FORMAT = 102;
	public static final int VIDEO_FRAME = 103;
	public static final int AUDIO_DATA = 104;
	public static final int AUDIO_RSP = 105;
	public static final int TALK_RSP = 106;
	public static final int LOCK_RSP = 107;
	public static final int CHAN_SWITCHED = 108;
	public static final int CHAN_NUM = 109;
	public static final int UNRECOGNISED = 110;
	public static final int PERMISSION_DENY = 111;
	public static final int SEND_VIDEO_RSP = 476;
	public static final int VOLUME_CONFIG_RSP = 1055;

	public static class StreamDataFormat {
		public int width;
		public int height;
		public int framerate;

		public StreamDataFormat(DataInputStream body) throws IOException {
			width = body.readInt();
			height = body.readInt();
			framerate = body.readInt();
		}
	}

	public static class Packet {
		public final int type;
		public final byte[] body;

		Packet(int type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		/**
		 * Makes a new stream over the same bytes on each call, so each call starts reading at the
		 * first field.
		 */
		public DataInputStream fields() {
			return new DataInputStream(new ByteArrayInputStream(body));
		}
	}

	/**
	 * The boxed type picks the encoding, so a byte or short argument must be cast to int; any
	 * other type is taken as byte[], a null throws NullPointerException, and a String over 65535
	 * encoded bytes makes writeUTF throw, which is rethrown as IllegalStateException.
	 */
	public static byte[] body(Object... fields) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (Object f : fields) {
				if (f instanceof Integer) {
					out.writeInt((Integer) f);
				} else if (f instanceof Boolean) {
					out.writeBoolean((Boolean) f);
				} else if (f instanceof String) {
					out.writeUTF((String) f);
				} else {
					byte[] b = (byte[]) f;
					out.writeInt(b.length);
					out.write(b);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads the u32 length that body writes before an array, then exactly that many bytes; a body
	 * that is too short throws EOFException.
	 */
	public static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	public static Packet read(DataInputStream in) throws IOException {
		int type = in.readUnsignedShort();
		// readFully blocks until the whole body is in; a stream that ends first throws
		// EOFException.
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return new Packet(type, body);
	}

	public static void write(DataOutputStream out, int type, byte[] body) throws IOException {
		// Locking on the stream keeps the writer and microphone threads from interleaving a
		// packet's header and body; PTZ with DirectDown goes out as 00 02, 00 00 00 04, 00 00 00
		// 03.
		synchronized (out) {
			out.writeShort(type);
			out.writeInt(body.length);
			out.write(body);
			out.flush();
		}
	}
}
