/*
 * Checks the Vungle adapter's loading by ad type and app id, its show events and ad configs, and
 * its file of reward callbacks. The file holds one line per callback: a try count, a tab and the
 * URL. The tests read it from the activity's files directory and drive resends against a local
 * HTTP server.
 */
package com.jalreza.interstitial.mediationadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;
import com.sun.net.httpserver.HttpServer;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Vungle adapter driven through AdapterBase, as AdstirInterstitial drives it. */
@RunWith(RobolectricTestRunner.class)
public class VungleTest {

    private Activity activity;
    private final List<String> events = new ArrayList<String>();
    private final AdapterListener listener = new AdapterListener() {
        public void onLoad(int spotNo) { events.add("onLoad"); }
        public void onFailed(int spotNo) { events.add("onFailed"); }
        public void onStart() { events.add("onStart"); }
        public void onStartFailed(int spotNo) { events.add("onStartFailed"); }
        public void onClicked() { events.add("onClicked"); }
        public void onReward() { events.add("onReward"); }
        public void onRewardCanceled() { events.add("onRewardCanceled"); }
        public void onFinished(AdstirVideoRewardResult result) { events.add("onFinished"); }
        public void onClose() { events.add("onClose"); }
    };

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // mediaUserId is static, so it is reset to keep one test's user out of the next test.
        AdapterBase.mediaUserId = null;
    }

    /**
     * Builds a distribution with spid 11, nid 22, currency gem coin, amount 10 and placement PL1,
     * adding vungleAppId only when appId is given. It then fetches spot 1 with events cleared, so
     * events holds only what fetch raised.
     */
    private Vungle fetch(String type, String appId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("placement", "PL1");
        if (appId != null) {
            params.put("vungleAppId", appId);
        }
        AdstirInterstitialDistResponse dist = new AdstirInterstitialDistResponse();
        dist.setSpId(11);
        dist.setNid(22);
        dist.setCurrency("gem coin");
        dist.setAmount("10");
        dist.setMediationParameters(params);
        Vungle vungle = new Vungle();
        assertTrue(vungle.setType(type));
        vungle.setDistResponse(dist);
        events.clear();
        vungle.fetch(activity, listener, 1);
        return vungle;
    }

    private String storedUrls() throws Exception {
        File file = activity.getFileStreamPath(AdapterBase.ADSTIR_REWARD_STORE_URL_FILENAME);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void fetchAndShowByType() {
        fetch("instl", null);
        assertEquals("[onFailed]", events.toString());
        fetch("instl", "app1");
        assertEquals("[onLoad]", events.toString());
        // Once app1 has been used, a different app id is expected to fail, even for vrm.
        fetch("vrm", "other-app");
        assertEquals("[onFailed]", events.toString());
        assertFalse(new Vungle().setType("banner"));

        Vungle vungle = fetch("vrm", "app1");
        events.clear();
        vungle.show(1);
        // A vrm show reports start, reward, finish and close, in that order.
        assertEquals("[onStart, onReward, onFinished, onClose]", events.toString());
        AdConfig config = VunglePub.getInstance().lastAdConfig;
        assertEquals("PL1", config.placement);
        // vrm shows are incentivized and keep the back button disabled at first; the instl show
        // below is the opposite on both.
        assertTrue(config.incentivized);
        assertFalse(config.backButtonImmediatelyEnabled);

        fetch("instl", "app1").show(1);
        config = VunglePub.getInstance().lastAdConfig;
        assertFalse(config.incentivized);
        assertTrue(config.backButtonImmediatelyEnabled);

        events.clear();
        // Ending the ad with both flags false gives onRewardCanceled in place of onReward, and no
        // click.
        VunglePub.getInstance().listeners.get(0).onAdEnd(false, false);
        assertEquals("[onRewardCanceled, onFinished, onClose]", events.toString());
    }

    @Test
    public void rewardCallbackIsStoredBeforeItIsSent() throws Exception {
        // The space tests encoding: it appears as a plus in the URL but unencoded in the hashed
        // string.
        AdapterBase.mediaUserId = "user 1";
        Vungle vungle = fetch("vrm", "app1");
        vungle.setAdId("ifa1");
        vungle.show(1);
        for (int i = 0; i < 500 && storedUrls().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // A new callback starts with try count 0. rwd_id is made of lower-case hex and dashes, and
        // user and currency are form-encoded.
        Matcher url = Pattern.compile("0\thttps://vr\\.video-reward\\.example/video/reward/callback/vungle_sdk\\?spid=11&nid=22"
                + "&user=user\\+1&ifa=ifa1&rwd_id=([-0-9a-f]+)&rwd_currency=gem\\+coin&rwd_amount=10&validation=(\\w+)\n")
                .matcher(storedUrls());
        assertTrue(storedUrls(), url.matches());
        // validation is the SHA-1 of spid, nid, rwd_id, currency, amount and user, joined without
        // separators and unencoded: here 11, 22, the id, gem coin, 10 and user 1.
        assertEquals(Sha1.generate("1122" + url.group(1) + "gem coin10user 1"), url.group(2));

        activity.deleteFile(AdapterBase.ADSTIR_REWARD_STORE_URL_FILENAME);
        vungle = fetch("vrm", "app1");
        vungle.getDistResponse().setCurrency(null);
        vungle.getDistResponse().setAmount(null);
        vungle.show(1);
        for (int i = 0; i < 500 && storedUrls().isEmpty(); i++) {
            Thread.sleep(10);
        }
        // A null currency and amount are sent as empty values.
        assertTrue(storedUrls(), storedUrls().contains("&rwd_currency=&rwd_amount=&validation="));
    }

    @Test
    public void storedCallbacksAreResentAndDroppedAfterTenTries() throws Exception {
        List<String> hits = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /ok answers 200; every other path gets 500.
        server.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AdapterBase.appendTrackUrl(activity, "0\t" + base + "/ok\n10\t" + base + "/down\n11\t" + base + "/old\n");
            AdapterBase.hitStoredTrackUrl(activity);
            // /ok succeeds and is removed; /down at count 10 is tried, fails and is kept with
            // count 11; /old at 11 is dropped without a request.
            assertEquals("[/ok, /down]", hits.toString());
            assertEquals("11\t" + base + "/down\n", storedUrls());
            AdapterBase.hitStoredTrackUrl(activity);
            // On the second pass, /down at 11 is dropped without a request, which leaves the file
            // empty.
            assertEquals(2, hits.size());
            assertEquals("", storedUrls());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCallbackQueuedDuringAResendIsKept() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler signals, then holds the request for 300 ms before answering 500, so the
        // resend is still in flight when the test appends.
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            AdapterBase.appendTrackUrl(activity, "0\t" + base + "/down\n");
            Thread resend = new Thread(() -> AdapterBase.hitStoredTrackUrl(activity));
            resend.start();
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Appended while the resend is waiting on its request.
            AdapterBase.appendTrackUrl(activity, "0\t" + base + "/new\n");
            resend.join();
            // The failed callback is kept with count 1, and the one appended in the meantime is
            // kept after it.
            assertEquals("1\t" + base + "/down\n0\t" + base + "/new\n", storedUrls());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rewardInfosAreKeptPerPlacement() throws Exception {
        AdapterBase.mediaUserId = "user1";
        Vungle saved = fetch("vrm", "app1");
        saved.setAdId("ifa1");
        // After a 200 ms wait the callback file is still empty, so saving reward infos stores no
        // callback.
        assertTrue(saved.saveRewardInfos());
        Thread.sleep(200);
        assertEquals("", storedUrls());
        AdapterBase.mediaUserId = null;
        saved.setAdId(null);

        Vungle loaded = fetch("vrm", "app1");
        loaded.setDistResponse(null);
        // A fresh adapter for the same placement, with no distribution, gets back spid, nid,
        // currency, amount, user and ad id from the saved infos, since the user and ad id were
        // cleared beforehand.
        assertTrue(loaded.loadRewardInfos());
        AdstirInterstitialDistResponse dist = loaded.getDistResponse();
        assertArrayEquals(new Object[] { 11, 22, "gem coin", "10", "user1", "ifa1" }, new Object[] {
                dist.getSpId(), dist.getNid(), dist.getCurrency(), dist.getAmount(), AdapterBase.mediaUserId, loaded.getAdId() });
    }
}
