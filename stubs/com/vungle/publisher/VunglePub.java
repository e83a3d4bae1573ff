/*
 * Stand-in for the Vungle SDK, which is not served: it shows no video. An ad is playable once init
 * has run; playAd raises the start and then the end (viewed in full, no click) on the listeners it
 * holds, or onAdUnavailable when nothing is playable. The run can read the listeners, the last
 * ad's config and whether the SDK is paused.
 */
package com.vungle.publisher;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {

    private static final VunglePub instance = new VunglePub();

    public static VunglePub getInstance() {
        return instance;
    }

    private String appId = null;
    public final List<EventListener> listeners = new ArrayList<EventListener>();
    public AdConfig lastAdConfig = null;
    public boolean paused = false;

    public void init(Context context, String appId) {
        this.appId = appId;
    }

    public boolean isAdPlayable() {
        return appId != null;
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void clearEventListeners() {
        listeners.clear();
    }

    public void playAd(AdConfig config) {
        lastAdConfig = config;
        // Every listener gets its start and end synchronously, before playAd returns; the real SDK
        // plays the ad in its own activity and raises these events later.
        for (EventListener listener : new ArrayList<EventListener>(listeners)) {
            if (!isAdPlayable()) {
                listener.onAdUnavailable("no ad is playable");
                continue;
            }
            listener.onAdStart();
            listener.onAdEnd(true, false);
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }
}
