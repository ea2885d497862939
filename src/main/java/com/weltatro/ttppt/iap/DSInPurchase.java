/*
 * Routes in-app purchase and redeem requests from game code to the Skynet SDK on a handler, and
 * reports the outcomes back through JniBnBHelper's native methods. Numeric product ids 200 to 212
 * are turned into product strings by getStringFromPid, and redeem results are turned back into ids
 * by a separate chain in the handler. DXPay and showRedeemView both need init to have been called.
 * The payment and redeem views use the activity saved by the first constructed instance.
 */
package com.weltatro.ttppt.iap;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weltatro.ttppt.BnBAndroid;
import com.weltatro.ttppt.JniBnBHelper;
import com.dornero.android.Skynet;

public class DSInPurchase {
	/**
	 * Static, and set only by the first constructor call; later instances leave it unchanged.
	 */
	static Activity mActivity = null;
	static int MSG_PAY = 1;
	static int MSG_REDEEM = 2;

	private static Handler mHandler;

	public DSInPurchase(BnBAndroid activity) {
		if (mActivity == null) {
			mActivity = activity;
		}
	}

	public static void init(Handler handler) {
		mHandler = handler;
	}

	public static void DXPay(int productId) {
		// mHandler only supplies the message; sendMessage below retargets it to fiapHandler, so
		// the request is handled there.
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_PAY;
		msg.obj = productId;
		fiapHandler.sendMessage(msg);
	}

	public static int isOperaterVersion() {
		boolean beOperator = Skynet.isOperaterVersion();
		// Booleans are returned as 1 or 0 for callers that expect ints.
		return beOperator ? 1 : 0;
	}

	// 获取音效设置
	public static int isSoundEnable() {
		return Skynet.isSoundEnabled() ? 1 : 0;
	}

	public static void notifySDKExit() {
		Skynet.showExit(mActivity, new Skynet.ExitCallback() {

			@Override
			public void onExitConfirmed() {
				Log.v("onexit", "confirm to exit!");
				// Ends the whole process once the user confirms the exit dialog.
				System.exit(0);
			}

			@Override
			public void onExitCanceled() {
				Log.v("onexit", "cancel to exit!");
			}
		});
	}

	public static int isProductPurchased(int productId) {
		String strPid = getStringFromPid(productId);
		if (Skynet.isProductPurchased(strPid)) {
			return 1;
		}
		return 0;
	}

	public static void showRedeemView() {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_REDEEM;
		fiapHandler.sendMessage(msg);
	}

	// IAP Processor
	static Handler fiapHandler = new Handler() {
		// fiapHandler is built with the no-argument Handler constructor, so its messages run on
		// the looper of the thread that first loads this class.
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			if (type == MSG_PAY) {
				// productId is final so the purchase callbacks below can pass the same id back to
				// native code, with 0 for success and -1 for failure.
				final int productId = (Integer) msg.obj;
				String strPid = getStringFromPid(productId);
				Skynet.purchaseProduct(mActivity, strPid, new Skynet.PurchaseCallback() {
					@Override
					public void onPurchaseSucceeded(String identifier) {
						Log.i("SMSListener", "模式" + identifier + "已计费完成,关卡已打开.");
						JniBnBHelper.IAPResult(productId, 0);
					}

					@Override
					public void onPurchaseFailed(String identifier, String errorCode) {
						Log.e("SMSListener", "计费失败!模式:[" + identifier + "] 错误码:" + errorCode);
						JniBnBHelper.IAPResult(productId, -1);
					}
				});

			} else if (type == MSG_REDEEM) {
				Skynet.showRedeemView(mActivity, new Skynet.RedeemListener() {
					@Override
					public void onRedeemSucceed(String productId) {
						// Unrecognised product strings leave nId at 0; ids 201 and 202 have no
						// entry here, so redeeming those also reports 0.
						int nId = 0;
						if (productId.equals("com.weltatro.ttppt.promotepackage")) {
							nId = 203;
						} else if (productId.equals("com.weltatro.ttppt.jokepackage")) {
							nId = 204;
						} else if (productId.equals("com.weltatro.ttppt.coin1000")) {
							nId = 205;
						} else if (productId.equals("com.weltatro.ttppt.coin2100")) {
							nId = 206;
						}
						else if (productId.equals("com.weltatro.ttppt.coin6000")) {
							nId = 207;
						}
						else if (productId.equals("com.weltatro.ttppt.diamond60")) {
							nId = 208;
						}
						else if (productId.equals("com.weltatro.ttppt.diamond200")) {
							nId = 209;
						}
						else if (productId.equals("com.weltatro.ttppt.diamond350")) {
							nId = 210;
						}
						else if (productId.equals("com.weltatro.ttppt.diamond1280")) {
							nId = 211;
						}
						else if (productId.equals("com.weltatro.ttppt.diamond130")) {
							nId = 212;
						}
						else if (productId.equals("com.weltatro.ttppt.active")) {
							nId = 200;
						}                        
						String strIDD = String.format("onRedeemSucceed nId:%d", nId);
						System.out.println(strIDD);
						JniBnBHelper.ReturnRedeemResult(nId);
					}

					@Override
					public void onRedeemFail(String reason) {

					}
				});

			}
		}
	};

	/**
	 * Maps ids 200 to 212 to product strings, so 205 gives the coin1000 product; any other id
	 * returns null.
	 */
	public static String getStringFromPid(int productId){
		String strPid = null;
		switch(productId){
		case 200:
			strPid = "com.weltatro.ttppt.active";
			break;
		case 201:
			strPid = "com.weltatro.ttppt.relife";
			break;
		case 202:
			strPid = "com.weltatro.ttppt.moretime";
			break;
		case 203:
			strPid = "com.weltatro.ttppt.promotepackage";
			break;
		case 204:
			strPid = "com.weltatro.ttppt.jokepackage";
			break;
		case 205:
			strPid = "com.weltatro.ttppt.coin1000";
			break;
		case 206:
			strPid = "com.weltatro.ttppt.coin2100";
			break;
		case 207:
			strPid = "com.weltatro.ttppt.coin6000";
			break;			
		case 208:
			strPid = "com.weltatro.ttppt.diamond60";
			break;
		case 209:
			strPid = "com.weltatro.ttppt.diamond200";
			break;
		case 210:
			strPid = "com.weltatro.ttppt.diamond350";
			break;
		case 211:
			strPid = "com.weltatro.ttppt.diamond1280";
			break;
		case 212:
			strPid = "com.weltatro.ttppt.diamond130";
			break;			
		}
		return strPid;
	}
}
