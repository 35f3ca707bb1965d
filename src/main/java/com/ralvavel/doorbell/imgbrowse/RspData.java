/*
 * Response holder: status and message strings plus a list of KeCheng items.
 */
package com.ralvavel.doorbell.imgbrowse;

import java.util.List;

public class RspData {
	public String status;
	public String msg;
	public List<KeCheng> data ;
	public RspData() {
	}


}
