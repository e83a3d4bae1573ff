/*
 * The app's view of a spot's ad events, each keyed by spot number.
 */
package com.jalreza.interstitial;

public interface AdstirInterstitialListener {
    void onLoad(int spotNo);

    void onFailed(int spotNo);

    void onStart(int spotNo);

    void onStartFailed(int spotNo);

    void onClose(int spotNo);

    void onFinished(int spotNo);
}
