/*
 * Product fields, passed as an array to the native product-list callback.
 */
package jp.ixdaro.Yggdrasil.billing;

/**
 * ゲームへ渡す商品情報
 */
public class PurchaseItem {
	public String identifier;
	public String title;
	public String description;
	public String displayPrice;
	public float price;
}
