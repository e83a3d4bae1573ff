/*
 * Runs the custom event against a local AdServer that each test fills and points SERVER_PROPERTY
 * at, recording every listener call in events. Loads finish on a background thread and are
 * delivered through the main looper, so await idles that looper while polling; immediate failures
 * are checked without waiting.
 */
package com.jalreza.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import adserver.AdServer;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.vungle.publisher.VunglePub;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AdMob's part: it asks the custom event for an interstitial and records the events it gets. */
@RunWith(RobolectricTestRunner.class)
public class AdstirInterstitialMediationAdapterTest {

    /**
     * Distribution JSON for the Vungle adapter; %s takes the ad type, instl or banner.
     */
    static final String VUNGLE = "{\"adapter\":\"Vungle\",\"type\":\"%s\",\"spid\":11,\"nid\":22,"
            + "\"parameters\":{\"vungleAppId\":\"app1\",\"placement\":\"PL1\"}}";

    private AdServer server;
    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final AdstirInterstitialMediationAdapter adapter = new AdstirInterstitialMediationAdapter();
    /**
     * A call to onAdFailedToLoad(3) is recorded as onAdFailedToLoad[3], and a call without
     * arguments as its bare name, such as onAdLoaded.
     */
    private final CustomEventInterstitialListener admob = (CustomEventInterstitialListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { CustomEventInterstitialListener.class },
            (proxy, method, args) -> events.add(method.getName() + (args == null ? "" : Arrays.toString(args))));
    private Location location = null;
    /**
     * Every request method answers with the location field as read at call time, so setting
     * location before a request is enough.
     */
    private final MediationAdRequest request = (MediationAdRequest) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { MediationAdRequest.class }, (proxy, method, args) -> location);

    @Before
    public void start() throws Exception {
        server = new AdServer(0);
        // Points AdstirInterstitial.load at this server instead of its default address.
        System.setProperty(AdstirInterstitial.SERVER_PROPERTY, server.url());
        server.put("media1", 1, String.format(VUNGLE, "instl"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void await(String event) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about five seconds), running queued main-looper
        // tasks so that fetch can run.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.contains(event));
    }

    private void request(String serverParam) {
        events.clear();
        adapter.requestInterstitialAd(activity, admob, serverParam, request, null);
    }

    @Test
    public void loadShowClickAndClose() throws Exception {
        location = new Location("gps");
        location.setLatitude(35.5);
        location.setLongitude(139.25);
        request("media1,1");
        await("onAdLoaded");
        // The server saw exactly one request, with the location added to the query.
        assertEquals(Arrays.asList("/?media=media1&spot=1&lat=35.5&lng=139.25"), server.requests);

        VunglePub vungle = VunglePub.getInstance();
        events.clear();
        adapter.showInterstitial();
        assertEquals(Arrays.asList("onAdOpened", "onAdClosed"), events);
        // A second show adds nothing, so only the two events from the first show remain.
        adapter.showInterstitial();
        assertEquals(2, events.size());

        events.clear();
        // Calls the first listener registered with VunglePub directly; ending with both flags true
        // is expected to give a click, leaving the app and a close.
        vungle.listeners.get(0).onAdEnd(true, true);
        assertEquals(Arrays.asList("onAdClicked", "onAdLeftApplication", "onAdClosed"), events);
        events.clear();
        vungle.listeners.get(0).onAdUnavailable("gone");
        assertEquals(Arrays.asList("onAdClosed"), events);

        adapter.onPause();
        assertTrue(vungle.paused);
        adapter.onResume();
        assertFalse(vungle.paused);
        adapter.onDestroy();
        assertTrue(vungle.listeners.isEmpty());
    }

    @Test
    public void badRequestsFail() throws Exception {
        events.clear();
        // An Application context instead of an Activity is expected to fail at once with code 0.
        adapter.requestInterstitialAd(activity.getApplication(), admob, "media1,1", request, null);
        assertEquals(Arrays.asList("onAdFailedToLoad[0]"), events);
        // Missing, one-part, three-part and non-numeric spot parameters are expected to fail at
        // once with code 1.
        for (String param : new String[] { null, "media1", "media1,1,2", "media1,x" }) {
            request(param);
            assertEquals(param, Arrays.asList("onAdFailedToLoad[1]"), events);
        }
        // Spot 2 names an adapter class that does not exist, and spot 3 asks for banner, which the
        // Vungle adapter refuses.
        server.put("media1", 2, "{\"adapter\":\"Unknown\",\"type\":\"instl\",\"spid\":1,\"nid\":2}");
        server.put("media1", 3, String.format(VUNGLE, "banner"));
        // Nothing is registered for spot 9. All three spots fail through
        // AdstirInterstitial.onFailed after the request, with code 3 and exactly one event each.
        for (String param : new String[] { "media1,9", "media1,2", "media1,3" }) {
            request(param);
            await("onAdFailedToLoad[3]");
            assertEquals(param, 1, events.size());
        }
    }
}
