// Stand-in for ShareSDK's cn.sharesdk.tencent.weibo.TencentWeibo (Mob's repository is not reachable here): the platform's name.
package cn.sharesdk.tencent.weibo;

/**
 * ShareSDK's TencentWeibo is a Platform subclass; this stub only holds the name.
 */
public class TencentWeibo {
	public static final String NAME = "TencentWeibo";
}
