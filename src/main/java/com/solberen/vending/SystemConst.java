/*
 * Constants for in-app billing: the key the billing helper is built with, six store product ids,
 * and six integer ids that VendingActivity maps to and from those product ids.
 */
package com.solberen.vending;

public interface SystemConst {

	/**
	 * Fields in an interface are implicitly public, static and final, so every value here is a
	 * constant even though only the int ids say final.
	 */
	public static String BASE64_ENCODED_PUBLICKEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuEmixglK6INu5nibNt4oxPG/wwn/a/28o/I/Nz5WJggMdB4QGShN+F2/rsxvYzcWtQxNxEZG8fyLiALFCnRWn+QsVLR4yf4NedjVKdF83rf2qIxN7nyoSYYeHPOxdJVDphIFdD0UFpzQSSkusYqdkzHW9VNfoKoUYrSBl3FQo39bKFG+6uPItUKYG0DBnCHuWN8L03wQdaBz8OtZvEXdmx+x7UY/QcrrfTQD5UJbzHHBJuCMw5dklC9bUGXO2h9o9biAwk4X7t633d5wWABKz2L5D95B0s+2XH3D6jYuH4jdMiaVY1FsDbAHgicCYijC9zkfZdVh9DY2Nn972Iij2QIDAQAB";
	
	public static String SKU_PREMIUM = "android.test.purchased"; 
	
	/**
	 * Each of these store product ids pairs with the PID_ constant of the same amount, both when a
	 * purchase is launched and when it completes.
	 */
	public static String SKU_GAMECOIN_500 = "tribedefense.diamond.500";
	public static String SKU_GAMECOIN_1500 = "tribedefense.diamond.1500";
	public static String SKU_GAMECOIN_3500 = "tribedefense.diamond.3500";
	public static String SKU_GAMECOIN_5000 = "tribedefense.diamond.5000";
	public static String SKU_GAMEPROP_10000 = "tribedefense.diamond.10000";
	public static String SKU_GAMEPROP_30000 = "tribedefense.diamond.30000";
	
	/**
	 * The ids run from 0 to 5. They travel in the "buyItem" intent extra and are the first
	 * argument passed to the native success callback.
	 */
	public static final int PID_500 = 0;
	public static final int PID_1500 = 1;
	public static final int PID_3500 = 2;
	public static final int PID_5000 = 3;
	public static final int PID_10000 = 4;
	public static final int PID_30000 = 5;
	
}
