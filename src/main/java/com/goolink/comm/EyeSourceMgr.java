/*
 * Shares one EyeSourceTrans connection among all the views showing the same device channel, and
 * routes each view's requests to the connection its callback is registered on. requestSource
 * creates or joins a connection, the command methods find that connection by the callback and
 * queue a packet on it, and removeSource closes it once its last callback is gone. A callback must
 * be registered through requestSource before its commands reach a device; until then each command
 * is dropped.
 */
package com.goolink.comm;

import com.gooclinet.adapter.EyeFrameData;
import com.video.h264.EyeProtocolParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps one EyeSourceTrans per device channel, shared by the views that show it, and closes it
 * when its last view leaves. Called on the main thread, and from EyeVideoView's answer timers.
 */
public class EyeSourceMgr {
	public interface EyeSourceCallBack {
		void onUpdateData(EyeFrameData data);

		void onUpdateState(EyeSourceTrans.TransState transState, int errCode);

		void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo);

		void getFirstIFrame(EyeFrameData iframe);

		void onTalkRespone(boolean result, short talkNum);

		void onAudioRespone(boolean result, short audioNum);

		void OnLockResponse(boolean result);

		void notifyUpChannelNum(int topTime);

		void onUnRecongnizeCmd(int reason);

		void onPermissionDeny();

