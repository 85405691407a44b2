/*
 * Holds the current order's fields as shared static strings, written by AppActivity.doBuy and read
 * by PaySdkManager.doPay.
 */
package com.solrara.sirenmajiang.uc;

public class PayValues {
	public static String UID = "";

	public static String SELF_BUYID = "";

	public static String SDK_BUYID = "";

	public static String EXDATA = "";

	public static String PRICE = "";
	
	public static String PRODUCTNAME = "";
	
	public static String PRODUCTDESC = "";
}
