// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.objects.CallData (not served
// here): the calls with one number, read from Android's call log by CallLogUtil.
package com.wjt.lib.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CallData extends PhoneData {
	private static final long serialVersionUID = 1L;

	public static class Record implements Serializable {
		private static final long serialVersionUID = 1L;
		/** CallLog.Calls.TYPE: 1 incoming, 2 outgoing, 3 missed. */
		public int type;
		/** CallLog.Calls.DATE, in milliseconds. */
		public long time;
		/** Seconds. */
		public long duration;
		/** The call log row id of this call. */
		public long _id;
	}

	/** The call log row id of the newest call. */
	public long _id;
	public String name;
	/** Newest first. */
	public List<Record> recordList = new ArrayList<Record>();
}
