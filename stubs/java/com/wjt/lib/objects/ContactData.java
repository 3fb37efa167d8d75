// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.objects.ContactData (not
// served here): one contact of Android's contacts provider with its numbers, as ContactUtil reads it.
package com.wjt.lib.objects;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.wjt.extralib.WJT;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactData implements Serializable {
	private static final long serialVersionUID = 1L;

	public long contact_id;
	public String name;
	/** The first number, or the one number of a single-number row. */
	public String phone;
	/** Pinyin of the name, upper case. */
	public String PY;
	/** Index letter A-Z, or "#". */
	public String alpha;
	public boolean recommend;
	public List<PhoneData> phones = new ArrayList<PhoneData>();

	/** The contact's photo from the contacts provider, or null. */
	public Bitmap getHeadImage() {
		Context context = WJT.getContext();
		if (context == null || contact_id <= 0) {
			return null;
		}
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** The area of one of this contact's numbers (any number when none matches). */
	public String getAreaByPhone(String number) {
		for (PhoneData pd : phones) {
			if (pd.getPhone() != null && pd.getPhone().equals(number)) {
				return pd.getArea();
			}
		}
		PhoneData pd = new PhoneData();
		pd.setPhone(number);
		return pd.getArea();
	}
}
