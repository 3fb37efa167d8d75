// Stand-in for the calling app vendor's closed SDK class com.wjt.extralib.utils.UmengEvent (not
// served here): one timed statistics event and its attributes.
package com.wjt.extralib.utils;

import java.util.HashMap;
import java.util.Map;

public class UmengEvent {
	public String eventId;
	public String type;
	public String other;
	public String result;
	public String duration;
	public long beginTime;
	public long endTime;

	/** The attributes that are set. */
	public Map<String, String> toMap() {
		Map<String, String> map = new HashMap<String, String>();
		put(map, "type", type);
		put(map, "other", other);
		put(map, "result", result);
		put(map, "duration", duration);
		return map;
	}

	private static void put(Map<String, String> map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}
}
