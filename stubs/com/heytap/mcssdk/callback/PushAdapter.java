/*
 * Plain stand-in for the OPPO (heytap) push SDK's com.heytap.mcssdk.callback.PushAdapter: the
 * register callback the app overrides (code 0 = success, s = registration id or error message).
 */
package com.heytap.mcssdk.callback;

public class PushAdapter {

	public void onRegister(int code, String s) {
	}
}
