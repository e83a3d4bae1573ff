package com.jalreza.videoreward;

/**
 * What an adapter hands on when an ad has finished; the adapters here fill in nothing.
 */
public class AdstirVideoRewardResult {
}
