/*
 * Creates the IapHelper, registers its purchasing listener and publishes itself in a static field,
 * so game code reaches the helper through getIapHelper. Each OnGLThread method queues its native
 * callback with Cocos2dxHelper.runOnGLThread, so the game receives purchase results on its GL
 * thread whatever thread calls them.
 */
package jp.ixdaro.Yggdrasil.billing;

import android.content.Context;

import jp.ixdaro.Yggdrasil.billing.amazon.IapHelper;

import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * Amazonの課金結果をGLスレッドでゲームへ渡す
 */
public class AmazonPurchaseService {

	private static native void nativeSuccessRequestProducts(PurchaseItem[] items);
	private static native void nativeCallbackFail(int errorCode);
	private static native void nativeVerifyReceipt(String userId, String receiptId);
	private static native void nativeCallbackCancel();

	/**
	 * Null until the first constructor call, so getIapHelper needs a constructed service; a later
	 * construction replaces it.
	 */
	private static AmazonPurchaseService sInstance;

	/**
	 * ゲームから課金処理を呼ぶための入口
	 */
	public static IapHelper getIapHelper() { return sInstance.mIapHelper; }

	private final IapHelper mIapHelper;

	public AmazonPurchaseService(Context context) {
		mIapHelper = new IapHelper(this);
		mIapHelper.initAppPurchasingListener(context);
		sInstance = this;
	}

	public void successRequestProductsOnGLThread(final PurchaseItem[] items) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override public void run() {
				nativeSuccessRequestProducts(items);
			}
		});
	}

	public void callbackFailOnGLThread(final int errorCode) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override public void run() {
				nativeCallbackFail(errorCode);
			}
		});
	}

	public void VerifyReceiptOnGLThread(final String userId, final String receiptId) {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override public void run() {
				nativeVerifyReceipt(userId, receiptId);
			}
		});
	}

	public void callbackCancelOnGLThread() {
		Cocos2dxHelper.runOnGLThread(new Runnable() {
			@Override public void run() {
				nativeCallbackCancel();
			}
		});
	}
}
