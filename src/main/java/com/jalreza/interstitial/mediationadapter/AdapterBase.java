/*
 * Shared base for the interstitial and rewarded-video mediation adapters. fetch stores the
 * activity and listener, marks a load in progress and hands off to the subclass; the subclass
 * reports back through the protected on* methods, which forward to the AdapterListener. The ad id,
 * media user id and two private files are static or process-wide, so every adapter shares them.
 * Reward callbacks run on their own thread and are first written to the URL file, so
 * hitStoredTrackUrl can retry them later if they never succeed.
 */
package com.jalreza.interstitial.mediationadapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;

import com.jalreza.common.Http;
import com.jalreza.common.Network;
import com.jalreza.common.Sha1;
import com.jalreza.interstitial.AdstirInterstitialConfig;
import com.jalreza.interstitial.AdstirInterstitialDistResponse;
import com.jalreza.videoreward.AdstirVideoRewardResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public abstract class AdapterBase {

    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_UNINITIALIZED = 0;
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_EXEC = 1;
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ALREADY = 2;
    public static final int ADSTIR_INTERSTITIAL_SDK_INIT_STATUS_ERR = 99;

    protected static final String ADSTIR_REWARD_STORE_URL_FILENAME = "adstir_reward_store_url.dat";
    protected static final String ADSTIR_REWARD_INFO_FILENAME = "adstir_reward_info.dat";

    @SuppressLint("UseSparseArrays")
    protected static HashMap<Integer, Boolean> initialized = new HashMap<Integer, Boolean>();
    protected static SparseArray<AdapterBase> instances = new SparseArray<AdapterBase>();

    /**
     * Static, so calling setAdId or loadRewardInfos on any adapter changes the value that every
     * adapter sees.
     */
    protected static String adid = null;
    protected static String mediaUserId = null;

    /**
     * Locks held around the delete-and-rewrite of each file. The track-URL methods also
     * synchronize on the AdapterBase class itself.
     */
    private static final Object ADSTIR_REWARD_TRACK_URL_FILELOCK = new Object();
    private static final Object ADSTIR_REWARD_INFO_FILELOCK = new Object();

    protected Activity activity;
    protected AdapterListener listener;
    private String type;
    private Map<String, String> param = null;
    private AdstirInterstitialDistResponse distResponse;
    /**
     * True from fetch until the first onLoad or onFailed, so only one load result is forwarded per
     * fetch.
     */
    private Boolean isLoading = false;

    /**
     * Adds no newline of its own, so callers pass whole "count\tURL\n" lines. Any I/O error is
     * swallowed and the text is not written.
     */
    protected static synchronized void appendTrackUrl (Context appContext, String str) {
        FileOutputStream out = null;
        PrintWriter pw = null;
        try {
            out = appContext.openFileOutput(ADSTIR_REWARD_STORE_URL_FILENAME, Context.MODE_APPEND);
            pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
            pw.print(str);
            pw.flush();
        } catch (Exception ex) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Current time in the default time zone as year/month/day and 24-hour hours:minutes:seconds.
     */
    protected static String getNowDate() {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        final Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * Rewrites the URL file without any line whose URL equals targetUrl. It also drops lines with
     * a non-numeric count or a URL not starting with "http", and keeps the other counts as read.
     * If nothing survives, the file is deleted. A line with no tab makes array[1] throw; that ends
     * in the outer catch and leaves the file as it was.
     */
    protected static synchronized void clearSpecifiedUrl(Context appContext, String targetUrl) {
        FileInputStream in = null;
        try {
            in = appContext.openFileInput(ADSTIR_REWARD_STORE_URL_FILENAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                String[] array = line.split("\t");
                String url = array[1];
                int repeat;
                try {
                    repeat = Integer.parseInt(array[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (url.equals(targetUrl) || !url.startsWith("http")) {
                    continue;
                }
                builder.append(repeat).append("\t").append(url).append("\n");
            }
            if (builder.length() > 0) {
                synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK) {
                    clearStoredTrackUrl(appContext);
                    appendTrackUrl(appContext, builder.toString());
                }
            } else {
                clearStoredTrackUrl(appContext);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void clearStoredTrackUrl(Context appContext) {
        appContext.deleteFile(ADSTIR_REWARD_STORE_URL_FILENAME);
    }

    /**
     * Replays stored callback URLs on the calling thread, and only while the network is connected.
     * Each attempt raises a line's count by one, and a URL that fails is written back with the new
     * count: "3\turl" comes back as "4\turl". A count above 10 is dropped without being sent, so a
     * URL is tried at counts 0 through 10 at most. Successes, bad counts and non-http lines all
     * disappear.
     */
    public static synchronized void hitStoredTrackUrl(Context appContext) {
        if (!Network.isConnected(appContext)) {
            return;
        }
        FileInputStream in = null;
        try {
            in = appContext.openFileInput(ADSTIR_REWARD_STORE_URL_FILENAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder builder = new StringBuilder();
            String ua = Http.getUA(appContext);
            while ((line = br.readLine()) != null) {
                String[] array = line.split("\t");
                String url = array[1];
                int repeat;
                try {
                    repeat = Integer.parseInt(array[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
                if (repeat > 10) {
                    continue;
                }
                repeat++;
                if (!url.startsWith("http")) {
                    continue;
                }
                String ret = Http.getHttp(url, 10, ua);
                if (ret == null) {
                    builder.append(repeat).append("\t").append(url).append("\n");
                }
            }
            // The whole file has already been read, so it can be deleted and rewritten with only
            // the surviving lines. With no survivors it is just deleted.
            if (builder.length() > 0) {
                synchronized (ADSTIR_REWARD_TRACK_URL_FILELOCK){
                    clearStoredTrackUrl(appContext);
                    appendTrackUrl(appContext, builder.toString());
                }
            } else {
                clearStoredTrackUrl(appContext);
            }
        } catch (Exception ex) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private static boolean inArray(String[] array, String value) {
        return Arrays.asList(array).contains(value);
    }

    /**
     * Exact, case-sensitive match of type against the list.
     */
    public static boolean isAllowedType(String[] types, String type) {
        return inArray(types, type);
    }

    public static void init (Activity activity, ArrayList<AdstirInterstitialConfig> configs, String adapterName) {
        // Calling init through AdapterBase always throws.
        throw new UnsupportedOperationException();
    }

    /**
     * The listener is cleared first, so callbacks raised while the subclass tears down are not
     * forwarded.
     */
    public void destoryImple() {
        listener = null;
        destroy();
    }

    public abstract void destroy();

    /**
     * The state the callbacks depend on is set before delegating, so an onLoad or onFailed raised
     * synchronously inside fetch(spot) is still forwarded.
     */
    public void fetch(Activity activity, AdapterListener listener, int spot) {
        this.listener = listener;
        this.activity = activity;
        this.isLoading = true;
        fetch(spot);
    }

    public String getAdId() {
        return adid;
    }

    protected abstract String[] getAllowedTypes();

    public AdstirInterstitialDistResponse getDistResponse() {
        return distResponse;
    }

    public Map<String, String> getParameters() {
        return param;
    }

    /**
     * Builds, but does not start, a thread that sends one reward callback. If the distribution
     * response or user id is not in memory, both are reloaded from the reward info file, and the
     * thread ends if that fails. The hash input joins spId, nid, a fresh UUID nonce, currency,
     * amount and user id in that order; spId 12 and nid 3 start it with "123". The format string
     * receives spId, nid, encoded user, ad id, nonce, encoded currency, encoded amount and hash,
     * in that order.
     */
    protected Thread getRewardCallbackThread() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String ua = Http.getUA(activity.getApplicationContext());
                String nonce = UUID.randomUUID().toString();

                AdstirInterstitialDistResponse dist = getDistResponse();
                if (dist == null || mediaUserId == null) {
                    if (!loadRewardInfos()) {
                        return;
                    }
                    dist = getDistResponse();
                }

                try {
                    /* missing currency / amount are sent as empty strings */
                    String currency = dist.getCurrency() != null ? dist.getCurrency() : "";
                    String amount = dist.getAmount() != null ? dist.getAmount() : "";
                    String statHash = "" + dist.getSpId() + dist.getNid() + nonce + currency + amount + mediaUserId;
                    String hash = Sha1.generate(statHash);
                    String url = String.format(
                            Locale.getDefault(),
                            getRewardedVideoCallbackUrl(),
                            dist.getSpId(), dist.getNid(), URLEncoder.encode(mediaUserId, "UTF-8"), getAdId(),
                            nonce, URLEncoder.encode(currency, "UTF-8"), URLEncoder.encode(amount, "UTF-8"), hash);
                    Context appContext = activity.getApplicationContext();
                    // Recorded with count 0 before any attempt, so a callback lost to a process
                    // exit, or to ten failures here, can still be replayed by hitStoredTrackUrl.
                    appendTrackUrl(appContext, "0\t" + url + "\n");
                    // At most ten attempts. A success removes the URL from the file. Each failure,
                    // the last included, is followed by a one-minute sleep, so a callback that
                    // never succeeds keeps this thread alive for about ten minutes.
                    for (int i = 0; i < 10; i++) {
                        final String ret = Http.getHttp(url, 10, ua);
                        if (ret != null) {
                            clearSpecifiedUrl(appContext, url);
                            break;
                        }
                        /* retry once a minute */
                        try {
                            Thread.sleep(60000L);
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
        return new Thread(r);
    }

    protected abstract String getRewardedVideoCallbackUrl();

    protected abstract String getSdkKey();

    public String getType() {
        return type;
    }

    /**
     * True only when the files directory has strictly more than 1 MiB (1,048,576 bytes) free.
     */
    protected boolean hasFreeSpace() {
        final long MIN_FREE_SPACE = 1024 * 1024;
        long size = activity.getFilesDir().getFreeSpace();
        return MIN_FREE_SPACE < size;
    }

    /**
     * Reads the whole reward info file as one JSON string, with lines joined without separators,
     * and takes the entry under this adapter's SDK key. It sets the shared ad id, this adapter's
     * distribution response and, when present, the shared user id. Returns false when the file,
     * the key, or any of ifa, spid and nid is missing or unreadable, and also when the SDK key is
     * null.
     */
    protected boolean loadRewardInfos() {
        FileInputStream in = null;
        try {
            in = activity.openFileInput(ADSTIR_REWARD_INFO_FILENAME);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            String settings = builder.toString();
            JSONObject obj = new JSONObject(settings);
            String mediationSdkKey = getSdkKey();
            if (mediationSdkKey != null && obj.has(mediationSdkKey)) {
                JSONObject mediationSettings = obj.getJSONObject(mediationSdkKey);
                setAdId(mediationSettings.getString("ifa"));
                AdstirInterstitialDistResponse distResponse = new AdstirInterstitialDistResponse();
                distResponse.setSpId(mediationSettings.getInt("spid"));
                distResponse.setNid(mediationSettings.getInt("nid"));
                if (mediationSettings.has("currency")){
                    distResponse.setCurrency(mediationSettings.getString("currency"));
                }
                if (mediationSettings.has("amount")){
                    distResponse.setAmount(mediationSettings.getString("amount"));
                }
                setDistResponse(distResponse);
                if (mediationSettings.has("user")){
                    mediaUserId = mediationSettings.getString("user");
                }
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return true;
    }

    protected void onClicked() {
        if (this.listener != null) {
            this.listener.onClicked();
        }
    }

    protected void onClose() {
        if (this.listener != null) {
            this.listener.onClose();
        }
    }

    /**
     * onLoad is gated by isLoading in the same way, so whichever of the two results comes first is
     * forwarded and later ones are dropped until the next fetch.
     */
    protected void onFailed(int spotNo) {
        if (this.listener != null && this.isLoading) {
            this.isLoading = false;
            this.listener.onFailed(spotNo);
        }
    }

    protected void onFinished(AdstirVideoRewardResult result) {
        if (this.listener != null) {
            this.listener.onFinished(result);
        }
    }

    protected void onLoad(int spotNo) {
        if (this.listener != null && this.isLoading) {
            this.isLoading = false;
            this.listener.onLoad(spotNo);
        }
    }

    protected void onReward() {
        if (this.listener != null) {
            this.listener.onReward();
        }
    }

    protected void onRewardCanceled() {
        if (this.listener != null) {
            this.listener.onRewardCanceled();
        }
    }

    protected void onStart() {
        if (this.listener != null) {
            this.listener.onStart();
        }
    }

    protected void onStartFailed(int spotNo) {
        if (this.listener != null) {
            this.listener.onStartFailed(spotNo);
        }
    }

    public abstract void pause();

    public abstract void resume(Activity activity);

    /**
     * Overwrites the reward info file with a single entry under this adapter's SDK key, so an
     * entry saved by another adapter is replaced. org.json's put removes the key when the value is
     * null, so a missing currency, amount or user is simply left out, and loadRewardInfos accepts
     * that through its has checks. Returns true only after the JSON has been flushed.
     */
    protected boolean saveRewardInfos() {
        FileOutputStream out = null;
        PrintWriter pw = null;
        boolean result = false;
        synchronized (ADSTIR_REWARD_INFO_FILELOCK) {
            try {
                final AdstirInterstitialDistResponse dist = getDistResponse();
                out = activity.openFileOutput(ADSTIR_REWARD_INFO_FILENAME, Context.MODE_PRIVATE);
                JSONObject obj = new JSONObject() {{
                            put(getSdkKey(), new JSONObject() {{
                                        put("spid", dist.getSpId());
                                        put("nid", dist.getNid());
                                        put("user", mediaUserId);
                                        put("ifa", getAdId());
                                        put("currency", dist.getCurrency());
                                        put("amount", dist.getAmount());
                                    }});
                        }};
                pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
                pw.print(obj.toString());
                pw.flush();
                result = true;
            } catch (Exception ex) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (pw != null) {
                        pw.close();
                    }
                } catch (Exception e) {
                }
            }
            return result;
        }
    }

    /**
     * Writes the static field, so the value is shared by all adapter instances.
     */
    public void setAdId(String adid) {
        AdapterBase.adid = adid;
    }

    public void setDistResponse(AdstirInterstitialDistResponse distResponse) {
        this.distResponse = distResponse;
    }

    public void setParameters(Map<String, String> param) {
        this.param = param;
    }

    /**
     * A type not returned by getAllowedTypes is rejected, and the current type stays unchanged.
     */
    public boolean setType(String adapterType) {
        if (inArray(getAllowedTypes(), adapterType)) {
            this.type = adapterType;
            return true;
        }
        return false;
    }

    /**
     * Called by fetch(Activity, AdapterListener, int) once the listener, activity and loading flag
     * are set.
     */
    public abstract void fetch(int spot);

    public abstract boolean show(int spot);
}
