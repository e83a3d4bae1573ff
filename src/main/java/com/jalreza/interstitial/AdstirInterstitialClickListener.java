/*
 * Gets the spot number when an ad of that spot is clicked.
 */
package com.jalreza.interstitial;

public interface AdstirInterstitialClickListener {
    void onClick(int spotNo);
}
