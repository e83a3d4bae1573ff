/*
 * Stores the running Application in a static field in onCreate, so getInstance and getAppVer need
 * onCreate to have run first.
 */
package jp.ixdaro.Yggdrasil;

import android.app.Application;

public class App extends Application {

	private static App sInstance;

	public static App getInstance() { return sInstance; }

	/**
	 * アプリのバージョン名
	 */
	public static String getAppVer() {
		return DeviceHelper.getVersionName(sInstance);
	}

	@Override public void onCreate() {
		super.onCreate();
		sInstance = this;
	}
}
