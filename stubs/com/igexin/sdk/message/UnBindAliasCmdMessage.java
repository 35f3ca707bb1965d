/*
 * Plain stand-in for the Getui push SDK's com.igexin.sdk.message.UnBindAliasCmdMessage, with the getters the
 * app reads.
 */
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends GTCmdMessage {

	private String sn;
	private String code;

	public String getSn() {
		return sn;
	}

	public String getCode() {
		return code;
	}
}
