/*
 * Loads and shows one interstitial spot through a mediation adapter that the ad server chooses.
 * The static init stores one config per spot and resends stored reward callbacks in the
 * background. load queries the server off the UI thread, then fetch runs back on the UI thread: it
 * parses the JSON answer, finds the adapter class by name, runs that class's static init with the
 * shared configs and starts the adapter. The adapter reports through the AdapterListener methods
 * here, which pass events on to the app's listeners, always with this object's spot number.
 */
package com.jalreza.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.jalreza.common.Http;
import com.jalreza.common.Log;
import com.jalreza.interstitial.mediationadapter.AdapterBase;
import com.jalreza.interstitial.mediationadapter.AdapterListener;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AdstirInterstitial implements AdapterListener {

    /** The ad server's address is a setting (a system property), so that a run can point it at its own server. */
    public static final String SERVER_PROPERTY = "jalreza.interstitial.server";
    private static final String DEFAULT_SERVER = "https://ad-server.example/interstitial/dist";
    /**
     * The server's adapter name is appended to this prefix, so "Vungle" names the class Vungle in
     * this package.
     */
    private static final String ADAPTER_PACKAGE = "com.jalreza.interstitial.mediationadapter.";

    /**
     * Shared by every instance. init replaces it, and fetch passes it to each adapter's static
     * init, so it stays empty until init has run.
     */
    private static ArrayList<AdstirInterstitialConfig> configs = new ArrayList<AdstirInterstitialConfig>();

    private final Activity activity;
    private final String mediaKey;
    private final int spotNo;
    private AdstirInterstitialListener listener = null;
    private AdstirInterstitialClickListener clickListener = null;
    private Location location = null;
    private AdapterBase adapter = null;
    private boolean loaded = false;
    private boolean shown = false;

    /**
     * Keeps the spots' settings for the adapters, and resends the reward callbacks stored by an earlier run.
     */
    public static void init(Activity activity, String mediaKey, int[] spotIds) {
        ArrayList<AdstirInterstitialConfig> list = new ArrayList<AdstirInterstitialConfig>();
        // Every spot id gets one config with the same mediaKey; for example, spotIds {1, 2} gives
        // two configs.
        for (int spotId : spotIds) {
            list.add(new AdstirInterstitialConfig(mediaKey, spotId));
        }
        configs = list;
        final Context appContext = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the calling thread because it makes HTTP requests.
                AdapterBase.hitStoredTrackUrl(appContext);
            }
        }).start();
    }

    public AdstirInterstitial(Activity activity, String mediaKey, int spotNo) {
        this.activity = activity;
        this.mediaKey = mediaKey;
        this.spotNo = spotNo;
    }

    public void setAdstirInterstitialListener(AdstirInterstitialListener listener) {
        this.listener = listener;
    }

    public void setAdstirInterstitialClickListener(AdstirInterstitialClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Asks the ad server for the spot's distribution off the UI thread, then fetches its adapter on the UI thread.
     */
    public void load() {
        final String ua = Http.getUA(activity.getApplicationContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
                try {
                    // With mediaKey media1 and spot 1 this adds ?media=media1&spot=1. The key is
                    // URL-encoded; a location then adds, for example, &lat=35.5&lng=139.25.
                    url += "?media=" + URLEncoder.encode(mediaKey, "UTF-8") + "&spot=" + spotNo;
                } catch (Exception e) {
                }
                if (location != null) {
                    url += "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
                }
                final String body = Http.getHttp(url, 10, ua);
                // fetch, the adapter calls it makes and the listener events it raises all run on
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetch(body);
                    }
                });
            }
        }).start();
    }

    private void fetch(String body) {
        try {
            // A null body covers a non-2xx answer, a timeout and any other request failure.
            if (body == null) {
                Log.e("No distribution for spot " + spotNo);
                onFailed(spotNo);
                return;
            }
            JSONObject json = new JSONObject(body);
            AdstirInterstitialDistResponse dist = new AdstirInterstitialDistResponse();
            // spid, nid, type and adapter are required: getInt and getString throw on a missing
            // key, and the catch below reports onFailed. currency and amount default to null.
            dist.setSpId(json.getInt("spid"));
            dist.setNid(json.getInt("nid"));
            dist.setCurrency(json.optString("currency", null));
            dist.setAmount(json.optString("amount", null));
            HashMap<String, String> parameters = new HashMap<String, String>();
            JSONObject params = json.optJSONObject("parameters");
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    parameters.put(key, params.getString(key));
                }
            }
            dist.setMediationParameters(parameters);

            String type = json.getString("type");
            // An unknown adapter name throws ClassNotFoundException, and a class that does not
            // extend AdapterBase fails asSubclass; both end in the catch.
            Class<? extends AdapterBase> adapterClass =
                    Class.forName(ADAPTER_PACKAGE + json.getString("adapter")).asSubclass(AdapterBase.class);
            // The adapter class needs a public static init with exactly these four parameter
            // types. It is called with a null receiver, on every fetch, before any instance
            // exists, and its last argument is null.
            adapterClass.getMethod("init", Activity.class, ArrayList.class, String.class, String.class)
                    .invoke(null, activity, configs, type, null);
            AdapterBase newAdapter = adapterClass.newInstance();
            // The adapter refuses types it does not serve, such as banner for Vungle; a refused
            // adapter never gets the distribution or a fetch.
            if (!newAdapter.setType(type)) {
                Log.e("Adapter type " + type + " is not allowed");
                onFailed(spotNo);
                return;
            }
            newAdapter.setDistResponse(dist);
            // The field changes only after the type is accepted; on any earlier failure the
            // previous adapter stays.
            adapter = newAdapter;
            adapter.fetch(activity, this, spotNo);
        } catch (Exception e) {
            Log.e("Cannot start the adapter: " + e);
            onFailed(spotNo);
        }
    }

    public boolean canShow() {
        // True only after the adapter has reported onLoad and before show is called. destroy makes
        // it false by clearing the adapter.
        return adapter != null && loaded && !shown;
    }

    public void show() {
        // Set before the adapter is asked to show, so canShow stays false even if showing then
        // fails.
        shown = true;
        adapter.show(spotNo);
    }

    public void pause() {
        if (adapter != null) {
            adapter.pause();
        }
    }

    public void resume() {
        if (adapter != null) {
            adapter.resume(activity);
        }
    }

    public void destroy() {
        if (adapter != null) {
            adapter.destoryImple();
            adapter = null;
        }
    }

    /**
     * The spot number the adapter passes is ignored: the app's listener always gets this object's
     * own spotNo. onLoad also sets loaded, which canShow needs.
     */
    @Override
    public void onLoad(int spotNo) {
        loaded = true;
        if (listener != null) {
            listener.onLoad(this.spotNo);
        }
    }

    @Override
    public void onFailed(int spotNo) {
        if (listener != null) {
            listener.onFailed(this.spotNo);
        }
    }

    @Override
    public void onStart() {
        if (listener != null) {
            listener.onStart(spotNo);
        }
    }

    @Override
    public void onStartFailed(int spotNo) {
        if (listener != null) {
            listener.onStartFailed(this.spotNo);
        }
    }

    @Override
    public void onClicked() {
        if (clickListener != null) {
            clickListener.onClick(spotNo);
        }
    }

    @Override
    public void onReward() {
        Log.d("Reward for spot " + spotNo);
    }

    @Override
    public void onRewardCanceled() {
        Log.d("Reward canceled for spot " + spotNo);
    }

    @Override
    public void onFinished(AdstirVideoRewardResult result) {
        if (listener != null) {
            listener.onFinished(spotNo);
        }
    }

    @Override
    public void onClose() {
        if (listener != null) {
            listener.onClose(spotNo);
        }
    }
}
