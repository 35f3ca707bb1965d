package org.fenvavia.ngn.model;

import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.utils.NgnPredicate;

/**
 * Call-log entry of an audio or audio/video call.
 */
public class NgnHistoryAVCallEvent extends NgnHistoryEvent {
	public NgnHistoryAVCallEvent(NgnMediaType mediaType, String remoteParty, long startTime, StatusType status, String callid) {
		super(mediaType, remoteParty, startTime, status, callid);
	}

	/** Keeps the Audio and AudioVideo events. */
	public static class HistoryEventAVFilter implements NgnPredicate<NgnHistoryEvent> {
		@Override
		public boolean apply(NgnHistoryEvent event) {
			return event != null && (event.getMediaType() == NgnMediaType.Audio || event.getMediaType() == NgnMediaType.AudioVideo);
		}
	}
}
