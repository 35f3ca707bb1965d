package org.fenvavia.ngn.model;

import android.graphics.Bitmap;

import org.fenvavia.ngn.media.NgnMediaType;

/**
 * One entry of the call log. The call id names the call's snapshot ("" when it has none). The
 * bitmap (the snapshot's thumbnail) and the delete mark belong to the screen and are not saved.
 */
public abstract class NgnHistoryEvent {
	public enum StatusType {
		Outgoing,
		Incoming,
		Missed,
		Failed,
		UnlockDoor,
		Alarm,
		AlarmRject,
		SomeEvent
	}

	private final NgnMediaType mMediaType;
	private final String mRemoteParty;
	private final long mStartTime;
	private final StatusType mStatus;
	private final String mCallid;
	private boolean mDel;
	public Bitmap mBitmap;

	protected NgnHistoryEvent(NgnMediaType mediaType, String remoteParty, long startTime, StatusType status, String callid) {
		mMediaType = mediaType;
		mRemoteParty = remoteParty;
		mStartTime = startTime;
		mStatus = status;
		mCallid = callid;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public String getRemoteParty() {
		return mRemoteParty;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public StatusType getStatus() {
		return mStatus;
	}

	public String getCallid() {
		return mCallid;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean getDel() {
		return mDel;
	}

	public void setDel(boolean del) {
		mDel = del;
	}
}
