/*
 * Forwards init, resume and destroy to every registered SimpleLifeCycler, in the order the cyclers
 * were added.
 */
package jp.ixdaro.Yggdrasil.util;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Activityのライフサイクルを登録されたLifeCyclerへ伝える
 */
public class ActivityLifeCyclePropagator {

	/**
	 * A base whose methods do nothing, so a subclass overrides only the events it needs.
	 */
	public static class SimpleLifeCycler {
		public void init(Cocos2dxActivity _activity) {}
		public void onResume() {}
		public void onDestroy() {}
	}

	private final ArrayList<SimpleLifeCycler> mLifeCyclers = new ArrayList<SimpleLifeCycler>();

	/**
	 * A cycler added after init has run never gets init, though it still gets later resume and
	 * destroy calls.
	 */
	public void add(SimpleLifeCycler _lifeCycler) {
		mLifeCyclers.add(_lifeCycler);
	}

	public void init(Cocos2dxActivity _activity) {
		for (SimpleLifeCycler lifeCycler : mLifeCyclers) {
			lifeCycler.init(_activity);
		}
	}

	public void onResume() {
		for (SimpleLifeCycler lifeCycler : mLifeCyclers) {
			lifeCycler.onResume();
		}
	}

	public void onDestroy() {
		for (SimpleLifeCycler lifeCycler : mLifeCyclers) {
			lifeCycler.onDestroy();
		}
	}
}
