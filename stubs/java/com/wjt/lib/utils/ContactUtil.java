// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.utils.ContactUtil (not served
// here): reads the contacts and their numbers from Android's contacts provider through the
// ContentResolver, keeps them sorted by pinyin, and announces a reload with "com.wjt.contact.update".
package com.wjt.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ContactUtil {

	public static final String ACTION_CONTACT_UPDATE = "com.wjt.contact.update";

	private static ContactUtil instance;

	private final List<ContactData> list = new ArrayList<ContactData>();

	public static synchronized ContactUtil getInstance() {
		if (instance == null) {
			instance = new ContactUtil();
		}
		return instance;
	}

	/** Digits only, without "tel:", separators or a +86/0086 country prefix. */
	public static String filterNumber(String number) {
		if (number == null) {
			return "";
		}
		String n = number.replace("tel:", "").replaceAll("[^0-9+]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("0086")) {
			n = n.substring(4);
		} else if (n.length() == 13 && n.startsWith("861")) {
			n = n.substring(2);
		}
		return n.replace("+", "");
	}

	/**
	 * Reloads the contacts from the provider and appends the app's own contacts. With notify set,
	 * "com.wjt.contact.update" is broadcast when the list is ready.
	 */
	public void initContacts(Context context, List<ContactData> custom, boolean notify) {
		Map<Long, ContactData> byId = new LinkedHashMap<Long, ContactData>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
							ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER,
							ContactsContract.CommonDataKinds.Phone.TYPE }, null, null, null);
			while (c != null && c.moveToNext()) {
				long id = c.getLong(0);
				ContactData cd = byId.get(id);
				if (cd == null) {
					cd = new ContactData();
					cd.contact_id = id;
					cd.name = c.getString(1);
					byId.put(id, cd);
				}
				PhoneData pd = new PhoneData();
				pd.setPhone(filterNumber(c.getString(2)));
				pd.type = c.getInt(3);
				if (pd.type < 0 || pd.type >= PhoneData.TYPE_STRING.length) {
					pd.type = 0;
				}
				cd.phones.add(pd);
				if (cd.phone == null) {
					cd.phone = pd.getPhone();
				}
			}
		} catch (Exception e) {
			// No contacts provider or no permission: the list stays empty.
		} finally {
			if (c != null) {
				c.close();
			}
		}
		List<ContactData> loaded = new ArrayList<ContactData>(byId.values());
		if (custom != null) {
			loaded.addAll(custom);
		}
		for (ContactData cd : loaded) {
			if (cd.name == null) {
				cd.name = cd.phone == null ? "" : cd.phone;
			}
			cd.PY = pinyin(cd.name);
			char first = cd.PY.length() > 0 ? cd.PY.charAt(0) : '#';
			cd.alpha = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
		}
		Collections.sort(loaded, new Comparator<ContactData>() {
			public int compare(ContactData a, ContactData b) {
				boolean ha = "#".equals(a.alpha), hb = "#".equals(b.alpha);
				if (ha != hb) {
					return ha ? 1 : -1;
				}
				return a.PY.compareTo(b.PY);
			}
		});
		synchronized (list) {
			list.clear();
			list.addAll(loaded);
		}
		if (notify) {
			context.sendBroadcast(new Intent(ACTION_CONTACT_UPDATE));
		}
	}

	/** A copy of the loaded contacts, sorted by pinyin. */
	public List<ContactData> getList() {
		synchronized (list) {
			return new ArrayList<ContactData>(list);
		}
	}

	/** The contact that has this number, or null. */
	public ContactData getContactData(String number) {
		String n = filterNumber(number);
		synchronized (list) {
			for (ContactData cd : list) {
				for (PhoneData pd : cd.phones) {
					if (n.equals(pd.getPhone())) {
						return cd;
					}
				}
			}
		}
		return null;
	}

	private static String pinyin(String name) {
		String s = name;
		try {
			s = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII").transliterate(name);
		} catch (Throwable t) {
			// No transliteration available: the name itself is used.
		}
		return s.replaceAll("\\s+", "").toUpperCase(Locale.US);
	}
}
