package org.fenvavia.ngn.sip;

/**
 * Network preferences of the SIP stack, which runs over IPv4.
 */
public class NgnSipPrefrences {
	private final String mIPVersion = "ipv4";

	public String getIPVersion() {
		return mIPVersion;
	}
}
