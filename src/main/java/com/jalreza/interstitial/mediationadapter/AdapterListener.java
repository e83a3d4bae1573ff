/*
 * AdstirInterstitial implements it and passes most events on to the app's listeners with its own
 * spot number, not the one given here.
 */
package com.jalreza.interstitial.mediationadapter;

import com.jalreza.videoreward.AdstirVideoRewardResult;

/**
 * The events that an adapter raises through AdapterBase.
 */
public interface AdapterListener {
    void onLoad(int spotNo);

    void onFailed(int spotNo);

    void onStart();

    void onStartFailed(int spotNo);

    void onClicked();

    void onReward();

    void onRewardCanceled();

    void onFinished(AdstirVideoRewardResult result);

    void onClose();
}
