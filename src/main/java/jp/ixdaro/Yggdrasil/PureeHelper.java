/*
 * Writes one log record as a single-line JSON object to the Android log at info level, under the
 * tag Puree.
 */
package jp.ixdaro.Yggdrasil;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログを1件、JSONの1行として書き出す
 */
public class PureeHelper {

	private static final String TAG = "Puree";
	private static final String[] KEYS = { "player_id", "app_version", "item_id", "receipt_id",
			"user_agent", "os_version", "time", "error_code", "message", "detail" };

	public static void send(String playerId, String appVersion, String itemId, String receiptId,
			String userAgent, String osVersion, String time, String errorCode, String message, String detail) {
		// values must stay in the same order as KEYS, because the two are paired by index. A null
		// value is written as an empty string, for example "error_code":"".
		String[] values = { playerId, appVersion, itemId, receiptId, userAgent, osVersion, time, errorCode, message, detail };
		JSONObject log = new JSONObject();
		try {
			for (int i = 0; i < KEYS.length; i++) {
				log.put(KEYS[i], values[i] == null ? "" : values[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(TAG, log.toString());
	}
}
