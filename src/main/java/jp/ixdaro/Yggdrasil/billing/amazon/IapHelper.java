/*
 * Turns in-app purchasing listener callbacks into calls on an AmazonPurchaseService. The caller
 * registers with initAppPurchasingListener, then starts requests with the initiate methods; the
 * SDK answers through the on-Response methods, which forward product lists or receipt verification
 * on success and send failure logs and codes otherwise. A successful user-data response stores the
 * user id and requests purchase updates, whose receipt ids fill incompleteList; restorePurchase
 * needs that stored id. initiateItemDataRequest saves the SKU set that createProductList later
 * reads.
 */
package jp.ixdaro.Yggdrasil.billing.amazon;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

import jp.ixdaro.Yggdrasil.App;
import jp.ixdaro.Yggdrasil.BULL;
import jp.ixdaro.Yggdrasil.DeviceHelper;
import jp.ixdaro.Yggdrasil.MyHelper;
import jp.ixdaro.Yggdrasil.PureeHelper;
import jp.ixdaro.Yggdrasil.billing.AmazonPurchaseService;
import jp.ixdaro.Yggdrasil.billing.PurchaseItem;

public class IapHelper implements PurchasingListener {
	private static final String TAG = BULL.class.getSimpleName();
	private ArrayList<String> incompleteList = new ArrayList<String>();

	private AmazonPurchaseService service;
	private Set<String> skuSet;
	private String amazonUserId = null;

	public IapHelper(AmazonPurchaseService _service) {
		service = _service;
	}

