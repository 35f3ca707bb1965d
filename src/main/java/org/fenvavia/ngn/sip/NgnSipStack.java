package org.fenvavia.ngn.sip;

import org.fenvavia.tinyWRAP.SipCallback;
import org.fenvavia.tinyWRAP.SipStack;

/**
 * The engine's SIP stack. The capture name set before a call names that call's snapshot; the
 * call's history event keeps it as its call id.
 */
public class NgnSipStack extends SipStack {
	private static String sCaptureName = "";

	public NgnSipStack(SipCallback callback) {
		super(callback);
	}

	public static synchronized void setcapturename(String name) {
		sCaptureName = name;
	}

	/** The capture name for the call being placed; the next call gets "" unless a new name is set. */
	static synchronized String takecapturename() {
		String name = sCaptureName;
		sCaptureName = "";
		return name;
	}
}
