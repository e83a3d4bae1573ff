/*
 * Runs the BULL activity under Robolectric with the stubbed Sentry, Metaps and native layers, and
 * checks what its start-up and helpers send to them. Each test starts from an activity that
 * setup() has already created and resumed, reads the static records the stubs keep, and drives
 * further lifecycle steps with pause().resume().
 */
package jp.ixdaro.Yggdrasil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.joshdholtz.sentry.Sentry;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder.SentryEventLevel;

import gamenatives.GameNatives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ixdaro.Yggdrasil.billing.AmazonPurchaseService;

import net.metaps.sdk.Factory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BULLTest {

	private ActivityController<BULL> bull;

	/**
	 * The stubs keep their records in static fields that outlive a test, so those fields are
	 * emptied and the Metaps values seeded before setup() runs the activity's start-up, which
	 * reads the values and records its calls.
	 */
	@Before public void start() {
		GameNatives.values.clear();
		GameNatives.calls.clear();
		GameNatives.values.put("MetapsAppId", "app1");
		GameNatives.values.put("MetapsSdkMode", 2);
		Factory.asked.clear();
		Sentry.captured.clear();
		bull = Robolectric.buildActivity(BULL.class).setup();
	}

	/**
	 * Keeps only the Metaps callbacks, each rendered by Arrays.toString, so a recorded call of
	 * callBackMetapsInitialized with true becomes "[callBackMetapsInitialized, true]" and compares
	 * with a plain string.
	 */
	private List<String> calls() {
		List<String> list = new ArrayList<String>();
		for (Object[] call : GameNatives.calls) {
			// the Appstore SDK's late FAILED answers to earlier tests' requests may be recorded too
			if (call[0].toString().startsWith("callBackMetaps")) {
				list.add(Arrays.toString(call));
			}
		}
		return list;
	}

	@Test public void startSetsSentryAndMetapsGoing() {
		SentryHelper.sendSimpleMsg("hello", null);
		SentryEventBuilder event = Sentry.captured.get(0);
		assertEquals("1.0.0", event.extra.get("App version"));
		assertEquals("1.0.0", event.extra.get("Build version"));
		assertEquals("Unknown", event.extra.get("donwloaded from"));
		// The three extras checked here are among five attached to an event that carries no JSON
		// extras.
		assertEquals(5, event.extra.size());
		assertEquals(Arrays.asList("initialize app1 2", "runInstallReport"), Factory.asked);
		assertEquals(Arrays.asList("[callBackMetapsInitialized, true]"), calls());
		assertNotNull(AmazonPurchaseService.getIapHelper());
	}

	@Test public void metapsWithoutAppIdReportsFalse() {
		GameNatives.values.remove("MetapsAppId");
		GameNatives.calls.clear();
		// Resuming reports Metaps initialisation again, and without an app id that report is
		// false.
		bull.pause().resume();
		assertEquals(Arrays.asList("[callBackMetapsInitialized, false]"), calls());
	}

	@Test public void offerWallOpensOnceAndReportsCloseOnResume() {
		MetapsHelper.showReward("gem", "key1");
		MetapsHelper.showReward("gem", "key1");
		// Indices 0 and 1 hold initialize and runInstallReport, so one launch at index 2 and a
		// size of 3 show the second showReward was not passed on.
		assertEquals("launchOfferWall gem key1", Factory.asked.get(2));
		assertEquals(3, Factory.asked.size());
		GameNatives.calls.clear();
		bull.pause().resume();
		assertEquals(Arrays.asList("[callBackMetapsInitialized, true]", "[callBackMetapsClosed]"), calls());
		bull.pause().resume();
		// Calls were not cleared, so a size of 3 means the second resume added only the
		// initialised report: the close is reported once per opened wall.
		assertEquals(3, calls().size());
	}

	@Test public void sentryLevelsCarryJsonAndInitExtras() {
		SentryHelper.sendSimpleMsg("i", "{\"a\":\"1\"}");
		SentryHelper.sendSimpleWarnMsg("w", "{\"a\":\"2\"}");
		SentryHelper.sendSimpleErrorMsg("e", "{\"a\":\"3\"}");
		SentryHelper.sendSimpleFatalMsg("f", "{\"a\":\"4\",\"b\":5}");
		SentryHelper.sendSimpleMsg("bad", "{not json");
		SentryHelper.getInstance().sendExceptionMsg(new IllegalStateException("boom"));
		SentryEventLevel[] levels = { SentryEventLevel.INFO, SentryEventLevel.WARNING,
				SentryEventLevel.ERROR, SentryEventLevel.FATAL, SentryEventLevel.INFO, SentryEventLevel.ERROR };
		for (int i = 0; i < 6; i++) {
			SentryEventBuilder event = Sentry.captured.get(i);
			assertEquals(levels[i], event.level);
			assertEquals("1.0.0", event.extra.get("App version"));
			// The four valid JSON strings give "a" as text, and the number 5 in the fourth becomes
			// "5"; the bad JSON and the exception carry no "a".
			assertEquals(i < 4 ? String.valueOf(i + 1) : null, event.extra.get("a"));
		}
		assertEquals("5", Sentry.captured.get(3).extra.get("b"));
		assertEquals("bad", Sentry.captured.get(4).message);
		assertEquals("java.lang.IllegalStateException: boom", Sentry.captured.get(5).message);
	}
}
