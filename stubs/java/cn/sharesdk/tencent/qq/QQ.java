// Stand-in for ShareSDK's cn.sharesdk.tencent.qq.QQ (Mob's repository is not reachable here): the platform's name.
package cn.sharesdk.tencent.qq;

/**
 * ShareSDK's QQ is a Platform subclass; this stub only holds the name.
 */
public class QQ {
	public static final String NAME = "QQ";
}
