/*
 * Keeps global mutable static flags and the selected customer type, and turns that customer into a
 * name and a two-digit ID flag through two parallel if-chains. Both methods read mCustomer when
 * called, so a later assignment changes what they return.
 */
package org.fenvavia.utils;

public class utils {
	public static boolean DEBUG = false;
	public static boolean needtoast = true;
	
	/**
	 * These two are final, so their values are fixed at build time and cannot be changed at run
	 * time.
	 */
	public static final boolean mdevice=false;
	public static final boolean msinglevideo=false;//true is a single video call,false is two-way video call
	
	public static boolean mRemoteOffLine = false;	//true when the remote side is offline.
	public static boolean mhasincallvideo = false;	//true is a video call, and false is a audio call.
	public static boolean mlowpower = false;
	public static boolean mChVersion = true;
	public static boolean mCallPreviewScreen = false;
	
	public static enum CUSTOMER_TYPE {
		DEFAULT,
		SANYIIOT,
		SANYI005,
		SANYIVILLA,
		ZHUOHAO,
		JINMAO,
		WEIJIA,
		SHENGFENG,
		TONGWEI,
		LANSHIDUN,
		JINYUANJIA,
		YIJIAYIN
		
	}
	/**
	 * With this default, getCustomerName returns "sanyivilla" and getCustomerIDFlag returns "02".
	 */
	public static CUSTOMER_TYPE mCustomer = CUSTOMER_TYPE.SANYIVILLA;
	/**
	 * A constant added to CUSTOMER_TYPE needs a branch here and in getCustomerIDFlag; without one
	 * it falls to the else and gets "sanyi".
	 */
	public static String getCustomerName() {
		if (mCustomer==CUSTOMER_TYPE.SANYIIOT) {
			return "sanyiiot";
		} else if (mCustomer==CUSTOMER_TYPE.SANYI005) {
			return "sanyi005";
		} else if (mCustomer==CUSTOMER_TYPE.SANYIVILLA) {
			return "sanyivilla";
		} else if (mCustomer==CUSTOMER_TYPE.ZHUOHAO) {
			return "zhuohao";
		} else if (mCustomer==CUSTOMER_TYPE.JINMAO) {
			return "jinmao";
		} else if (mCustomer==CUSTOMER_TYPE.WEIJIA) {
			return "weijia";
		} else if (mCustomer==CUSTOMER_TYPE.SHENGFENG) {
			return "shengfeng";
		} else if (mCustomer==CUSTOMER_TYPE.TONGWEI) {
			return "tongwei";
		} else if (mCustomer==CUSTOMER_TYPE.LANSHIDUN) {
			return "lanshidun";
		} else if (mCustomer==CUSTOMER_TYPE.JINYUANJIA) {
			return "jinyuanjia";
		} else if (mCustomer==CUSTOMER_TYPE.YIJIAYIN) {
			return "yijiayin";
		} else {
			return "sanyi";
		}
	}
	
	/**
	 * Flags run from "00" to "10" in enum order after DEFAULT; DEFAULT and any unlisted value also
	 * yield "00", the same as SANYIIOT.
	 */
	public static String getCustomerIDFlag() {
		if (mCustomer==CUSTOMER_TYPE.SANYIIOT) {
			return "00";
		} else if (mCustomer==CUSTOMER_TYPE.SANYI005) {
			return "01";
		} else if (mCustomer==CUSTOMER_TYPE.SANYIVILLA) {
			return "02";
		} else if (mCustomer==CUSTOMER_TYPE.ZHUOHAO) {
			return "03";
		} else if (mCustomer==CUSTOMER_TYPE.JINMAO) {
			return "04";
		} else if (mCustomer==CUSTOMER_TYPE.WEIJIA) {
			return "05";
		} else if (mCustomer==CUSTOMER_TYPE.SHENGFENG) {
			return "06";
		} else if (mCustomer==CUSTOMER_TYPE.TONGWEI) {
			return "07";
		} else if (mCustomer==CUSTOMER_TYPE.LANSHIDUN) {
			return "08";
		} else if (mCustomer==CUSTOMER_TYPE.JINYUANJIA) {
			return "09";
		} else if (mCustomer==CUSTOMER_TYPE.YIJIAYIN) {
			return "10";
		} else {
			return "00";
		}
	}
	
}
