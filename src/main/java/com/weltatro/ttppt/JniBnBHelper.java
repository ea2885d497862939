/*
 * Static bridge between native game code and Java: stores a handler and a device id, forwards
 * comment requests to the handler, and declares the native entry points that Java calls back into.
 */
package com.weltatro.ttppt;

import android.os.Handler;
import android.os.Message;

public class JniBnBHelper {
	private static Handler mHandler;
	private static String mDeviceId;

	public static void init(Handler handler) {
		mHandler = handler;
	}

	public static void setDevieId(String strDeviceId) {
		mDeviceId = strDeviceId;
	}

	/**
	 * init must run first; the message carries what 1 and the url as its object.
	 */
	public static void goToComment(String url) {
		Message msg = mHandler.obtainMessage();
		msg.what = 1;
		msg.obj = url;
		msg.sendToTarget();
	}
	
	public static String getDeviceId(){
		return mDeviceId;
	}

	public static String getNetTime(){
		System.out.println("getNetTime here!!!");
		GetNettimeThread tt = new GetNettimeThread();
		new Thread(tt).start();
		// Returns this fixed date at once, without waiting for the thread started above.
		return "1900-1-1";
	}
	
	public static native String GetString1();
	public static native String GetString2();
	public static native void IAPResult(int productId, int result);
	public static native void ShareResult(int result);
	public static native void ReturnRedeemResult(int productId);
	public static native void ReturnNettime(String netTime);
}
