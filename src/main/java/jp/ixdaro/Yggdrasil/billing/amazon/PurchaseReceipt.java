/*
 * An immutable pair whose getReceiptId reads through to the wrapped Receipt, so a null receipt
 * fails there.
 */
package jp.ixdaro.Yggdrasil.billing.amazon;

import com.amazon.device.iap.model.Receipt;

/**
 * 購入者のユーザーIDとレシート
 */
public class PurchaseReceipt {

	private final String userId;
	private final Receipt receipt;

	public PurchaseReceipt(String _userId, Receipt _receipt) {
		userId = _userId;
		receipt = _receipt;
	}

	public String getReceiptId() {
		return receipt.getReceiptId();
	}
}
