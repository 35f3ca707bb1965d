package org.fenvavia.ngn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * A list whose changes are told to its observers.
 */
public class NgnObservableList<T> extends Observable {
	private final List<T> mList = new ArrayList<T>();

	public synchronized List<T> getList() {
		return new ArrayList<T>(mList);
	}

	/** A copy of the items the predicate accepts, in list order. */
	public synchronized List<T> filter(NgnPredicate<T> predicate) {
		List<T> result = new ArrayList<T>();
		for (T item : mList) {
			if (predicate.apply(item)) {
				result.add(item);
			}
		}
		return result;
	}

	public void add(int location, T item) {
		synchronized (this) {
			mList.add(location, item);
			setChanged();
		}
		notifyObservers();
	}

	public void remove(T item) {
		synchronized (this) {
			if (mList.remove(item)) {
				setChanged();
			}
		}
		notifyObservers();
	}

	public void clear() {
		synchronized (this) {
			mList.clear();
			setChanged();
		}
		notifyObservers();
	}
}
