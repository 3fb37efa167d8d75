// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (Mob's repository is not reachable here):
// a share platform known by its name.
package cn.sharesdk.framework;

public class Platform {
	public static final int ACTION_SHARE = 9;

	private final String name;

	public Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
