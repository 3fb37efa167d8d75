// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.utils.CallLogUtil (not served
// here): reads Android's call log through the ContentResolver, grouped by number, and adds and
// removes call log rows.
package com.wjt.lib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.wjt.extralib.WJT;
import com.wjt.lib.objects.CallData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CallLogUtil {

	private static CallLogUtil instance;

	private Context context;
	private final List<CallData> list = new ArrayList<CallData>();

	public static synchronized CallLogUtil getInstance() {
		if (instance == null) {
			instance = new CallLogUtil();
		}
		return instance;
	}

	private Context context() {
		return context != null ? context : WJT.getContext();
	}

	/** Loads the call log, newest first, one CallData per number. */
	public void init(Context context) {
		this.context = context;
		Map<String, CallData> byNumber = new LinkedHashMap<String, CallData>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
							CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION }, null, null,
					CallLog.Calls.DATE + " DESC");
			while (c != null && c.moveToNext()) {
				String number = ContactUtil.filterNumber(c.getString(1));
				CallData cd = byNumber.get(number);
				if (cd == null) {
					cd = new CallData();
					cd._id = c.getLong(0);
					cd.setPhone(number);
					cd.name = c.getString(2);
					byNumber.put(number, cd);
				}
				CallData.Record r = new CallData.Record();
				r.type = c.getInt(3);
				r.time = c.getLong(4);
				r.duration = c.getLong(5);
				r._id = c.getLong(0);
				cd.recordList.add(r);
			}
		} catch (Exception e) {
			// No call log provider or no permission: the list stays empty.
		} finally {
			if (c != null) {
				c.close();
			}
		}
		synchronized (list) {
			list.clear();
			list.addAll(byNumber.values());
		}
	}

	/** Adds an outgoing call to this number to the call log. */
	public void insert(String phone, String name) {
		Context ctx = context();
		if (ctx == null || phone == null) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, phone);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		v.put(CallLog.Calls.DATE, System.currentTimeMillis());
		v.put(CallLog.Calls.DURATION, 0);
		v.put(CallLog.Calls.NEW, 0);
		try {
			ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		} catch (Exception e) {
			// No call log provider or no permission.
		}
	}

	/** Removes one call log row. */
	public void delelteID(long id) {
		delete(CallLog.Calls._ID + "=?", String.valueOf(id));
	}

	/** Removes every call with this number. */
	public void deletePhone(String phone) {
		delete(CallLog.Calls.NUMBER + "=?", phone);
	}

	private void delete(String where, String arg) {
		Context ctx = context();
		if (ctx == null || arg == null) {
			return;
		}
		try {
			ctx.getContentResolver().delete(CallLog.Calls.CONTENT_URI, where, new String[] { arg });
		} catch (Exception e) {
			// No call log provider or no permission.
		}
	}
}
