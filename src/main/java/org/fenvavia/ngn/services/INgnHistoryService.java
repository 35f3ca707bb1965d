package org.fenvavia.ngn.services;

import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.utils.NgnObservableList;

/**
 * The call log, newest first, kept across restarts.
 */
public interface INgnHistoryService {
	boolean start();

	boolean isLoading();

	NgnObservableList<NgnHistoryEvent> getObservableEvents();

	void addEvent(NgnHistoryEvent event);

	void deleteEvent(NgnHistoryEvent event);

	void clear();
}
