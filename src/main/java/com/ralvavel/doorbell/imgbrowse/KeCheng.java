/*
 * Plain holder of public string fields describing one item, including two picture fields.
 */
package com.ralvavel.doorbell.imgbrowse;

public class KeCheng {

	public String id;
	public String picSmall;
	public String picBig;
	public String name;
	public String description;
	public String learner;
	public KeCheng() {
	}

}
