/*
 * Bridges an AdMob custom-event interstitial to AdstirInterstitial. AdMob calls
 * requestInterstitialAd, which keeps the AdMob listener and parses the server parameter. It then
 * builds and loads an AdstirInterstitial, with this object registered as both its event listener
 * and its click listener. Adstir callbacks are relayed to the stored AdMob listener, while
 * showInterstitial, onPause, onResume and onDestroy are passed the other way. Any callback that
 * arrives before a request is dropped, because both fields stay null until then.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.jalreza.common.Log;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdstirInterstitialMediationAdapter
        implements CustomEventInterstitial, AdstirInterstitialListener, AdstirInterstitialClickListener {

    private Activity activity = null;
    private AdstirInterstitial interstitial = null;
    /**
     * Set at the very start of each request, before any validation, so every failure path below
     * can still report through it.
     */
    private CustomEventInterstitialListener gadListener = null;

    @Override
    public void onClick(int spotNo) {
        if (gadListener == null) {
            return;
        }

        /* AdMobにクリックを通知する。ここでもnullチェックを実施する。 */
        gadListener.onAdClicked();
        // Each Adstir click is reported to AdMob as two events, a click and leaving the
        // application.
        gadListener.onAdLeftApplication();
    }

    @Override
    public void onClose(int spotNo) {
        if (gadListener == null) {
            return;
        }

        /* AdMobに閉じられたことを通知する。*/
        gadListener.onAdClosed();
    }

    @Override
    public void onDestroy() {
        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    @Override
    public void onFailed(int spotNo) {
        if (gadListener == null) {
            return;
        }

        /* AdMobに読み込み失敗を通知する。 */
        gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    @Override
    public void onFinished(int spotNo) {
    }

    @Override
    public void onLoad(int spotNo) {
        if (gadListener == null) {
            return;
        }

        /* AdMobに広告読み込み成功を通知する。 */
        gadListener.onAdLoaded();
    }

    @Override
    public void onPause() {
        if (interstitial != null) {
            interstitial.pause();
        }
    }

    @Override
    public void onResume() {
        if (interstitial != null) {
            interstitial.resume();
        }
    }

    @Override
    public void onStart(int spotNo) {
        if (gadListener == null) {
            return;
        }

        /* AdMobにインタースティシャル広告表示成功を通知する。 */
        gadListener.onAdOpened();
    }

    @Override
    public void onStartFailed(int spotNo) {
        if (gadListener == null) {
            return;
        }

        /* AdMobに「広告は表示されなかった/閉じられた」(失敗というイベントがない) の通知を行う。 */
        gadListener.onAdClosed();
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener,
            String serverParam, MediationAdRequest mediationAdRequest, Bundle customEventExtra) {
        gadListener = listener;
        /* activityの型変換を試みる。 */
        try {
            // A context that is not an Activity fails the request as an internal error, before the
            // parameter is looked at.
            activity = (Activity)context;
        } catch (ClassCastException e) {
            Log.e("ClassCastException android.content.Context to android.app.Activity");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        /* 事前に用意しておいた変数に、parameterの値を取得して変数の値を適宜アサインする。 */
        if (serverParam == null) {
            Log.e("Invalid AdMob Mediation parameter. Parameter is null.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        /* parameterは`,`区切り。*/
        String[] data = serverParam.split(",");
        /* 要素数は2であるべき。*/
        if (data.length != 2) {
            Log.e("Invalid AdMob Mediation Parameter. Parameter is wrong.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        String mediaKey = data[0];
        String spotId = data[1];

        int[] spotIds = new int[]{0};
        try {
            // Only the second part must be an integer. "key,abc" fails here as an invalid request,
            // while the media key is passed on unchecked.
            spotIds[0] = Integer.parseInt(spotId);
        } catch (NumberFormatException e) {
            Log.e("Invalid AdMob Mediation Parameter.");
            gadListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // init runs on every request with a one-element spot array, before the instance for that
        // same spot is created.
        AdstirInterstitial.init(activity, mediaKey, spotIds);
        interstitial = new AdstirInterstitial(activity, mediaKey, spotIds[0]);
        interstitial.setAdstirInterstitialListener(this);
        interstitial.setAdstirInterstitialClickListener(this);

        Location location = mediationAdRequest.getLocation();
        if (location != null) {
            interstitial.setLocation(location);
        }

        // The result comes back later through onLoad or onFailed.
        interstitial.load();
    }

    @Override
    public void showInterstitial() {
        // Does nothing, and sends AdMob no event, if no request has built an interstitial or if it
        // is not ready to show.
        if (interstitial != null && interstitial.canShow()) {
            interstitial.show();
        }
    }
}
