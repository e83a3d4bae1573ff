/*
 * Connects native game code to an offer-wall SDK through one shared instance: init stores the
 * activity, and each onResume starts the SDK again with the app id and mode fetched from native
 * code, then reports success or failure back to native code. showReward opens the offer wall on
 * the UI thread and sets mShowing, so the next onResume can report that the wall was closed.
 */
package jp.ixdaro.Yggdrasil;

import jp.ixdaro.Yggdrasil.util.ActivityLifeCyclePropagator;

import net.metaps.sdk.Factory;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MetapsHelper extends ActivityLifeCyclePropagator.SimpleLifeCycler {

	public static native String getMetapsAppId();
	public static native String getMetapsAppKey();
	public static native String getMetapsUserId();
	public static native int getMetapsSdkMode();
	private static native void callBackMetapsInitialized(boolean result);
	private static native void callBackMetapsClosed();

	/**
	 * showReward reads mActivity through this instance, so init must have run and onDestroy must
	 * not have run yet, or it dereferences null.
	 */
	private final static MetapsHelper sInstance = new MetapsHelper();
	public static MetapsHelper getInstance() { return sInstance; }

	/**
	 * Set only after the offer wall launches; onResume clears it after reporting the close, and
	 * onDestroy also clears it.
	 */
	protected boolean mShowing;
	protected Cocos2dxActivity mActivity;

	@Override public void init(Cocos2dxActivity _activity){
		mActivity = _activity;
	}

	@Override public void onResume() {
		try {
			String userId = getMetapsUserId();
	    	String appId  = getMetapsAppId();
	    	String apiKey = getMetapsAppKey();
	    	int mode = getMetapsSdkMode();

	    	// This runs on every resume, not just the first. Any exception from the native getters
	    	// or the SDK skips the rest and reports false instead.
	    	Factory.initialize(mActivity, null, appId, mode);
	    	Factory.runInstallReport();

	    	callBackMetapsInitialized(true);

	    	// Returning from the offer wall: notify that it was closed
	    	if (mShowing) {
	    		callBackMetapsClosed();
	    		mShowing = false;
	    	}
	    } catch (Exception e) {
			e.printStackTrace();
	    	callBackMetapsInitialized(false);
	    }
	}

	@Override public void onDestroy(){
		mActivity = null;
		mShowing  = false;
	}

    public static void showReward(final String rewardName, final String rewardKey)
    {
    	final MetapsHelper that = getInstance();
        // This check on the caller's thread avoids posting at all; the second check inside run
        // covers two posts queued before either one set the flag.
        if(that.mShowing)
        {
        	return;
        }
        that.mActivity.runOnUiThread(new Thread()
        {
            @Override public void run()
            {
                try {
                	if (that.mShowing) {
                		return;
                	}
                	Factory.launchOfferWall(that.mActivity, rewardName, rewardKey);
                	// Set only if launchOfferWall returns without throwing, so a failed launch
                	// does not make the next onResume report a close.
                	that.mShowing = true;
                }
                catch (Exception e) {
					e.printStackTrace();
                }
            }
        });
    }
}
