/*
 * Integer result codes: zero means no error, -1 a parse failure.
 */
package com.ralvavel.doorbell;

public class Error 
{
	public static final int ERR_NOERR = 0;
	public static final int ERR_PARSE = -1;
}
