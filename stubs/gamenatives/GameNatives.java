/*
 * Stand-in for the game's native (C++) side, which is not rebuilt here: Robolectric shadows of
 * the classes that declare natives. A getter returns what the run put in values; a
 * callback is recorded in calls as its name followed by its arguments.
 */
package gamenatives;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ixdaro.Yggdrasil.MetapsHelper;
import jp.ixdaro.Yggdrasil.MyHelper;
import jp.ixdaro.Yggdrasil.SentryHelper;
import jp.ixdaro.Yggdrasil.billing.AmazonPurchaseService;
import jp.ixdaro.Yggdrasil.billing.PurchaseItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class GameNatives {

	public static final Map<String, Object> values = new HashMap<String, Object>();
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	static void record(Object... call) {
		calls.add(call);
	}

	@Implements(MetapsHelper.class)
	public static class Metaps {
		@Implementation protected static String getMetapsAppId() { return (String) values.get("MetapsAppId"); }
		@Implementation protected static String getMetapsAppKey() { return (String) values.get("MetapsAppKey"); }
		@Implementation protected static String getMetapsUserId() { return (String) values.get("MetapsUserId"); }
		@Implementation protected static int getMetapsSdkMode() { return (Integer) values.getOrDefault("MetapsSdkMode", 0); }
		@Implementation protected static void callBackMetapsInitialized(boolean result) { record("callBackMetapsInitialized", result); }
		@Implementation protected static void callBackMetapsClosed() { record("callBackMetapsClosed"); }
	}

	@Implements(SentryHelper.class)
	public static class Sentry {
		@Implementation protected static String getSentryDSN() { return (String) values.get("SentryDSN"); }
	}

	@Implements(MyHelper.class)
	public static class My {
		@Implementation protected static int getPlayerId() { return (Integer) values.getOrDefault("PlayerId", 0); }
	}

	@Implements(AmazonPurchaseService.class)
	public static class Amazon {
		@Implementation protected static void nativeSuccessRequestProducts(PurchaseItem[] items) { record("successRequestProducts", items); }
		@Implementation protected static void nativeCallbackFail(int errorCode) { record("callbackFail", errorCode); }
		@Implementation protected static void nativeVerifyReceipt(String userId, String receiptId) { record("verifyReceipt", userId, receiptId); }
		@Implementation protected static void nativeCallbackCancel() { record("callbackCancel"); }
	}
}
