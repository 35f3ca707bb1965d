/*
 * Stand-in replacing xUtils 2's com.lidroid.xutils.exception.HttpException: the error handed to
 * RequestCallBack.onFailure by the HttpUtils replacement.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private final int exceptionCode;

	public HttpException(int exceptionCode, String detailMessage) {
		super(detailMessage);
		this.exceptionCode = exceptionCode;
	}

	public HttpException(Throwable cause) {
		super(cause);
		this.exceptionCode = 0;
	}

	/** The HTTP status of a non-2xx answer, 0 when the request itself failed. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
