/*
 * Plain stand-in for the Getui push SDK's com.igexin.sdk.message.GTCmdMessage, a command result
 * whose action code tells its subclass.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {

	private int action;

	public int getAction() {
		return action;
	}
}
