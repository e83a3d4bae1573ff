/*
 * The game activity sets up its helpers once at creation and passes resume and destroy on to the
 * registered life-cycle objects.
 */
package jp.ixdaro.Yggdrasil;

import android.os.Bundle;

import jp.ixdaro.Yggdrasil.billing.AmazonPurchaseService;
import jp.ixdaro.Yggdrasil.util.ActivityLifeCyclePropagator;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BULL extends Cocos2dxActivity {

	private final ActivityLifeCyclePropagator mPropagator = new ActivityLifeCyclePropagator();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SentryHelper.getInstance().init(this);
		// Registration must come before init, because init reaches only the cyclers already added.
		mPropagator.add(MetapsHelper.getInstance());
		mPropagator.init(this);
		// The constructor stores the new service in a static field, so it is not kept here.
		new AmazonPurchaseService(this);
	}

	@Override protected void onResume() {
		super.onResume();
		mPropagator.onResume();
	}

	@Override protected void onDestroy() {
		mPropagator.onDestroy();
		super.onDestroy();
	}
}
