// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.objects.PayGoods (not served
// here): one recharge item of the goods list the account server returns.
package com.wjt.lib.objects;

public class PayGoods {
	public String title;
	public String gift;
	/** Price in yuan. */
	public int money;
	public String detail;
	public int type;
	public String tag;
}
