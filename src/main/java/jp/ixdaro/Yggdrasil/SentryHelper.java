/*
 * Reports messages and exceptions to Sentry for native and Java callers. The static send methods
 * turn an optional JSON object string into a string map, then hand it to the lazily created
 * singleton. Each level-specific wrapper on the singleton funnels into one private method that
 * builds and captures an event. init should run first: it decrypts the DSN supplied by native
 * code, initialises Sentry, and registers a listener that adds device and app details as extras to
 * captured events.
 */
package jp.ixdaro.Yggdrasil;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.Base64;

import com.joshdholtz.sentry.Sentry;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder;
import com.joshdholtz.sentry.Sentry.SentryEventBuilder.SentryEventLevel;
import com.joshdholtz.sentry.Sentry.SentryEventCaptureListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SentryHelper {

	/**
	 * Created on the first getInstance call and never reset by this class.
	 */
	private static SentryHelper helper = null;

	/**
	 * ネイティブからSentryのDSNを取得
	 */
	private static native String getSentryDSN();

	/**
	 * jsonStringをmapに変換する（失敗時はnull）
	 */
	private static Map<String, String> jsonStringToMap(String beforeData){
		Map<String, String> map = null;
		try {
			if (beforeData != null) {
				// Only top-level keys are read, and each value goes through getString, so
				// '{"stage":"3"}' yields the map stage→"3".
				JSONObject json = new JSONObject(beforeData);
				Iterator<?> iterator = json.keys();
				map = new HashMap<String, String>();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					map.put(key, json.getString(key));
				}
			}
		} catch (JSONException e) {
			// A parse error discards any partly filled map, so the caller sends its event without
			// extras.
			map = null;
		}
		return map;
	}

	public static void sendSimpleErrorMsg(String message, String jsonStr){
		Map<String, String> map = null;

		// 引数の文字列をマップに変換
		if (jsonStr != null && jsonStr.length() > 0){
			// A null or empty string skips parsing, and the event then goes out with no extras.
			map = jsonStringToMap(jsonStr);
		}

		SentryHelper.getInstance().sendSimpleErrMsgInternal(message, map);
	}

	public static void sendSimpleFatalMsg(String message, String jsonStr){
		Map<String, String> map = null;

		// 引数の文字列をマップに変換
		if (jsonStr != null && jsonStr.length() > 0){
			map = jsonStringToMap(jsonStr);
		}

		SentryHelper.getInstance().sendSimpleFatalMsgInternal(message, map);
	}

	public static void sendSimpleMsg(String message, String jsonStr){
		Map<String, String> map = null;

		// 引数の文字列をマップに変換
		if (jsonStr != null && jsonStr.length() > 0){
			map = jsonStringToMap(jsonStr);
		}

		SentryHelper.getInstance().sendSimpleMsgInternal(message, map);
	}

	public static void sendSimpleWarnMsg(String message, String jsonStr){
		Map<String, String> map = null;

		// 引数の文字列をマップに変換
		if (jsonStr != null && jsonStr.length() > 0){
			map = jsonStringToMap(jsonStr);
		}

		SentryHelper.getInstance().sendSimpleWarnMsgInternal(message, map);
	}

	/**
	 * シングルトンなのでプライベートで実装
	 */
	private SentryHelper(){

	}

	/**
	 * インスタンスを取得
	 */
	public synchronized static SentryHelper getInstance(){
		// Because the method is synchronized, concurrent first calls still create only one
		// instance.
		if (helper == null){
			helper = new SentryHelper();
		}
		return helper;
	}

	/**
	 * Sentry送信の初期化
	 */
	public void init(Context context){

		String nativeDsn = SentryHelper.getSentryDSN();
		String sentryDsn = null;
		try{
        	// The native value is AES-decrypted with a key decoded here. Any exception, including
        	// one from a null native value, is printed and leaves sentryDsn null, and Sentry.init
        	// below is still called.
        	byte[] enc = Base64.decode("Z2tqYUI4UDZHam9mWUdIZQ==", Base64.DEFAULT);
			sentryDsn = CryptoHelper.decryptAES256ECB(enc, nativeDsn.getBytes("UTF-8"));
        } catch (Exception e) {
			e.printStackTrace();
        }

		// Sentryを初期化
		Sentry.init(context, "https://crash-reports.example/", sentryDsn);

		// 追加情報の送信
		final Map<String, String> map = new HashMap<String, String>();
		map.put("Device model ", Cocos2dxHelper.getDeviceModel());
		map.put("OS version", Build.VERSION.RELEASE);
		map.put("donwloaded from", DeviceHelper.getInstallerKind(context).toString());

		// If the package lookup fails, only the build version is omitted and the other extras are
		// still attached.
		try {
			PackageInfo pakInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_ACTIVITIES);
			map.put("Build version", pakInfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		map.put("App version", App.getAppVer());

		// イベント送信前に呼ばれるコールバックを登録
		Sentry.setCaptureListener(new SentryEventCaptureListener(){
			@Override
			public SentryEventBuilder beforeCapture(SentryEventBuilder event) {
				// Runs before each event is captured and copies every init extra onto it.
				for (Map.Entry<String, String> entry : map.entrySet()) {
					event.addExtra(entry.getKey(), entry.getValue());	// 内容を複写
				}
				return event;
			}
		});
	}

	/**
	 * 例外をSentryに送信
	 */
	public void sendExceptionMsg(Exception e){
		Sentry.captureException(e);
	}

	public void sendSimpleErrMsgInternal(String message, Map<String, String> map){
		sendSimpleMsgInternal(SentryEventLevel.ERROR, message, map);
	}

	public void sendSimpleFatalMsgInternal(String message, Map<String, String> map){
		sendSimpleMsgInternal(SentryEventLevel.FATAL, message, map);
	}

	public void sendSimpleMsgInternal(String message, Map<String, String> map){
		sendSimpleMsgInternal(SentryEventLevel.INFO, message, map);
	}

	/**
	 * All four public level wrappers call this method, and the map, when present, becomes the
	 * event's extras. Exceptions thrown while building or capturing the event are printed and
	 * swallowed, so callers never see a failure.
	 */
	private void sendSimpleMsgInternal(SentryEventLevel level, String message, Map<String, String> map){
		try{
			SentryEventBuilder eventBuilder = new SentryEventBuilder().setMessage(message).setLevel(level);
			if (map != null){
				eventBuilder.setExtra(map);
			}
			Sentry.captureEvent(eventBuilder);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void sendSimpleWarnMsgInternal(String message, Map<String, String> map){
		sendSimpleMsgInternal(SentryEventLevel.WARNING, message, map);
	}
}
