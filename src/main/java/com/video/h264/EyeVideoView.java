/*
 * Shows one live video source as a view and handles the commands, recording and error recovery
 * that go with it. The view registers itself with the EyeSourceMgr singleton as the callback for a
 * SourceIdent, pulls the latest bitmap on each onUpdateData and draws it, with a note text, a REC
 * label and sound/talk icons laid over it. requestSource stores the stream settings (mode, data
 * type, channel group, Version, listener), so the reconnect, channel-switch and version-fallback
 * paths in onUpdateState can call it again with the same values. Remote control, audio, talk, lock
 * and snapshot calls go to EyeSourceMgr with mIdent and this view, and most return early unless
 * mRunning is set. Recording keeps the frames since the latest I-frame so a new MP4 starts
 * decodable, then writes each frame split at NAL start codes.
 */
package com.video.h264;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.gooclient.mobileeyedoor.slinex.R;
import com.gooclinet.adapter.EyeFrameData;
import com.gooclinet.adapter.SoftSettingDB;
import com.goolink.comm.EyeRemoteCommand;
import com.goolink.comm.EyeSourceMgr;
import com.goolink.comm.EyeSourceTrans;
import com.goolink.comm.IControlCommand;
import com.goolink.comm.SourceIdent;
import com.goolink.comm.SourceIdentNet;

