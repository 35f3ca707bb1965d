package org.fenvavia.ngn.utils;

/**
 * SIP URI helpers.
 */
public class NgnUriUtils {
	/**
	 * The user part of a SIP URI: "sip:1234@domain" gives "1234"; a string that is no URI is
	 * returned as it is.
	 */
	public static String getDisplayName(String uri) {
		if (uri == null) {
			return "";
		}
		String name = uri.startsWith("sip:") ? uri.substring(4) : uri;
		int at = name.indexOf('@');
		return at >= 0 ? name.substring(0, at) : name;
	}
}
