/*
 * Stand-in replacing xUtils 2's com.lidroid.xutils.http.ResponseInfo: carries the response body
 * to RequestCallBack.onSuccess in the public field the app reads, result.
 */
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

	public final int statusCode;
	public final T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}

	@Override
	public String toString() {
		return "ResponseInfo{statusCode=" + statusCode + ", result=" + result + "}";
	}
}
