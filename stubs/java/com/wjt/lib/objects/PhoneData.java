// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.objects.PhoneData (not served
// here): one phone number of a contact, with its ContactsContract type and its area.
package com.wjt.lib.objects;

import com.wjt.lib.utils.PlaceUtil;

import java.io.Serializable;

public class PhoneData implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Labels of ContactsContract.CommonDataKinds.Phone.TYPE_* (index = type). */
	public static final String[] TYPE_STRING = { "自定义", "住宅", "手机", "单位", "单位传真", "住宅传真", "寻呼机", "其他",
			"回拨", "车载电话", "公司总机", "ISDN", "总机", "其他传真", "无线装置", "电报", "TTY/TDD", "单位手机", "单位寻呼机",
			"助理", "彩信" };

	/** ContactsContract.CommonDataKinds.Phone.TYPE_* of this number. */
	public int type;
	/** 1 for a mobile number (it can receive an SMS invite), 0 otherwise. */
	public int tone;
	public boolean isInvite;

	private String phone;

	public void setPhone(String phone) {
		this.phone = phone;
		this.tone = PlaceUtil.isMobile(phone) ? 1 : 0;
	}

	public String getPhone() {
		return phone;
	}

	public int getTone() {
		return tone;
	}

	/** The province or city of the number, or null when it is not known. */
	public String getArea() {
		return PlaceUtil.queryArea(phone);
	}

	/** The number grouped for reading, e.g. "138 0013 8000" for a mobile number. */
	public String getDisplayPhone() {
		if (phone == null) {
			return "";
		}
		if (tone == 1 && phone.length() == 11) {
			return phone.substring(0, 3) + " " + phone.substring(3, 7) + " " + phone.substring(7);
		}
		return phone;
	}
}
