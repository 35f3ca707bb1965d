/*
 * Plain stand-in for the Huawei HMS SDK's com.huawei.hms.common.ApiException, thrown by the
 * HmsInstanceId stand-in when HMS Core is not on the phone.
 */
package com.huawei.hms.common;

public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}
}
