/*
 * Adapts the Vungle publisher SDK to AdapterBase for rewarded video ("vrm") and interstitial
 * ("instl") ads. The static init only records a status, and the SDK itself is initialized inside
 * fetch. That happens on the first fetch with an app ID from the server's mediation parameters,
 * and the app ID is then kept in static state shared by every instance. fetch reports onLoad once
 * an ad is playable, polling from a background thread if needed, and reports onFailed otherwise.
 * show registers this instance's listener, builds an AdConfig by type and plays; the listener
 * turns SDK events into adapter callbacks on the UI thread.
 */
package com.jalreza.interstitial.mediationadapter;

import android.app.Activity;

import com.jalreza.common.AndroidManifest;
import com.jalreza.common.Log;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.HashMap;

public class Vungle extends AdapterBase {
    private static final String NAME = "Vungle";
    /**
     * Set only by the first fetch that has an app ID, and never changed afterwards, so every later
     * fetch is compared against it.
     */
    private static String vungleAppId = null;
    private static final VunglePub vunglePub = VunglePub.getInstance();
    /**
     * Filled from the server parameters in fetch and stays null until then; getSdkKey returns this
     * placement, not the app ID.
     */
    private String placement;
    /**
     * Stored by show so that listener callbacks such as onStartFailed report the spot being
     * played.
     */
    private int spot_no;

    private static String[] allowedTypes = new String[]{ "vrm", "instl" };

    /**
     * Two %d integers followed by six %s strings, in the order spid, nid, user, ifa, rwd_id,
     * rwd_currency, rwd_amount, validation.
     */
    static private final String REWARDED_VIDEO_CALLBACK_URL =
            "https://vr.video-reward.example/video/reward/callback/vungle_sdk?spid=%d&nid=%d&user=%s&ifa=%s&rwd_id=%s&rwd_currency=%s&rwd_amount=%s&validation=%s";

    @Override
    protected String getRewardedVideoCallbackUrl() {
        return REWARDED_VIDEO_CALLBACK_URL;
    }

    @Override
    protected String[] getAllowedTypes() {
        return allowedTypes;
    }

    @Override
    protected String getSdkKey() {
        return placement;
    }

    /**
     * Init state: UNINITIALIZED until init has run (EXEC); ALREADY is set through setInitAlready.
     * Both EXEC and ALREADY make init skip.
     */
    private static int init_status = ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_UNINITIALIZED;

    static public int getInitStatus() {
        return init_status;
    }
    static public void setInitAlready() {
        init_status = ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ALREADY;
    }
    static public void setInitExec() {
        init_status = ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_EXEC;
    }

