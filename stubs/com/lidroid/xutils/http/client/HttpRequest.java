/*
 * Stand-in replacing xUtils 2's com.lidroid.xutils.http.client.HttpRequest (the library is not
 * served in a form Maven can use). Only the method enum the app passes to HttpUtils.send.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		POST
	}
}
