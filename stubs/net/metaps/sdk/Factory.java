/*
 * Stand-in for the Metaps offer wall SDK, which is not served: it shows no wall and reports
 * nothing, it refuses without an app id or before initialize, and keeps in asked
 * what it was asked, for the run to read.
 */
package net.metaps.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Factory {

	public static final List<String> asked = new ArrayList<String>();
	private static boolean initialized;

	public static void initialize(Activity activity, Object receiver, String appId, int mode) {
		if (activity == null || appId == null || appId.isEmpty()) {
			throw new IllegalArgumentException("an activity and an app id are needed");
		}
		initialized = true;
		asked.add("initialize " + appId + " " + mode);
	}

	public static void runInstallReport() {
		check();
		asked.add("runInstallReport");
	}

	public static void launchOfferWall(Activity activity, String name, String key) {
		check();
		asked.add("launchOfferWall " + name + " " + key);
	}

	private static void check() {
		if (!initialized) {
			throw new IllegalStateException("initialize has not run");
		}
	}
}