import common.device.EyeDeviceInfo;
import common.device.EyeDeviceManager;
import common.file.FileManager;
import common.mp4.H264HeaderParser;
import common.mp4.Mp4Writer;
import common.util.Log;
import common.util.ToastUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class EyeVideoView extends ViewGroup implements EyeSourceMgr.EyeSourceCallBack {
	private static final String TAG = EyeVideoView.class.getSimpleName();
	private EyeVideoCallBack listener;
	
	/**
	 * Starts at 1. onUpdateState sets it to 2 or 1 on codes 23, 24 and 25, and every later
	 * requestSource passes it on. The add and stop channel-stream requests do nothing unless it is
	 * 1.
	 */
	private int Version = 1;
	/**
	 * Reconnect budget. getFirstIFrame resets it to 3, and only error code 32 lowers it.
	 * TransStateErr reconnects while it is zero or more, so at 0 one more reconnect is still
	 * tried.
	 */
	private int MaxConnRetry = 0;
	/**
	 * When true, onDraw keeps the bitmap's aspect ratio. When false, the frame is stretched to the
	 * view.
	 */
	private boolean isOriginal;
	/**
	 * The fields from here to isPush hold the last requestSource arguments and flags, so rePlay,
	 * restartSourceImpl and the reconnect path can repeat the request unchanged.
	 */
	private int dataType;
	private boolean allPlay;
	private int streamMode;
	private boolean isAudio;
	private boolean isTalk;
	/**
	 * When set, onGetStreamInfo opens talk as soon as stream information arrives.
	 */
	private boolean isPush;
	
	/**
	 * One-based channel numbers sent with the request. When none is given, requestSource uses the
	 * single entry chanIndex + 1.
	 */
	private byte[] channelGroup;
	
	/**
	 * Notifies the owner of talk and audio results, stops and reconnects, the first I-frame, and
	 * channel-count updates, each with the ident of this view.
	 */
	public interface EyeVideoCallBack {
		void onTalkRespone(boolean result, SourceIdent ident);
		void onAudioRespone(boolean result, SourceIdent ident);
		void onStopSource(SourceIdent ident);
		void reAllPlay();
		void onReConnect(SourceIdent ident);
		void hasGetFirstIFrame(boolean result);
		void notifyUpChannelNum(SourceIdent ident);
	}

	// 录像到文件名
	private String RecordFilePath = "";

	// Zoom level of the video bitmap
	private int BitmapMagn = 0;

	// Current video frame
	private Bitmap mBitmap = null;

	private int group = 0;
	/**
	 * Pan offset, accumulated by changeImage(float, float), clamped in onDraw and reset by
	 * cleanImage. It only has effect while BitmapMagn is above 0.
	 */
	private float xChange;
	private float yChange;

	/** Video bitmap note text */
	private TextView mNoteTextView = null;
	private TextView RecordingText;

	// Set when the user operates the device manually
	private boolean mHasManual = false;
	
	/**
	 * Brings the channel title back after a timed note. setText removes any pending post of it, so
	 * a newer note is not replaced early.
	 */
	private Runnable mShowTextRunRoutine = new Runnable() {
		@Override
		public void run() {
			setTextRun(false);
		}
	};

	/**
	 * OnLockResponse clears this flag, and the 7 s lock-close timer only stops the stream if it is
	 * still false, so any user action in that window keeps the stream open.
	 */
	public void setManualDevice(boolean has){
		mHasManual= has;
	}
	
	
	private boolean getHasManualDevice(){
		return mHasManual;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	// Video bitmap rect, for draw bitmap
	private RectF dst = new RectF();
	private Rect src = new Rect();

	private Context mContext;

	// MP4 encoder
	public Mp4Writer mMp4Writer;

	// H264 header parser
	public H264HeaderParser mH264Parser;

	// Stream param
	public int mStreamWidth;
	public int mStreamHeight;
	public int mStreamFrameRate;

	// MP4 frame buffer
	public LinkedList<EyeFrameData> mMp4Buffer;
	
	/**
	 * Built on the constructing thread's looper, so worker threads can change the note by sending
	 * a message. The values 0 and 1 refresh the title. Any other value goes to setText as a string
	 * resource id, and -1 clears the note.
	 */
	private Handler textHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				setTextRun(false);
				break;
			case 1:
				setTextRun(true);
				break;
			default:
				setText(msg.what);
				break;
			}
		}
	};

	public void setVideoStyle(boolean isOriginal) {
		this.isOriginal = isOriginal;
	}

	/**
	 * Shows the speaker image on talkView, or hides it.
	 */
	public void setSpeaker(boolean isSpeaker) {
		if (isSpeaker) {
			talkView.setImageResource(R.drawable.moveableview_speaker);
			talkView.setVisibility(View.VISIBLE);
		} else {
			talkView.setVisibility(View.GONE);
		}
	}

	private ImageView audioView;
	private ImageView talkView;
	private Animation AudioframeAnimation;
	private Animation TalkframeAnimation;
	private Timer AudioTimer;
	private Timer TalkTimer;

	/** 0-n */
	private int mIndex;

	/**
	 * Used for inflation from XML, with index 0. Unlike the other constructor, it leaves talkView
	 * at its default visibility.
	 */
	public EyeVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mNoteTextView = new TextView(context);
		mNoteTextView.setSingleLine(true);
		RecordingText = new TextView(context);
		audioView = new ImageView(context);
		talkView = new ImageView(context);
		audioView.setImageResource(R.drawable.moveableview_sound);
		addView(mNoteTextView);
		addView(RecordingText);
		addView(audioView);
		addView(talkView);
		RecordingText.setText("●REC");
		RecordingText.setTextColor(Color.RED);
		RecordingText.setVisibility(View.GONE);
		audioView.setVisibility(View.GONE);
		// A ViewGroup skips onDraw by default. Without this call, no frame would be painted.
		setWillNotDraw(false);
		mIndex = 0;
		mNoteTextView.setTextColor(Color.parseColor("#3593f5"));
	}

	/**
	 * Same child setup as the XML constructor, with all three indicators hidden and the given
	 * index.
	 */
	public EyeVideoView(Context context, int index) {
		super(context);
		mContext = context;
		mNoteTextView = new TextView(context);
		mNoteTextView.setSingleLine(true);
		RecordingText = new TextView(context);
		audioView = new ImageView(context);
		talkView = new ImageView(context);
		audioView.setImageResource(R.drawable.moveableview_sound);
		addView(mNoteTextView);
		addView(RecordingText);
		addView(audioView);
		addView(talkView);

		RecordingText.setText("●REC");
		RecordingText.setTextColor(Color.RED);
		RecordingText.setVisibility(View.GONE);
		audioView.setVisibility(View.GONE);
		talkView.setVisibility(View.GONE);
		setWillNotDraw(false);
		mIndex = index;
		mNoteTextView.setTextColor(Color.parseColor("#3593f5"));
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Empty because onSizeChanged places the children directly.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Example with line height 20 and a 320x240 view: the note spans (2,216)-(320,240), REC
		// covers x 260-320, and the icons sit in fixed 27x30 boxes.
		int lineHeight = mNoteTextView.getLineHeight();
		mNoteTextView.layout(2, h - lineHeight - 4, w, h);
		RecordingText.layout(w - lineHeight * 3, 1, w, h);
		audioView.layout(5, 5, 32, 35);
		talkView.layout(35, 5, 62, 35);
	}

	@Override
	protected void finalize() {
		Log.e("", "finalize");
	}

	/**
	 * A negative id clears the note. Removing mShowTextRunRoutine keeps a pending title refresh
	 * from hiding this text.
	 */
	private void setText(int string) {
		if (mNoteTextView == null)
			return;

		if (!isRunning()) {
			mNoteTextView.setText("");
		}
		removeCallbacks(mShowTextRunRoutine);
		if (string < 0)
			mNoteTextView.setText("");
		else
			mNoteTextView.setText(string);
	}

	public void setGroup(int _group) {
		group = _group;
	}

	public int getGroup() {
		return group;
	}

	public String getTextString() {
		return mNoteTextView.getText().toString();
	}
	
	/**
	 * Only works while running, and only for network idents, when otherInfo is true or a frame is
	 * shown. It writes "<record name> CHn" and shortens the name with "..." when it is too wide.
	 */
	public void setTextRun(boolean otherInfo) {
		if (mNoteTextView == null || !isRunning())
			return;

		if (otherInfo || mBitmap != null) {
			if (mIdent.isNet()) {
				String title = mIdent.getRecordName();
				String text = "";
				String ch = " " +  getCH();
				String endText = "..." + ch;
				if (title != null) {
					text = title + ch;
				}

				TextPaint paint = mNoteTextView.getPaint();
				
				float textLength = paint.measureText(text);
				float viewLength = getWidth();
				float endTextLength = paint.measureText(endText);
				// The name is shortened only when the text is more than 20 px wider than the view.
				// If the title is null, the text is empty and this branch is not reached.
				if (textLength - 20 > viewLength) {
					// Shorten the name so that it fits together with the channel
					char[] names = title.toCharArray();
					String shortTitle = "";
					
					// Example: with a 200 px view and "... CH1" 40 px wide, characters are added
					// while the short title's width plus 20 is under 160. The name therefore ends
					// near 140 px, before the suffix.
					for (int i = 0; paint.measureText(shortTitle) + 20 < (viewLength - endTextLength) && i < names.length; i++) {
						shortTitle += names[i];
					}
					
					text = shortTitle + endText;
					mNoteTextView.setText(text);
				} else {
					mNoteTextView.setText(text);
				}
			}
		}
	}

	/**
	 * Shows a note, then restores the title after time ms. postDelayed returns false when the
	 * message cannot be queued, and the title is then restored at once.
	 */
	private void setTextForMoment(int texID, long time) {
		if (mNoteTextView == null)
			return;

		setText(texID);

		boolean isOK = postDelayed(mShowTextRunRoutine, time);
		if (!isOK)
			mShowTextRunRoutine.run();
	}

	/**
	 * Maps a PTZ command to its note text. Any other command returns -1, which setText turns into
	 * an empty note.
	 */
	private int getRemoteControlText(EyeRemoteCommand cmd) {
		int text_id = -1;
		switch (cmd) {
		case DirectLeft:
			text_id = R.string.IDS_Left;
			break;
		case DirectRight:
			text_id = R.string.IDS_Right;
			break;
		case DirectUp:
			text_id = R.string.IDS_Up;
			break;
		case DirectDown:
			text_id = R.string.IDS_Down;
			break;
		case ApertureInc:
			text_id = R.string.IDS_OpticalIn;
			break;
		case ApertureDec:
			text_id = R.string.IDS_OpticalOut;
			break;
		case FocusInc:
			text_id = R.string.IDS_FocusOut;
			break;
		case FocusDec:
			text_id = R.string.IDS_FocusIn;
			break;
		case ZoomIn:
			text_id = R.string.IDS_ZoomOut;
			break;
		case ZoomOut:
			text_id = R.string.IDS_ZoomIn;
			break;
	
		default:
			break;
		}

		return text_id;
	}

	// Video device identifier
	public SourceIdent mIdent = null;
	public SourceIdent mIdentCopy = null;

	// Source running
	public boolean mRunning = false;
	/**
	 * Set when a PTZ move is sent, and cleared by the stop methods, so Stop is sent once per move.
	 */
	public boolean mRemoteStart = false;

	public void setIndet(SourceIdent m_Ident) {
		mIdent = m_Ident;
	}

	public SourceIdent getIndet() {
		return mIdent;
	}

	public boolean isRunning() {
		return mRunning;
	}

	public void setRunning(boolean val) {
		mRunning = val;
	}

	/**
	 * Needs mIdentCopy to be set. It rebuilds the ident for the current channel and requests it
	 * again with the stored settings. It then turns audio or talk on for whichever flag is still
	 * set after the request.
	 */
	public void rePlay() {		
		SourceIdentNet Ident = SourceIdent.createSourceIdent (
				(SourceIdentNet)mIdentCopy, getChannelId());	
		Ident.setVersion(Version);
		requestSource(Ident, streamMode, dataType, true, channelGroup, Version, allPlay, listener, isPush);
		if(isAudio){
			setAudio(isAudio);
		}
		if(isTalk){
			setTalk(isTalk);
		}
	}

	public void setMaxConnectNum(int MaxConnectNum) {
		MaxConnRetry = MaxConnectNum;
	}

	/**
	 * Shortcut for mixed data on the ident's own channel, started at once and not in all-play
	 * mode.
	 */
	public void playRequestSource(SourceIdent ident, int streamType, EyeVideoCallBack tlistener, boolean misPush) {
		requestSource(ident, streamType, OWSP_StreamDataType.OWSP_MIXED_DATA,
				true, null, ident.getVersion(), false, tlistener, misPush);
	}

	/**
	 * Main start path. It checks the network, stores the settings, checks that the device exists,
	 * skips an ident that is already running, then stops the old source before registering the new
	 * one. The settings are stored even when a later check returns early.
	 */
	public void requestSource(SourceIdent mident, int mstreamMode, int mdataType, boolean autoRun,
			byte[] mchannelGroup, int mVersion, boolean mallPlay, EyeVideoCallBack mlistener, boolean misPush) {
		if (mident == null) {
			return;

		}
		// A net type of -1 only shows the no-network note. Nothing is stored and nothing is
		// requested.
		if(SoftSettingDB.getCurrentNetType() == -1){
			textHandler.sendEmptyMessage(R.string.IDS_InternetOff);
		}else{	
		
			isPush = misPush;
			this.listener = mlistener;
			streamMode = mstreamMode;
			dataType = mdataType;
			channelGroup = mchannelGroup;
			// Example: chanIndex 0 gives the group {1}, which is also written into the ident.
			if(channelGroup == null){
				channelGroup = new byte[1];
				channelGroup[0] = (byte)(mident.getChanIndex() + 1);
				mident.setChannelGroupIndex(channelGroup);
			}
			Version = mVersion;
			allPlay = mallPlay;
			// Device not exist
			EyeDeviceManager EyeDevMgr = EyeDeviceManager.getInstance();
			if (EyeDevMgr.getDeviceInfo(mident.getRecordName()) == null)
				return;

			// Already started
			if (isRunning() && mIdent != null && mIdent.equals(mident))
				return;

			// The channel has been changed
			if (mIdent != null && mident != null && !mIdent.equals(mident)) {
				mBitmap = null;
				postInvalidate();
			}
			
			// Removes the previous registration, resets the zoom, and ends any recording, talk or
			// audio. Because the argument is false, the listener gets onReConnect.
			stopSource(false);

			// Comes after stopSource, which clears the flag.
			setRunning(autoRun);

			mIdent = mident;
			mIdent.setVersion(Version);

			EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();

			srcMgr.requestSource(mIdent, this, streamMode, dataType, Version, channelGroup);
			// Shows the connecting note at once, without waiting for the manager to report.
			onUpdateState(EyeSourceTrans.TransState.TransStateUnconn,0);
		}
	}

	/**
	 * Does nothing until an ident exists.
	 */
	public void SetEyeSourceCallBack(EyeSourceMgr.EyeSourceCallBack listener) {
		if (mIdent != null) {
			EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
			srcMgr.SetEyeSourceCallBack(mIdent, listener, this);
		}
	}

	public EyeSourceMgr.EyeSourceCallBack getEyeSourceCallBack() {
		return EyeVideoView.this;
	}

	/**
	 * With true, the listener gets onStopSource and the frame is cleared. With false, the listener
	 * gets onReConnect and the last frame stays. In both cases the zoom resets, recording, talk
	 * and audio are closed, and the ident is unregistered, while mIdent itself is kept.
	 */
	public void stopSource(boolean isShotScreen) {
		if(isShotScreen) {
			if(listener != null) {
				listener.onStopSource(mIdent);
			}
			
			mBitmap = null;
			postInvalidate();
		}else {
			if(listener != null) {
				listener.onReConnect(mIdent);
			}
		}
		cleanImage();
		setRunning(false);
		
		if(isSavingVideo()){
			saveVideoEnd();
		}
		if(getTalk()){
			setTalk(false);
		}
		if(getAudio()){
			setAudio(false);
		}
		if (mIdent != null) {
			textHandler.sendEmptyMessage(-1);
			EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
			srcMgr.removeSource(mIdent, EyeVideoView.this);
			if(streamMode != OWSP_StreamType.OWSP_STREAM_VOD || mStreamFrameRate == 0) {
				mRunning = false;
				Log.e("eyeVideoView", "stop Socket");
			}
			
		}
	}

	public void restartSource() {
		restartSourceImpl(getChannelId());
	}

	/**
	 * Stops the current source and requests the ident again on chanIndex, with the stored
	 * settings.
	 */
	private void restartSourceImpl(byte chanIndex) {
		if (mIdent == null)
			return;

		SourceIdentNet ident = SourceIdent.createSourceIdent(
				(SourceIdentNet) mIdent, chanIndex);
		ident.setVersion(2);
		
		int streamMode = this.streamMode;
		int dataType = this.dataType;

		stopSource(false);
		requestSource(ident, streamMode, dataType, true, 
				channelGroup, Version, allPlay, listener, isPush);
	}

	/**
	 * When adjust is set, the target stays in the current block of four. Example: the current
	 * channel is 6 and chanIndex is 1, so (6/4)*4 = 4, then 4 + 1%4 = 5.
	 */
	public void requestChanSwitch(byte chanIndex, boolean adjust, int streamMode, int dataType) {
		if (!isRunning())
			return;

		// Not network stream
		if (!mIdent.isNet())
			return;

		byte curChanIndex = mIdent.getChanIndex();
		byte dstChanIndex = chanIndex;
		if(adjust) {
			dstChanIndex = (byte)((curChanIndex / 4) * 4);
			dstChanIndex = (byte)(dstChanIndex + chanIndex % 4);
		}
		
		// Already in used
		if (dstChanIndex == curChanIndex)
			return;

		SourceIdentNet ident = (SourceIdentNet) mIdent;

		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		
		SourceIdentNet newIdent = SourceIdent.createSourceIdent(ident, dstChanIndex);

		// The switch is done in place only if no source for the target is open and the manager
		// allows it. Otherwise the source is fully stopped and requested again.
		boolean dstExist = srcMgr.searchSource(newIdent);
		
		boolean ChanSwitch = srcMgr.canChanSwitch(ident, EyeVideoView.this);
		
		// The note is shown before either path. For an in-place switch, ChangeChanenlSucc restores
		// the title later.
		setText(R.string.IDS_ChangeChannel);
		
		if (!dstExist && ChanSwitch) {
			
			// Switch single channel	
			srcMgr.requestChanSwitch(ident, EyeVideoView.this, dstChanIndex);
			
		} else {
			stopSource(false);

			requestSource(newIdent, streamMode, dataType, 
					true, channelGroup, Version, allPlay, listener, isPush);
		}
	}

	public void requestChanGroupSwitch(byte[] srcchanGroup, byte[] dstchanGroup) {
		if (!isRunning())
			return;

		// Not network stream
		if (!mIdent.isNet())
			return;

		// This compares array references, not contents.
		if (srcchanGroup == dstchanGroup)
			return;
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();

		setText(R.string.IDS_ChangeChannel);
		// Switch multi channel
		srcMgr.requestChanGroupSwitch(mIdent, EyeVideoView.this,
				srcchanGroup, dstchanGroup);
		
	}
	
	/**
	 * Only acts for a running network stream at Version 1.
	 */
	public void requestAddChannelStream(byte[] addChannel, byte FrameType){
		if (!isRunning())
			return;

		// Not network stream
		if (!mIdent.isNet())
			return;
		
		if(Version != 1)
			return;

		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();

		// Add channel stream
		srcMgr.requestAddChannelStream(mIdent, EyeVideoView.this,addChannel, FrameType);
	}
	
	public void requestStopChannelStream(byte FrameType, byte OldFrameType){
		if (!isRunning())
			return;

		// Not network stream
		if (!mIdent.isNet())
			return;
		
		if(Version != 1)
			return;

		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();

		// Stop channel stream
		srcMgr.requestStopChannelStream(mIdent, EyeVideoView.this, FrameType,OldFrameType);
	}

	/**
	 * Needs mIdent to be non-null.
	 */
	public void setChannelGroup(byte[] _channelGroup) {
		channelGroup = _channelGroup;
		mIdent.setChannelGroupIndex(channelGroup);
	}

	public boolean getAudio() {
		return isAudio;
	}

	/**
	 * Uses the manager's result. On success the icon blinks for up to 10 s while waiting for
	 * onAudioRespone. On failure the blink stops and the icon is hidden.
	 */
	public boolean setAudio(boolean audio) {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		isAudio = srcMgr.setAudio(mIdent, EyeVideoView.this, audio);
		if (!isAudio) {
			beginReqAudio(0);
			audioView.setVisibility(View.GONE);
		}else{
			beginReqAudio(10000);
		}
		setManualDevice(true);
		return isAudio;
	}

	public boolean getTalk() {
		return isTalk;
	}

	/**
	 * Same flow as setAudio, for the talk icon and onTalkRespone.
	 */
	public boolean setTalk(boolean talk) {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		isTalk = srcMgr.setTalk(mIdent, EyeVideoView.this, talk);

		if (!isTalk) {
			beginReqTalk(0);
		}else{
			beginReqTalk(10000);
		}
		setManualDevice(true);
		return isTalk;
	}

	/**
	 * Returns 0 when there is no ident or it is not a network ident.
	 */
	private byte getChannelId() {
		byte chanId = 0;
		if (mIdent != null && mIdent.isNet()) {
			chanId = mIdent.getChanIndex();
		}

		return chanId;
	}

	public int getVideoFPS() {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		return srcMgr.getVideoFPS(mIdent, EyeVideoView.this);
	}

	public void cleanImage() {
		BitmapMagn = 0;
		xChange = 0;
		yChange = 0;
	}

	/**
	 * ZoomIn stops at 50 and ZoomOut stops at 0. At either limit the pan resets and no redraw
	 * happens. Other commands go to the device as PTZ only when not zoomed. While zoomed, they
	 * only redraw.
	 */
	public void changeImage(EyeRemoteCommand command) {
		if (!isRunning()) {
			return;
		}
		if (command == EyeRemoteCommand.ZoomIn) {
			if (BitmapMagn == 50) {
				xChange = 0;
				yChange = 0;
				return;
			}
			BitmapMagn++;
		} else if (command == EyeRemoteCommand.ZoomOut) {
			if (BitmapMagn == 0) {
				xChange = 0;
				yChange = 0;
				return;
			}
			BitmapMagn--;
		} else if (BitmapMagn == 0) {
			remoteControlStart(command);
			return;
		}

		postInvalidate();
	}

	/**
	 * Ignored at zoom 0. Larger offsets are clamped at draw time.
	 */
	public void changeImage(float x, float y) {
		if (BitmapMagn == 0)
			return;
		xChange += x;
		yChange += y;

		postInvalidate();
	}
	
	/**
	 * The lock delay comes from the device record, which must exist for the current record name.
	 */
	public void remoteLock(String password, int val){
		if (!isRunning()) {
			return;
		}
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(getIndet().getRecordName());
		int delay_time = info.getLockDelayTime();
		if (GlobalUtil.DEBUG) {
			Log.e(TAG, "delay Time = " + delay_time);
		}
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		srcMgr.remoteLock(mIdent, this, password,val,delay_time);
	}

	/**
	 * Stop goes to remoteControlStop. Repeating the current command sends nothing, so holding a
	 * direction sends a single command.
	 */
	public void remoteControlStart(EyeRemoteCommand command) {
		if (!isRunning())
			return;
		setManualDevice(true);
		if(command ==  EyeRemoteCommand.Stop){
			remoteControlStop();
		}else if(PTZCommand != command){
			PTZCommand = command;
			mRemoteStart = true;
			EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
			srcMgr.remoteControl(mIdent, this, command);
			int text_id = getRemoteControlText(command);
			
			textHandler.sendEmptyMessage(text_id);
		}
	}
	
	public void sendProtocolToDevice(final IControlCommand command){
		if (!isRunning())
			return;
		setManualDevice(true);
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		srcMgr.writeCommandToDevice(mIdent, this, command);
	}

	/**
	 * Last PTZ command sent. It starts null, so the first command always goes out.
	 */
	private	EyeRemoteCommand PTZCommand;
	/**
	 * Marks manual use even when nothing is sent. touchControlStop marks it only when it sends
	 * Stop.
	 */
	public void remoteControlStop() {
		setManualDevice(true);
		if (!isRunning() || !mRemoteStart){
			return;
		}else{
			mRemoteStart = false;
			if(PTZCommand != EyeRemoteCommand.Stop){
				PTZCommand = EyeRemoteCommand.Stop;
				EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
				srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
				setTextRun(false);
			}
		}
	}
	
	public void touchControlStop() {
		if (!isRunning() || !mRemoteStart){
			return;
		}else{
			mRemoteStart = false;
			setManualDevice(true);
			if(PTZCommand != EyeRemoteCommand.Stop){
				PTZCommand = EyeRemoteCommand.Stop;
				EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
				srcMgr.remoteControl(mIdent, this, EyeRemoteCommand.Stop);
				setTextRun(false);
			}
		}
	}
	

	/**
	 * Needs a running source, mounted external storage and a current frame. The photo gets the
	 * one-based channel number.
	 */
	public boolean saveImage() {
		if (!isRunning()){
			return false;
		}
		setManualDevice(true);
		String status = Environment.getExternalStorageState();
		boolean isMounted = status.equals(Environment.MEDIA_MOUNTED);
		if (!isMounted || mBitmap == null)
			return false;

		FileManager.savePhoto(mBitmap, mIdent.getRecordName(),
				mIdent.getChanIndex() + 1);

		setTextForMoment(R.string.IDS_FILE, 3000);

		return true;
	}

	/**
	 * Non-network idents give "CH1".
	 */
	private String getCH() {
		int ch = 0;
		if (mIdent.isNet()) {
			ch = mIdent.getChanIndex();
		}
		return "CH" + (ch + 1);
	}

	/**
	 * Takes the current bitmap from the transport registered for this ident and view. When there
	 * is none, the frame is cleared without a redraw.
	 */
	private void setBitmap() {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		EyeSourceTrans trans = srcMgr.searchSource(mIdent, EyeVideoView.this);
		if (trans == null) {
			mBitmap = null;
		} else {
			mBitmap = trans.getBitmap();
			postInvalidate();
		}
	}
	
	private void setBitmap(Bitmap bmp) {
		mBitmap = bmp;
		postInvalidate();
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Three modes: stretched to the view with a 1 px margin, aspect-fit when isOriginal, and
	 * zoomed, where the rect grows around either of the first two.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRunning == false || mBitmap == null) {
			return;
		}

		// Get view width & height
		int viewWidth = getWidth();
		int viewHeight = getHeight();

		// Set video bitmap rect
		if (!isOriginal && BitmapMagn == 0) {
			dst.set(1, 1, viewWidth - 2, viewHeight - 2);
			canvas.drawBitmap(mBitmap, null, dst, null);
			return;
		}

		// Get bitmap width & height
		int bmpWidth = mBitmap.getWidth();
		int bmpHeight = mBitmap.getHeight();

		// Example: a 640x360 view with a 352x288 bitmap gives scales 1.818 and 1.25. The fit scale
		// is 1.25, so the rect is 438x360.
		float widthScale = (float) viewWidth / bmpWidth;
		float heightScale = (float) viewHeight / bmpHeight;
		// choose min value
		float scale = widthScale < heightScale ? widthScale : heightScale;

		// Set video bitmap rect
		float left = 1;
		float top = 0;
		float width = scale * bmpWidth - 2;
		float height = scale * bmpHeight;

		// The spare room is centered on the axis that has it. In the example, 640/438 > 360/360,
		// so left = (640 - 438)/2 = 101 and top = 0.
		if (viewWidth / width > viewHeight / height) {
			left = (viewWidth - width) / 2;
		} else {
			top = (viewHeight - height) / 2;
		}

		if (isOriginal) {
			dst.set(left, top, left + width, top + height);
		} else {
			dst.set(1, 1, viewWidth - 2, viewHeight - 2);
		}

		// Example: BitmapMagn 3 adds 9 px on each side. widthspace is those 9 view px turned into
		// bitmap px, and the pan is clamped to plus or minus that.
		if (BitmapMagn != 0) {
			// BitmapMagn >= 0
			int magnificationsize = BitmapMagn * BitmapMagn;
			float magLeft = dst.left - magnificationsize;
			float magTop = dst.top - magnificationsize;
			float right = dst.right + magnificationsize;
			float bottom = dst.bottom + magnificationsize;
			dst.set(magLeft, magTop, right, bottom);

			widthScale = (right - magLeft) / bmpWidth;
			heightScale = (bottom - magTop) / bmpHeight;

			float widthspace = magnificationsize / widthScale;
			float heightspace = magnificationsize / heightScale;

			// When the added margin fits inside the letterbox offset on an axis, the pan on that
			// axis is reset.
			if (magnificationsize <= left)
				xChange = 0;
			if (magnificationsize <= top)
				yChange = 0;

			if (Math.abs(xChange) > widthspace)
				xChange = xChange > 0 ? widthspace : -widthspace;

			if (Math.abs(yChange) > heightspace)
				yChange = yChange > 0 ? heightspace : -heightspace;

			// The source rect is shifted against the pan and keeps the bitmap's size.
			int x1 = (int) -xChange;
			int y1 = (int) -yChange;
			int x2 = x1 + bmpWidth;
			int y2 = y1 + bmpHeight;

			src.set(x1, y1, x2, y2);

			canvas.drawBitmap(mBitmap, src, dst, null);
		} else {
			canvas.drawBitmap(mBitmap, null, dst, null);
		}
	}

	public boolean isSavingVideo() {
		if (mMp4Writer == null)
			return false;

		return mMp4Writer.IsOpen();
	}

	/**
	 * Order: writer and parser, file, track, first I-frame, the buffered frames since the last
	 * I-frame, then a free slot in GlobalUtil.luxiangFile. If the file cannot be created, only the
	 * REC label is hidden.
	 */
	public void saveVideoBegin() {
		setManualDevice(true);
		if (RecordingText != null)
			RecordingText.setVisibility(View.VISIBLE);

		if (mMp4Writer == null)
			mMp4Writer = new Mp4Writer();

		if (mH264Parser == null)
			mH264Parser = new H264HeaderParser();

		mH264Parser.Clear();

		RecordFilePath = createVideoFile();
		int err = mMp4Writer.Create(RecordFilePath);
		if (err == 0) {
			// Track time scale is 1000, with the frame duration in ms. 25 fps gives 40, and a
			// frame rate of 0 keeps 66.
			int duration = 66;
			if (mStreamFrameRate != 0) {
				duration = 1000 / mStreamFrameRate;
			}
			mMp4Writer.AddVideoTrack(1000, duration, (short) mStreamWidth,
					(short) mStreamHeight, (byte) 0);
			mMp4Writer.BeginWrite();
		} else {
			// No file could be made: nothing is recorded.
			if (RecordingText != null)
				RecordingText.setVisibility(View.GONE);
			return;
		}

		saveVideoData(firstIframe);

		int len = mMp4Buffer.size();
		for (int i = 0; i < len; ++i) {
			EyeFrameData frameData = mMp4Buffer.get(i);
			saveVideoData(frameData);
		}
		
		// Puts the path in the first empty slot of the nine. If all are used, it is not stored.
		for(int i = 0; i < 9; i++){
			if(GlobalUtil.luxiangFile[i].equals("")){
				GlobalUtil.luxiangFile[i] = RecordFilePath;
				break;
			}
		}
		
		setTextRun(false);
		if (RecordingText != null) {
			RecordingText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the writer and frees the slot whose entry ends with the path. It then shows the end
	 * note for 3 s.
	 */
	public void saveVideoEnd() {
		if (RecordingText != null)
			RecordingText.setVisibility(View.GONE);

		if (mMp4Writer != null) {
			mMp4Writer.FinishWrite();
			mMp4Writer.Close();
		}

		if (mH264Parser != null) {
			mH264Parser.Clear();
		}
		for(int i = 0; i < 9; i++){
		if(GlobalUtil.luxiangFile[i].endsWith(RecordFilePath)){
			GlobalUtil.luxiangFile[i] = "";
			break;
		}
	}
		setTextForMoment(R.string.luxiangend, 3000);
	}

	/**
	 * Cuts the frame at 00 00 01 and 00 00 00 01 start codes and writes each piece as a sample.
	 * The last piece passes true where the others pass false.
	 */
	private void saveVideoData(EyeFrameData frameData) {
		byte[] H264Data = frameData.getFrameData();
		int len = H264Data.length;
		boolean IsKeyFrame = frameData.isFrameI();
		int last = 0;
		// The scan starts at 4, so a start code at offset 0 stays in the first piece. It stops 8
		// bytes before the end. Example: codes at 0, 12 and 20 give the pieces [0,12), [12,20) and
		// [20,len).
		for (int i = 4; i < len - 4 - 4; i++) {
			boolean isNalBegin_3 = (H264Data[i + 0] == 0x00)
					&& (H264Data[i + 1] == 0x00) && (H264Data[i + 2] == 0x01);
			boolean isNalBegin_4 = (H264Data[i + 0] == 0x00)
					&& (H264Data[i + 1] == 0x00) && (H264Data[i + 2] == 0x00)
					&& (H264Data[i + 3] == 0x01);
			if (isNalBegin_3 || isNalBegin_4) {
				mMp4Writer.WriteVideoSample(H264Data, last, i - last,
						0, IsKeyFrame, false, 1000);

				last = i;
				i += isNalBegin_3 ? 3 : 4;
			}
		}

		if (last < len) {
			mMp4Writer.WriteVideoSample(H264Data, last, len - last, 0,
					IsKeyFrame, true, 1000);
		}
	}

	public TextView getLuxiangImage() {
		return RecordingText;
	}

	public void setLuxiangImage(boolean isShow) {
		RecordingText.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns null when FileManager gives no file.
	 */
	private String createVideoFile() {
		setManualDevice(true);
		File f = FileManager.createVidoFile(mBitmap, mIdent.getRecordName(),
				mIdent.getChanIndex() + 1, 0, getContext());

		if (f != null) {
			return f.getPath();
		}

		return null;
	}

	// ----------------------------------------------------------------------------
	// Implements EyeSourceCallBack
	// ----------------------------------------------------------------------------
	@Override
	public void onUpdateData(EyeFrameData data) {
		// The buffer is updated before writing, so frames arriving during a recording also stay in
		// the pre-roll.
		setBitmap();
		updateMp4Buffer(data);

		if (isSavingVideo())
			saveVideoData(data);
	}

	@Override
	public void onUpdateState(EyeSourceTrans.TransState transState, int errCode) {
		Log.i("updata","state");
		if(mNoteTextView == null){
			return ;
		}
		switch (transState) {
		case TransStateUnconn:
			Log.e("视频", "开始连接服务器");
			// The connecting note is shown only while no frame is on screen.
			if (mBitmap == null) {
				textHandler.sendEmptyMessage(R.string.IDS_ConnectServer);
			}
			break;
		case TransStateWait:
			Log.e("视频", "连接中");
			textHandler.sendEmptyMessage(-1);
			break;
		case TransStateRun:
			if (mIdent != null && getBitmap() != null) {
				setTextRun(false);
			}
			break;

		case TransStateErr:
			Log.e("视频", "中断");
			if (null != mIdent && mIdent.isNet()) {
				// Reconnects unless the source is a VOD replay with a known frame rate, or the
				// code is 16, 19, 20, 23, 33 or 34. Example: with a budget of 3, code 32 three
				// times goes 2, 1, 0 and reconnects each time. The fourth time gives -1, and the
				// view stops with the max-user note.
				if ((streamMode != OWSP_StreamType.OWSP_STREAM_VOD || mStreamFrameRate == 0)
						&& errCode != 20 && errCode != 23
						&& errCode != 19
						&& errCode != 33 && errCode != 34  && errCode != 16) {
					if (errCode == 32) {
						MaxConnRetry--;
					}
					if (MaxConnRetry >= 0) {
						Log.e("视频", "重连" + MaxConnRetry);
						// Clears the flag so requestSource's already-started check does not skip
						// the same ident.
						setRunning(false);
						requestSource(mIdent, streamMode, dataType, true,
								channelGroup, Version, allPlay, listener, isPush);
						return;
					}
				}
				// For any code but 23, the source stops and the frame is cleared. mIdent is kept
				// so it can be restarted.
				if (23 != errCode){
					SourceIdent Ident = mIdent;
					setRunning(false);
					stopSource(true);
					mIdent = Ident;
				}
				
				switch (errCode) {
				case 16:
					//用户名或密码不对
					textHandler.sendEmptyMessage(R.string.IDS_LoginErr);
					break;
				case 17:
				case 18:
					// For a VOD replay with a known frame rate, codes 17 and 18 show the
					// playback-end note. In other cases they show the connect-fail note.
					if (streamMode == OWSP_StreamType.OWSP_STREAM_VOD && mStreamFrameRate != 0)
						textHandler.sendEmptyMessage(R.string.record_play_end);
					else {
						textHandler.sendEmptyMessage(R.string.IDS_ConSerFail);
					}
					break;
				case 19:
					textHandler.sendEmptyMessage(R.string.IDS_UserInfoErr);
					break;
				case 20:
					textHandler.sendEmptyMessage(R.string.IDS_CHECK_FAIL);
					break;
				// Only switches Version and saves mIdentCopy, for a later rePlay.
				case 23:
					Log.i("OldVersion", "new connect:" + getChannelId());
					Version = 2;
					mIdentCopy = SourceIdent.createSourceIdent (
							(SourceIdentNet)mIdent, getChannelId());
					setRunning(false);
					break;
				case 32:
					textHandler.sendEmptyMessage(R.string.err_maxuser);
					break;
				case 33:
					textHandler.sendEmptyMessage(R.string.device_offline);
					break;
				case 34:
					textHandler.sendEmptyMessage(R.string.IDS_ChannelErr);
					break;
				default:
					break;
				}
			}
			break;
			
		case ChangeChanenlSucc:
			Log.e("updata","title msg");
			setTextRun(false);
			break;

		// Codes 23 and 24 set Version to 2 and 1, then request again on a copy of the ident. In
		// all-play mode the listener restarts everything through reAllPlay, so listener must be
		// set. Code 25 only stamps Version 1.
		case ErrVersion:
			switch (errCode) {
			case 23:
				Log.i("OldVersion", "new connect:" + getChannelId());
				Version = 2;
				mIdentCopy = SourceIdent.createSourceIdent (
						(SourceIdentNet)mIdent, getChannelId());
				setRunning(false);
				if (!allPlay) {
					SourceIdentNet Ident = SourceIdent.createSourceIdent (
							(SourceIdentNet)mIdentCopy, getChannelId());	
					Ident.setVersion(Version);
					requestSource(Ident, streamMode, dataType, true,
							channelGroup, Version, allPlay, listener, isPush);
				} else {
					listener.reAllPlay();
				}
				break;
			case 24:
				Log.i("NewVersion", "new connect:" + getChannelId());
				Version = 1;
				mIdentCopy = SourceIdent.createSourceIdent (
						(SourceIdentNet)mIdent, getChannelId());
				setRunning(false);
				if (!allPlay) {
					SourceIdentNet Ident = SourceIdent.createSourceIdent(
							(SourceIdentNet) mIdentCopy, getChannelId());
					Ident.setVersion(Version);
					requestSource(Ident, streamMode, dataType, true,
							channelGroup, Version, allPlay, listener, isPush);
				} else {
					listener.reAllPlay();
				}
		
				break;
			case 25:
				Version = 1;
				mIdent.setVersion(Version);
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Width, height and frame rate feed the MP4 track, and the frame rate also feeds the VOD
	 * checks.
	 */
	@Override
	public void onGetStreamInfo(EyeProtocolParser.StreamDataFormat streamInfo) {
		mStreamWidth = streamInfo.width;
		mStreamHeight = streamInfo.height;
		mStreamFrameRate = streamInfo.framerate;
		Log.e("mStreamWidth", mStreamWidth+"");
		Log.e("mStreamHeight", mStreamHeight+"");
		Log.e("mStreamFrameRate", mStreamFrameRate+"");
		if (isPush) {
			setTalk(true);
		}
	}

	/**
	 * @return the Version
	 */
	public int getVersion() {
		return Version;
	}

	/**
	 * Keeps the frames from the latest I-frame on. Example: I P P I P leaves [I, P].
	 */
	private void updateMp4Buffer(EyeFrameData frameData) {
		if (mMp4Buffer == null) {
			mMp4Buffer = new LinkedList<EyeFrameData>();
		}

		if (frameData.isFrameI())
			mMp4Buffer.clear();

		mMp4Buffer.add(frameData);
	}
	
	
	/**
	 * Set by getFirstIFrame, and written first by saveVideoBegin.
	 */
	EyeFrameData firstIframe;
	@Override
	public void getFirstIFrame(EyeFrameData iframe) {
		// Each first I-frame gives 3 more reconnect attempts.
		MaxConnRetry = 3;
		setTextRun(true);
		this.firstIframe = iframe;
		if(listener != null){
			listener.hasGetFirstIFrame(true);
		}
	}

	/**
	 * A time of at least 500 ms arms a fixed 10 s timeout, and the time value only acts as an
	 * on/off switch. Smaller values cancel the timeout. The talk icon blinks with a 250 ms fade
	 * until a response arrives or the timeout fires.
	 */
	@SuppressLint("NewApi") 
	public void beginReqTalk(int time){
		// Integer division: 499 gives 0 and cancels, while 500 or more arms the timeout.
		int ReqTime = time / 500;
		if(ReqTime > 0){
			TalkframeAnimation = new AlphaAnimation(1.0F, 0.0F);
			TalkframeAnimation.setDuration(250);
			TalkframeAnimation.setInterpolator(new LinearInterpolator());
			TalkframeAnimation.setRepeatCount(Animation.INFINITE);
			TalkframeAnimation.setRepeatMode(Animation.REVERSE);
			talkView.setAnimation(TalkframeAnimation);
			TalkTimer = new Timer();
			// Runs on the Timer thread, so it posts to talkFailhandler instead of touching views.
			// Once a response has cleared TalkframeAnimation, it does nothing.
			TalkTimer.schedule(new TimerTask() {		
				@Override
				public void run() {
					Log.e("", "闪烁完毕");
					if(isTalk && null != TalkframeAnimation){
						EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
						srcMgr.setTalk(mIdent, EyeVideoView.this, false);
						talkFailhandler.sendEmptyMessage(0);
					}
					
				}
			}, 10000L);
		}else{		
			// Clearing the animation field is what stops a pending timer task from reporting
			// failure.
			if(TalkframeAnimation != null){
				TalkframeAnimation.cancel();
			}
			if(TalkTimer != null){
				TalkTimer.cancel();
			}
			TalkframeAnimation = null;
			talkView.setAnimation(null);
		}	
	}
	
	/**
	 * Same rule as beginReqTalk, for the sound icon, which is also made visible.
	 */
	@SuppressLint("NewApi") 
	public void beginReqAudio(int time){
		int ReqTime = time / 500;
		if(ReqTime > 0){
			audioView.setVisibility(View.VISIBLE);
			AudioframeAnimation = new AlphaAnimation(1.0F, 0.0F);
			AudioframeAnimation.setDuration(250);
			AudioframeAnimation.setInterpolator(new LinearInterpolator());
			AudioframeAnimation.setRepeatCount(Animation.INFINITE);
			AudioframeAnimation.setRepeatMode(Animation.REVERSE);
			audioView.setAnimation(AudioframeAnimation);
			AudioTimer = new Timer();
			// Same timeout as talk. It sends message 1, which becomes a failed audio response.
			AudioTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Log.e("", "闪烁完毕");
					if(isAudio && null != AudioframeAnimation){
						EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
						srcMgr.setAudio(mIdent, EyeVideoView.this, false);
						talkFailhandler.sendEmptyMessage(1);//onAudioRespone
					}
				}
			}, 10000L);		
		}else{		
			if(AudioframeAnimation != null){
				AudioframeAnimation.cancel();
			}
			if(AudioTimer != null){
				AudioTimer.cancel();
			}
			AudioframeAnimation = null;
			audioView.setAnimation(null);
		}	
	}


	/**
	 * Turns a timeout into a failed response on the UI thread. Code 0 shows the unknown-error
	 * text.
	 */
	private Handler talkFailhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				onTalkRespone(false, (short) 0);
				break;
			case 1:
				onAudioRespone(false, (short) 0);
				break;
			}
		}
	};

	/**
	 * Acts only while talk is on. On failure it clears the flag, tells the listener and shows a
	 * dialog. Code 23 shows the busy text.
	 */
	@Override
	public void onTalkRespone(boolean result, short talkNum) {
		if (isTalk) {
			beginReqTalk(0);
			if (!result) {
				isTalk = false;
				if (listener != null)
					listener.onTalkRespone(result, mIdent);
				
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.talk_fail)
				.setMessage(
						talkNum == 23 ? R.string.audio_busy
								: R.string.unknown_error)
				.setPositiveButton(R.string.IDS_Btn_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
				}
		}
	}

	/**
	 * Like onTalkRespone. After success the sound icon stays visible without blinking.
	 */
	@Override
	public void onAudioRespone(boolean result, short audioNum) {
		boolean lastAudio = isAudio;
		if (lastAudio) {
			beginReqAudio(0);
			audioView.setVisibility(result ? View.VISIBLE : View.GONE);
			if (!result) {
				isAudio = false;
				if (listener != null) 
					listener.onAudioRespone(result, mIdent);
				if (lastAudio)
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.audio_fail)
							.setMessage(
									audioNum == 23 ? R.string.audio_busy
											: R.string.unknown_error)
							.setPositiveButton(R.string.IDS_Btn_OK,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
										}
									}).show();
			}
		}
	}

	/**
	 * mContext must be an Activity. On success the manual flag is cleared and a new 7 s timer
	 * replaces the old one. When it fires, the source stops if no manual action happened and the
	 * device's shutdownSession is 1.
	 */
	@Override
	public void OnLockResponse(boolean result) {
		Log.e("EyeVideoView", "unLock:" + result);
		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		EyeDeviceInfo info = deviceMgr.getDeviceInfo(getIndet().getRecordName());
		final int shutdownSession = info.getShutdownSession();
		new AlertDialog.Builder(mContext)
				.setTitle(
						result ? R.string.unlock_succ
								: R.string.unlock_fail)
				.setPositiveButton(R.string.IDS_Btn_OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}
						}).show();
		
		if (result) {
			setManualDevice(false);
			if (mLockCloseTimer != null) {
				mLockCloseTimer.cancel();
				mLockCloseTimer = null;
			}
			mLockCloseTimer = new Timer();
			mLockCloseTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!getHasManualDevice() && shutdownSession == 1) {
								setRunning(false);
								stopSource(true);
							}
						}
					});
				}
			}, 7000L);
		}
	}
	
	/**
	 * Forwards to the listener with the current ident.
	 */
	@Override
	public void notifyUpChannelNum(int topTime) {
		if (listener != null) {
			listener.notifyUpChannelNum(mIdent);
		}
	}
	
	public void setHF(boolean bMode) {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		srcMgr.setHF(mIdent, EyeVideoView.this, bMode);
	}
	
	public boolean setPushToTalk(boolean pushToTalk) {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		return srcMgr.setPushToTalk(mIdent, EyeVideoView.this, pushToTalk);
	}
	
	/**
	 * mContext must be an Activity. Errors from showing the dialog are caught and printed.
	 */
	@Override
	public void onUnRecongnizeCmd(int reason) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.device_not_support)
					.setPositiveButton(R.string.IDS_Btn_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
					}).show();
					
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onPermissionDeny() {
		((Activity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(mContext)
					.setTitle(R.string.permission_deny)
					.setPositiveButton(R.string.IDS_Btn_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
					}).show();
					
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});	
	}
	
	Timer mLockCloseTimer = null;
	private String videoStreamStateText = "关闭";
	/**
	 * Stream state confirmed by the device. isCloseRequested holds the state last asked for, until
	 * a response confirms it.
	 */
	private boolean isVideoStreamClose = false;
	private boolean isCloseRequested = false;
	
	public boolean getCloseVideoStreamState() {
		return isVideoStreamClose;
	}
	
	/**
	 * Sends the request and remembers it. isVideoStreamClose changes only when SEND_VIDEO_RSP
	 * reports result 1.
	 */
	public void requestCloseVideoStream(boolean isClose) {
		EyeSourceMgr srcMgr = EyeSourceMgr.getInstance();
		srcMgr.writeCloseVideoStream(mIdent, EyeVideoView.this, isClose);
		isCloseRequested = isClose;
		videoStreamStateText = isClose ? "关闭成功" : "开启";
	}
	
	@Override
	public void onTlvTypeReponse(int type, byte[] body) {
		switch (type) {
		case EyeProtocolParser.SEND_VIDEO_RSP:
		{
			TLV_V_SendVideoResponse response = TLV_V_SendVideoResponse.deserialize(body, 0);
			if (response != null) {
				// Only a result of 1 (done) changes the state, to the one that was asked for.
				if (response.result == 1) {
					isVideoStreamClose = isCloseRequested;
				}
			}
		}
		break;
		case EyeProtocolParser.VOLUME_CONFIG_RSP:
		{
			// Shows the success toast only for a parsed response with result 1. Any other case
			// shows the failure toast.
			GLNK_V_VolumeConfigResponse voiceResponse = GLNK_V_VolumeConfigResponse.deserialize(body, 0);
			if (voiceResponse != null && voiceResponse.result == 1) {
				ToastUtils.showToastLong(mContext, "voice control suc");
			} else {
				ToastUtils.showToastLong(mContext, "voice control failed");
			}
		}
		
		break;
		default:
			break;
		}
	}
}
