/*
 * Stand-in replacing xUtils 2's com.lidroid.xutils.exception.HttpException: the error handed to
 * RequestCallBack.onFailure by the HttpUtils replacement.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
