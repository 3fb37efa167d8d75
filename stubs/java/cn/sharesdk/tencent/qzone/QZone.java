// Stand-in for ShareSDK's cn.sharesdk.tencent.qzone.QZone (Mob's repository is not reachable here): the platform's name.
package cn.sharesdk.tencent.qzone;

/**
 * ShareSDK's QZone is a Platform subclass; this stub only holds the name.
 */
public class QZone {
	public static final String NAME = "QZone";
}
