/*
 * Declares native methods for passing exit and purchase results from Java to native code.
 */
package com.solberen.tribedefense;

public class JniFactory {
	public static native void nativeExit(String data);
	public static native void nativeOnIapActionSuccess(int item_id, String data);

}