	// Extracts the numeric part of a display price; a non-digit character
	// inside the string (not first or last) yields 0
	public float getPriceNumeric(String str) {
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			switch (c) {
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				tmp.append(c);
				break;
			// Commas are dropped as thousands separators, so "1,299" becomes 1299; a decimal comma
			// such as "1,5" also becomes 15.
			case ',':
				break;
			default:
				// A symbol in the first or last position is skipped: "$1,299.00" keeps "1299.00"
				// and gives 1299.0. A symbol anywhere else, such as the space in "1.299,00 €",
				// returns 0.
				if (i == 0 || i == str.length() - 1) {
					break;
				}
				return 0;
			}
		}
		Log.d(TAG, "str is " + str);
		Log.d(TAG, "tmp is " + tmp.toString());
		// An empty string, or one made only of symbols and commas, leaves tmp empty, and
		// Float.parseFloat then throws NumberFormatException; "1.2.3" throws too.
		return Float.parseFloat(tmp.toString());
	}

	private PurchaseItem[] createProductList(
			final ProductDataResponse response) {
		// The array has one slot per returned product and is filled in skuSet iteration order.
		// Slots for returned products that are not in skuSet stay null, and every slot is null
		// when skuSet is null.
		PurchaseItem[] list = new PurchaseItem[response.getProductData().size()];

		if (skuSet != null) {
			int count = 0;
			for (String identifier : skuSet) {
				final Product product = response.getProductData().get(
						identifier);
				if (product != null) {
					PurchaseItem obj = new PurchaseItem();
					obj.identifier = product.getSku();
					obj.price = getPriceNumeric(product.getPrice());
					obj.title = product.getTitle();
					obj.description = product.getDescription();
					obj.displayPrice = product.getPrice();
					list[count] = obj;
					count++;
				}

			}
		}

		return list;
	}

	public String[] getInCompleteList() {
		// Returns a copy as an array; it is empty until a purchase-updates response arrives.
		return incompleteList.toArray(new String[0]);
	}

	public void initAppPurchasingListener(Context context) {
		PurchasingService.registerListener(context, this);

	}

	public void initiateItemDataRequest(Set<String> skuSet) {
		// Stored before the asynchronous request so the response can filter against it; a later
		// call replaces it.
		this.skuSet = skuSet;
		PurchasingService.getProductData(skuSet);
	}

	public void initiatePurchaseRequest(String itemSku) {
		PurchasingService.purchase(itemSku);
	}

	public void initiateUserDataRequest() {
		PurchasingService.getUserData();
	}

	public void notifyFulfillment(String transactionId) {
		PurchasingService.notifyFulfillment(transactionId,
				FulfillmentResult.FULFILLED);
	}

	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
		case SUCCESSFUL:
			PurchaseItem[] list = createProductList(response);
			service.successRequestProductsOnGLThread(list);

			break;

		case FAILED:
			Log.e("Amazon Apps", "onProductDataResponse FAILED!");
			PureeHelper.send(
					String.valueOf(MyHelper.getPlayerId()),
					DeviceHelper.getVersionName(App
							.getInstance().getApplicationContext()), "", "",
					DeviceHelper.getUserAgent(),
					String.valueOf(DeviceHelper.getOsVersion()),
					DateFormat.format("yyyy/MM/dd HH:mm:ss",
							Calendar.getInstance()).toString(), "",
					"onProductDataResponse FAILED!", "");
			// FAILED and NOT_SUPPORTED both send a log and then report the same code, -9999.
			service.callbackFailOnGLThread(-9999);

			break;
		case NOT_SUPPORTED:
			Log.e("Amazon Apps", "onProductDataResponse NOT_SUPPORTED!");
			PureeHelper.send(
					String.valueOf(MyHelper.getPlayerId()),
					DeviceHelper.getVersionName(App
							.getInstance().getApplicationContext()), "", "",
					DeviceHelper.getUserAgent(),
					String.valueOf(DeviceHelper.getOsVersion()),
					DateFormat.format("yyyy/MM/dd HH:mm:ss",
							Calendar.getInstance()).toString(), "",
					"onProductDataResponse NOT_SUPPORTED!", "");
			service.callbackFailOnGLThread(-9999);
			break;
		default:
			break;
		}

	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
		case SUCCESSFUL:
			PurchaseReceipt purchaseReceipt = new PurchaseReceipt(response.getUserData().getUserId(), response.getReceipt());

			// Verification goes to the service with the user id and receipt id; fulfillment is not
			// notified here but through the separate notifyFulfillment call.
			service.VerifyReceiptOnGLThread(response.getUserData().getUserId(),
					purchaseReceipt.getReceiptId());

			break;
		case FAILED:
			Log.e("Amazon Apps", "onPurchaseResponse FAILED!");
			// FAILED is reported as a cancellation, with no remote log, unlike the other
			// non-success statuses.
			service.callbackCancelOnGLThread();
			break;
		case INVALID_SKU:
			Log.e("Amazon Apps", "onPurchaseResponse INVALID_SKU!");
			PureeHelper.send(
					String.valueOf(MyHelper.getPlayerId()),
					DeviceHelper.getVersionName(App
							.getInstance().getApplicationContext()), "", "",
					DeviceHelper.getUserAgent(),
					String.valueOf(DeviceHelper.getOsVersion()),
					DateFormat.format("yyyy/MM/dd HH:mm:ss",
							Calendar.getInstance()).toString(), "",
					"onPurchaseResponse INVALID_SKU!", "");
			service.callbackFailOnGLThread(-9999);
			break;
		case ALREADY_PURCHASED:
			// The log text says ALREADY_ENTITLED even though the status is ALREADY_PURCHASED.
			Log.e("Amazon Apps", "onPurchaseResponse ALREADY_ENTITLED!");
			PureeHelper.send(
					String.valueOf(MyHelper.getPlayerId()),
					DeviceHelper.getVersionName(App
							.getInstance().getApplicationContext()), "", "",
					DeviceHelper.getUserAgent(),
					String.valueOf(DeviceHelper.getOsVersion()),
					DateFormat.format("yyyy/MM/dd HH:mm:ss",
							Calendar.getInstance()).toString(), "",
					"onPurchaseResponse ALREADY_ENTITLED!", "");
			service.callbackFailOnGLThread(-9999);
			break;
		default:
			// Any status not listed above is logged as unknown and reported with the same -9999
			// code.
			PureeHelper.send(
					String.valueOf(MyHelper.getPlayerId()),
					DeviceHelper.getVersionName(App
							.getInstance().getApplicationContext()), "", "",
					DeviceHelper.getUserAgent(),
					String.valueOf(DeviceHelper.getOsVersion()),
					DateFormat.format("yyyy/MM/dd HH:mm:ss",
							Calendar.getInstance()).toString(), "",
					"onPurchaseResponse UnKnown Error!", "");
			service.callbackFailOnGLThread(-9999);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(
			final PurchaseUpdatesResponse response) {
		// Each response replaces the list, so only the latest batch of receipt ids is kept;
		// canceled receipts are left out.
		incompleteList = new ArrayList<String>();
		for (Receipt receipt : response.getReceipts()) {
			if (receipt.isCanceled()) {
				Log.w("Amazon Apps", "onPurchaseUpdatesResponse is canceled");
				continue;
			}
			Log.i("Amazon Apps", "incomplate!");
			// use receipt.getReceiptId() to fulfill the purchase
			incompleteList.add(receipt.getReceiptId());

		}

	}

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			// Purchase updates are requested only after a user id is stored, so incompleteList
			// fills only after this path runs. FAILED leaves amazonUserId as it was, which is null
			// if no request has succeeded.
			amazonUserId = response.getUserData().getUserId();
			PurchasingService.getPurchaseUpdates(false);
			break;

		case FAILED:
			break;
		default:
			break;
		}
	}

	public void restorePurchase(String receiptId) {
		// A null or whitespace-only user id means no successful user-data response yet; this path
		// reports -1 rather than the -9999 used elsewhere.
		if (amazonUserId == null || amazonUserId.trim().length() < 1) {
			PureeHelper.send(
					String.valueOf(MyHelper.getPlayerId()),
					DeviceHelper.getVersionName(App
							.getInstance().getApplicationContext()), "", "",
					DeviceHelper.getUserAgent(),
					String.valueOf(DeviceHelper.getOsVersion()),
					DateFormat.format("yyyy/MM/dd HH:mm:ss",
							Calendar.getInstance()).toString(), "",
					"Amazon Purchase Error! Amazon User is not login.", "");
			service.callbackFailOnGLThread(-1);
		} else {
			service.VerifyReceiptOnGLThread(amazonUserId, receiptId);
		}
	}
}
