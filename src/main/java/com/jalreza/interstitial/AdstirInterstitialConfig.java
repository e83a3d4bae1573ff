/*
 * Holds one spot's media key and number, fixed at construction; init builds one per spot id.
 */
package com.jalreza.interstitial;

/**
 * A spot's settings, handed to an adapter's static init.
 */
public class AdstirInterstitialConfig {
    public final String mediaKey;
    public final int spotNo;

    public AdstirInterstitialConfig(String mediaKey, int spotNo) {
        this.mediaKey = mediaKey;
        this.spotNo = spotNo;
    }
}
