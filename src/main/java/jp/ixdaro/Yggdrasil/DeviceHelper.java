/*
 * Answers questions about the device and the install, using PackageManager, Build and system
 * properties.
 */
package jp.ixdaro.Yggdrasil;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

public class DeviceHelper {

	/**
	 * アプリをインストールしたストア
	 */
	public enum InstallerKind { GooglePlay, Amazon, Unknown }

	public static InstallerKind getInstallerKind(Context context) {
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		// A null installer name, or any name other than the two below, gives Unknown.
		if ("com.android.vending".equals(installer)) {
			return InstallerKind.GooglePlay;
		}
		if ("com.amazon.venezia".equals(installer)) {
			return InstallerKind.Amazon;
		}
		return InstallerKind.Unknown;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// A failed lookup prints the stack trace and returns an empty string instead of
			// throwing.
			e.printStackTrace();
			return "";
		}
	}

	public static String getUserAgent() {
		return System.getProperty("http.agent");
	}

	public static int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}
}