    /**
     * Every callback posts its adapter call to the activity's UI thread with runOnUiThread instead
     * of running it on the thread the SDK calls from.
     */
    private EventListener vungleListener = new EventListener() {

        @Override
        public void onAdUnavailable(final String reason) {
            Vungle.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Vungle.this.onStartFailed(Vungle.this.spot_no);
                }
            });
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
        }

        @Override
        public void onAdStart() {
            Vungle.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Vungle.this.onStart();
                }
            });
        }

        @Override
        public void onAdEnd(final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
            // onClicked
            if (wasCallToActionClicked) {
                Vungle.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Vungle.this.onClicked();
                    }
                });
            }
            // onRewardCanceled
            if (!wasCallToActionClicked && !wasSuccessfulView) {
                Vungle.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Vungle.this.onRewardCanceled();
                    }
                });
            } else {
                // The reward callback thread is started before onReward is posted, so the callback
                // request runs off the UI thread.
                Vungle.this.getRewardCallbackThread().start();
                // onReward
                Vungle.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Vungle.this.onReward();
                    }
                });
            }
            // onFinished, onClose
            Vungle.this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    Vungle.this.onFinished(new AdstirVideoRewardResult());
                    Vungle.this.onClose();
                }
            });
        }
    };

    /**
     * This only records state; the SDK itself is started in fetch. If rewardConfig is not an
     * allowed type, the status stays UNINITIALIZED, so a later call can still succeed.
     */
    public static void init(Activity activity, ArrayList<AdstirInterstitialConfig> configs, String rewardConfig, String testKey) {
        // Once the status is EXEC or ALREADY, later calls only log and change nothing.
        if (getInitStatus() == ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_EXEC
                || getInitStatus() == ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ALREADY) {
            Log.d("Vungle Adapter init skip. init_status : " + getInitStatus());
        } else {
            if (!isAllowedType(allowedTypes, rewardConfig)) {
                Log.d("Vungle Adapter init skip. NotAllowedTypes");
                return;
            }
            Log.d("Vungle Adapter init success");
            setInitExec();
        }
    }

    @Override
    public void fetch(final int spot_no) {
        // get parameter from server
        HashMap<String, String> params = getDistResponse().getMediationParameters();
        // When the server gives no parameters, neither onLoad nor onFailed is called.
        if (params != null) {
            String appId = params.get("vungleAppId");
            placement = params.get("placement");
            // Vungle's activities must be declared in AndroidManifest.xml
            if (!AndroidManifest.hasActivities(activity.getApplicationContext(), "com.vungle.publisher.VideoFullScreenAdActivity")
                    || !AndroidManifest.hasActivities(activity.getApplicationContext(), "com.vungle.publisher.MraidFullScreenAdActivity")) {
                Log.e("There has no definition of the Vungle's activities in AndroidManifest.xml. Please check the manual.");
                onFailed(spot_no);
            } else if (appId == null) {
                onFailed(spot_no);
            } else {
                // The SDK is initialized once per process, with the application context and the
                // first app ID received.
                if (vungleAppId == null) {
                    // first initialization
                    vungleAppId = appId;
                    vunglePub.init(activity.getApplicationContext(), vungleAppId);
                }
                // A later fetch with a different app ID fails, because the SDK was already
                // initialized with the first one.
                if (!vungleAppId.equals(appId)) {
                    onFailed(spot_no);
                } else if (vunglePub.isAdPlayable()){
                    onLoad(spot_no);
                } else {
                    // poll once a second, up to 10 times, for an ad to become playable
                    new Thread(new Runnable() {
                        public void run() {
                            for (int i = 0; i < 10; i++) {
                                if (vunglePub.isAdPlayable()) {
                                    Vungle.this.activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Vungle.this.onLoad(spot_no);
                                        }
                                    });
                                    return;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            Vungle.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onFailed(spot_no);
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void pause() {
        // Lifecycle calls go to the single shared SDK instance, not to any state held per adapter.
        vunglePub.onPause();
    }

    @Override
    public void resume(Activity activity) {
        vunglePub.onResume();
    }

    @Override
    public void destroy() {
        // Removes the listeners that show registered, so SDK events stop reaching this adapter's
        // callbacks.
        vunglePub.clearEventListeners();
    }

    @Override
    public boolean show(int spot_no) {
        // show ad
        this.spot_no = spot_no;
        // spot_no is stored first, so the listener registered here reports the spot now being
        // shown.
        vunglePub.setEventListeners(vungleListener);
        final AdConfig adConfig = new AdConfig();
        if (null != placement) {
            adConfig.setPlacement(placement);
        }

        // Any type other than "vrm" is treated as an interstitial. Rewarded ads keep the back
        // button disabled at first, while interstitials enable it immediately.
        if (getType().equals("vrm")) {
            // reward (placement ID)
            adConfig.setIncentivized(true);
            adConfig.setBackButtonImmediatelyEnabled(false);
        } else {
            // instl (placement ID)
            adConfig.setIncentivized(false);
            adConfig.setBackButtonImmediatelyEnabled(true);
        }
        vunglePub.playAd(adConfig);
        // Returns true as soon as playback is requested; a failure to play arrives later through
        // onAdUnavailable.
        return true;
    }
}
