/*
 * Drives the IapHelper that the BULL activity sets up by handing it Amazon IAP responses made with
 * the SDK's internal builders. It checks what reaches the game through the GameNatives records and
 * what is logged under the Puree tag. Each test calls the helper's callbacks directly, and a test
 * that needs a sequence, such as user data before a restore, makes the calls in that order itself.
 */
package jp.ixdaro.Yggdrasil.billing.amazon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import gamenatives.GameNatives;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;

import jp.ixdaro.Yggdrasil.BULL;
import jp.ixdaro.Yggdrasil.billing.AmazonPurchaseService;
import jp.ixdaro.Yggdrasil.billing.PurchaseItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IapHelperTest {

	private IapHelper iap;
	/**
	 * One logged-in user shared by every response; its id amzn1 is what verifyReceipt is expected
	 * to carry.
	 */
	private final UserData user = new UserDataBuilder().setUserId("amzn1").setMarketplace("US").build();

	/**
	 * Setting up the activity creates the helper, and the records are cleared afterwards so
	 * start-up's own calls and logs don't count in the single-call checks.
	 */
	@Before public void start() {
		Robolectric.buildActivity(BULL.class).setup();
		iap = AmazonPurchaseService.getIapHelper();
		GameNatives.calls.clear();
		ShadowLog.clear();
	}

	/**
	 * Fails unless exactly one native call was recorded since the last clear, then returns it.
	 */
	private Object[] onlyCall() {
		assertEquals(1, GameNatives.calls.size());
		return GameNatives.calls.get(0);
	}

	/**
	 * Checks both the native fail code and that the first Puree log line contains the message.
	 */
	private void assertFailLogged(int code, String message) {
		assertArrayEquals(new Object[] { "callbackFail", code }, onlyCall());
		assertTrue(ShadowLog.getLogsForTag("Puree").get(0).msg.contains(message));
	}

	/**
	 * A non-null cancel date marks the receipt cancelled; null leaves it active.
	 */
	private Receipt receipt(String id, Date canceled) {
		return new ReceiptBuilder().setReceiptId(id).setSku("gem").setProductType(ProductType.CONSUMABLE)
				.setPurchaseDate(new Date()).setCancelDate(canceled).build();
	}

	private PurchaseResponse purchase(PurchaseResponse.RequestStatus status) {
		return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
				.setUserData(user).setReceipt(receipt("r1", null)).build();
	}

	@Test public void productListGivesTheReturnedItems() {
		iap.initiateItemDataRequest(new LinkedHashSet<String>(Arrays.asList("gem", "coin")));
		Product gem = new ProductBuilder().setSku("gem").setProductType(ProductType.CONSUMABLE)
				.setPrice("$1,234.56").setTitle("Gem").setDescription("A gem").setSmallIconUrl("").build();
		iap.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
				.setProductData(Collections.singletonMap("gem", gem))
				.setUnavailableSkus(new HashSet<String>(Arrays.asList("coin"))).build());
		Object[] call = onlyCall();
		assertEquals("successRequestProducts", call[0]);
		PurchaseItem[] items = (PurchaseItem[]) call[1];
		// coin came back as unavailable, so only gem is passed on.
		assertEquals(1, items.length);
		assertEquals("gem", items[0].identifier);
		// "$1,234.56" becomes 1234.56: the currency sign and thousands comma are dropped, while
		// displayPrice keeps the text as given.
		assertEquals(1234.56f, items[0].price, 0.001f);
		assertEquals("$1,234.56", items[0].displayPrice);
		assertEquals("Gem", items[0].title);
		assertEquals("A gem", items[0].description);

		GameNatives.calls.clear();
		iap.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(ProductDataResponse.RequestStatus.FAILED).build());
		assertFailLogged(-9999, "onProductDataResponse FAILED!");
	}

	@Test public void priceWithInnerNonDigitIsZero() {
		// Unlike the thousands comma in the product test, a space between digits makes the whole
		// price 0.
		assertEquals(0f, iap.getPriceNumeric("1 234"), 0f);
	}

	@Test public void purchaseResultsReachTheGame() {
		iap.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL));
		// A successful purchase reaches the game as the user id and receipt id to verify; FAILED
		// counts as a cancel and INVALID_SKU as failure -9999.
		assertArrayEquals(new Object[] { "verifyReceipt", "amzn1", "r1" }, onlyCall());
		GameNatives.calls.clear();
		iap.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.FAILED));
		assertArrayEquals(new Object[] { "callbackCancel" }, onlyCall());
		GameNatives.calls.clear();
		iap.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.INVALID_SKU));
		assertFailLogged(-9999, "INVALID_SKU");
	}

	@Test public void pendingPurchasesAndRestore() {
		iap.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user)
				.setReceipts(Arrays.asList(receipt("r1", new Date()), receipt("r2", null))).setHasMore(false).build());
		// r1 has a cancel date, so only the uncancelled r2 is listed as incomplete.
		assertArrayEquals(new String[] { "r2" }, iap.getInCompleteList());

		iap.restorePurchase("r2");
		// Before any user data response the helper has no user, so a restore fails with -1.
		assertFailLogged(-1, "Amazon User is not login.");
		GameNatives.calls.clear();
		iap.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
				.setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user).build());
		// Once a successful user data response has stored amzn1, the same restore sends r2 for
		// verification.
		iap.restorePurchase("r2");
		assertArrayEquals(new Object[] { "verifyReceipt", "amzn1", "r2" }, onlyCall());
	}
}
