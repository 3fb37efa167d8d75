// Stand-in for ShareSDK's cn.sharesdk.sina.weibo.SinaWeibo (Mob's repository is not reachable here): the platform's name.
package cn.sharesdk.sina.weibo;

/**
 * ShareSDK's SinaWeibo is a Platform subclass; this stub only holds the name.
 */
public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
