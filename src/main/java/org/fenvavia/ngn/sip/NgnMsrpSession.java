/*
 * Keeps a lock-guarded list of MSRP sessions, each tagged with a media type, and lets callers ask
 * whether any session matches a predicate.
 */
package org.fenvavia.ngn.sip;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.utils.NgnPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * MSRP (chat / file transfer) sessions. The stack offers no MSRP, so none is ever open.
 */
public class NgnMsrpSession extends NgnSipSession {
	private static final List<NgnMsrpSession> sSessions = new ArrayList<NgnMsrpSession>();

	private final NgnMediaType mMediaType;

	private NgnMsrpSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		super(sipStack);
		mMediaType = mediaType;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	/**
	 * Stops at the first session the predicate accepts; an empty list gives false.
	 */
	public static boolean hasActiveSession(NgnPredicate<NgnMsrpSession> predicate) {
		synchronized (sSessions) {
			for (NgnMsrpSession session : sSessions) {
				if (predicate.apply(session)) {
					return true;
				}
			}
		}
		return false;
	}
}
