/*
 * Holds the call log in one observable list that screens watch, rewrites the whole file after
 * every add, delete or clear, and fills the list from the file once in start(). Each saved entry
 * keeps the media type, remote party, start time, status and call id; the bitmap and delete mark
 * are not written, and every loaded entry becomes an NgnHistoryAVCallEvent.
 */
package org.fenvavia.ngn.services;

import android.util.Log;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.model.NgnHistoryAVCallEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.utils.NgnObservableList;
import org.fenvavia.utils.utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The call log, saved as a JSON array in the file "history.json" of the app's files dir after each
 * change and read back by start().
 */
public class NgnHistoryService implements INgnHistoryService {
	private final static String TAG = NgnHistoryService.class.getCanonicalName();
	private final static String FILE_NAME = "history.json";

	private final NgnObservableList<NgnHistoryEvent> mEvents = new NgnObservableList<NgnHistoryEvent>();
	/**
	 * volatile because isLoading() is not synchronized and may be read on another thread while
	 * start() holds the lock.
	 */
	private volatile boolean mLoading;
	private boolean mStarted;

	private File file() {
		return new File(NgnApplication.getContext().getFilesDir(), FILE_NAME);
	}

	@Override
	public synchronized boolean start() {
		if (mStarted) {
			return true;
		}
		// Set before reading, so the file is read at most once; a later call returns true without
		// reloading.
		mStarted = true;
		File file = file();
		if (!file.exists()) {
			return true;
		}
		mLoading = true;
		try {
			JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// Walking backwards and inserting at 0 keeps the file's order: for [A, B, C], C goes
			// in, then B before it, then A, giving [A, B, C] ahead of anything already in the
			// list.
			for (int i = array.length() - 1; i >= 0; i--) {
				JSONObject o = array.getJSONObject(i);
				mEvents.add(0, new NgnHistoryAVCallEvent(NgnMediaType.valueOf(o.getString("mediaType")), o.getString("remoteParty"),
						o.getLong("startTime"), NgnHistoryEvent.StatusType.valueOf(o.getString("status")), o.getString("callid")));
			}
			return true;
		} catch (IOException | JSONException | IllegalArgumentException e) {
			if (utils.DEBUG) Log.e(TAG, "load " + e);
			return false;
		} finally {
			mLoading = false;
		}
	}

	private synchronized void save() {
		JSONArray array = new JSONArray();
		try {
			for (NgnHistoryEvent e : mEvents.getList()) {
				JSONObject o = new JSONObject();
				o.put("mediaType", e.getMediaType().name());
				o.put("remoteParty", e.getRemoteParty());
				o.put("startTime", e.getStartTime());
				o.put("status", e.getStatus().name());
				o.put("callid", e.getCallid());
				array.put(o);
			}
			FileOutputStream out = new FileOutputStream(file());
			try {
				out.write(array.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			if (utils.DEBUG) Log.e(TAG, "save " + e);
		}
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	@Override
	public NgnObservableList<NgnHistoryEvent> getObservableEvents() {
		return mEvents;
	}

	@Override
	public void addEvent(NgnHistoryEvent event) {
		mEvents.add(0, event);
		save();
	}

	@Override
	public void deleteEvent(NgnHistoryEvent event) {
		mEvents.remove(event);
		save();
	}

	@Override
	public void clear() {
		mEvents.clear();
		save();
	}
}
