/*
 * getPlayerId is native, so its library must be loaded before the first call.
 */
package jp.ixdaro.Yggdrasil;

public class MyHelper {

	/**
	 * ネイティブからプレイヤーIDを取得
	 */
	public static native int getPlayerId();
}
