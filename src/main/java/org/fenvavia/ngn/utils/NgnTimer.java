package org.fenvavia.ngn.utils;

import java.util.Timer;

/**
 * The engine's timer: a java.util.Timer on a daemon thread.
 */
public class NgnTimer extends Timer {
	public NgnTimer() {
		super(true);
	}
}