		void onTlvTypeReponse(int type, byte[] body);
	}

	private static final EyeSourceMgr instance = new EyeSourceMgr();
	/**
	 * Copy-on-write, so lookups can iterate while another thread adds or removes a source without
	 * a ConcurrentModificationException.
	 */
	private final List<EyeSourceTrans> sources = new CopyOnWriteArrayList<EyeSourceTrans>();

	public static EyeSourceMgr getInstance() {
		return instance;
	}

	public void requestSource(SourceIdent ident, EyeSourceCallBack callBack, int streamMode, int dataType,
			int version, byte[] channelGroup) {
		// A source with an equal ident (same record name and channel) is joined as it is, so this
		// call's streamMode, dataType, version and channelGroup only matter for a new connection.
		EyeSourceTrans trans = find(ident);
		if (trans == null) {
			trans = new EyeSourceTrans(ident, streamMode, dataType, version, channelGroup);
			sources.add(trans);
		}
		trans.addCallBack(callBack);
	}

	public void removeSource(SourceIdent ident, EyeSourceCallBack callBack) {
		// Found by the callback; a callback that was never registered, or was already removed,
		// makes this a no-op.
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans == null)
			return;
		trans.getCallBacks().remove(callBack);
		// Only the last view to leave closes the socket; earlier ones just stop getting callbacks.
		if (trans.getCallBacks().isEmpty()) {
			sources.remove(trans);
			trans.close();
		}
	}

	/** Whether a source is open for this device channel */
	public boolean searchSource(SourceIdent ident) {
		return find(ident) != null;
	}

	private EyeSourceTrans find(SourceIdent ident) {
		for (EyeSourceTrans t : sources) {
			if (t.ident.equals(ident))
				return t;
		}
		return null;
	}

	/** The source that this callback is on */
	public EyeSourceTrans searchSource(SourceIdent ident, EyeSourceCallBack callBack) {
		for (EyeSourceTrans t : sources) {
			if (t.getCallBacks().contains(callBack))
				return t;
		}
		return null;
	}

	/** The given listener takes the view's place on its source. */
	public void SetEyeSourceCallBack(SourceIdent ident, EyeSourceCallBack listener, EyeSourceCallBack view) {
		EyeSourceTrans trans = searchSource(ident, view);
		// The listener takes the view's slot, so delivery order is kept; unlike with
		// requestSource, no stream info or first I-frame is replayed to it.
		if (trans != null)
			trans.getCallBacks().set(trans.getCallBacks().indexOf(view), listener);
	}

	/** A source may switch its channel only when no other view shares it. */
	public boolean canChanSwitch(SourceIdent ident, EyeSourceCallBack callBack) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		// A size of 1 means this callback is the source's only one.
		return trans != null && trans.getCallBacks().size() == 1;
	}

	public void requestChanSwitch(SourceIdent ident, EyeSourceCallBack callBack, byte chanIndex) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null) {
			// the device's answer moves this view's ident to the new channel
			trans.ident = ident;
			// The (int) cast boxes the value to Integer, which body writes as 4 bytes; a boxed
			// Byte would fall into body's byte[] branch and throw ClassCastException.
			trans.send(EyeProtocolParser.CHAN_SWITCH, EyeProtocolParser.body((int) chanIndex));
		}
	}

	public void requestChanGroupSwitch(SourceIdent ident, EyeSourceCallBack callBack, byte[] srcChanGroup,
			byte[] dstChanGroup) {
		// Set before sending, even when no source holds the callback; the channel group is not
		// part of ident equality, so lookups are unaffected.
		ident.setChannelGroupIndex(dstChanGroup);
		send(ident, callBack, EyeProtocolParser.CHAN_GROUP_SWITCH, EyeProtocolParser.body(srcChanGroup, dstChanGroup));
	}

	public void requestAddChannelStream(SourceIdent ident, EyeSourceCallBack callBack, byte[] addChannel,
			byte frameType) {
		send(ident, callBack, EyeProtocolParser.ADD_CHAN_STREAM, EyeProtocolParser.body(addChannel, (int) frameType));
	}

	public void requestStopChannelStream(SourceIdent ident, EyeSourceCallBack callBack, byte frameType,
			byte oldFrameType) {
		send(ident, callBack, EyeProtocolParser.STOP_CHAN_STREAM,
				EyeProtocolParser.body((int) frameType, (int) oldFrameType));
	}

	public void remoteControl(SourceIdent ident, EyeSourceCallBack callBack, EyeRemoteCommand command) {
		send(ident, callBack, EyeProtocolParser.PTZ, EyeProtocolParser.body(command.ordinal()));
	}

	public void remoteLock(SourceIdent ident, EyeSourceCallBack callBack, String password, int val, int delay) {
		send(ident, callBack, EyeProtocolParser.LOCK, EyeProtocolParser.body(password, val, delay));
	}

	public void writeCommandToDevice(SourceIdent ident, EyeSourceCallBack callBack, IControlCommand command) {
		send(ident, callBack, command.getType(), command.getBody());
	}

	public void writeCloseVideoStream(SourceIdent ident, EyeSourceCallBack callBack, boolean close) {
		// The body is the inverse of close: true asks the device to send video, false asks it to
		// stop.
		send(ident, callBack, EyeProtocolParser.SEND_VIDEO, EyeProtocolParser.body(!close));
	}

	/**
	 * Drops the packet without an error when the callback is on no source.
	 */
	private void send(SourceIdent ident, EyeSourceCallBack callBack, int type, byte[] body) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null)
			trans.send(type, body);
	}

	/** Returns whether audio is now requested. */
	public boolean setAudio(SourceIdent ident, EyeSourceCallBack callBack, boolean on) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans != null && trans.setAudio(on);
	}

	/** Returns whether talk is now requested. */
	public boolean setTalk(SourceIdent ident, EyeSourceCallBack callBack, boolean on) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans != null && trans.setTalk(on);
	}

	/** true: hands-free, the microphone goes out all the time talk is on; false: push-to-talk. */
	public void setHF(SourceIdent ident, EyeSourceCallBack callBack, boolean mode) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		if (trans != null)
			trans.setHF(mode);
	}

	/** Returns whether it took effect: only while talk is on in push-to-talk mode. */
	public boolean setPushToTalk(SourceIdent ident, EyeSourceCallBack callBack, boolean pushToTalk) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		return trans != null && trans.setPushToTalk(pushToTalk);
	}

	public int getVideoFPS(SourceIdent ident, EyeSourceCallBack callBack) {
		EyeSourceTrans trans = searchSource(ident, callBack);
		// 0 when the callback has no source, or before a full second of frames has been counted.
		return trans == null ? 0 : trans.getVideoFPS();
	}
}
