package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK's ad events (see VunglePub).
 */
public interface EventListener {
    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onAdPlayableChanged(boolean isAdPlayable);
}
