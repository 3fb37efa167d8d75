// Stand-in for the calling app vendor's closed SDK class com.wjt.lib.utils.PlaceUtil (not served
// here): where a phone number belongs. Fixed-line numbers are placed by the area codes of the
// provincial capitals and municipalities below; the vendor's mobile number-segment database is not
// here, so a mobile number's province is unknown (null).
package com.wjt.lib.utils;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class PlaceUtil {

	/** area code -> { province, city } */
	private static final Map<String, String[]> AREA_CODES = new LinkedHashMap<String, String[]>();

	static {
		String[][] rows = { { "010", "北京", "北京" }, { "021", "上海", "上海" }, { "022", "天津", "天津" },
				{ "023", "重庆", "重庆" }, { "020", "广东", "广州" }, { "0755", "广东", "深圳" }, { "0571", "浙江", "杭州" },
				{ "025", "江苏", "南京" }, { "027", "湖北", "武汉" }, { "028", "四川", "成都" }, { "029", "陕西", "西安" },
				{ "024", "辽宁", "沈阳" }, { "0431", "吉林", "长春" }, { "0451", "黑龙江", "哈尔滨" },
				{ "0311", "河北", "石家庄" }, { "0351", "山西", "太原" }, { "0471", "内蒙古", "呼和浩特" },
				{ "0531", "山东", "济南" }, { "0371", "河南", "郑州" }, { "0551", "安徽", "合肥" }, { "0591", "福建", "福州" },
				{ "0791", "江西", "南昌" }, { "0731", "湖南", "长沙" }, { "0771", "广西", "南宁" }, { "0898", "海南", "海口" },
				{ "0851", "贵州", "贵阳" }, { "0871", "云南", "昆明" }, { "0891", "西藏", "拉萨" }, { "0931", "甘肃", "兰州" },
				{ "0971", "青海", "西宁" }, { "0951", "宁夏", "银川" }, { "0991", "新疆", "乌鲁木齐" } };
		for (String[] r : rows) {
			AREA_CODES.put(r[0], new String[] { r[1], r[2] });
		}
	}

	private static Context context;

	public static void init(Context context) {
		PlaceUtil.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static boolean isMobile(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** The province of a mobile number, or null when it is not known. */
	public static String queryMobile(String phone) {
		return null;
	}

	/** The area code of a province's capital, e.g. "020" for 广东; null for an unknown province. */
	public static String queryTelecomCode(String province) {
		if (province == null) {
			return null;
		}
		for (Map.Entry<String, String[]> e : AREA_CODES.entrySet()) {
			if (province.startsWith(e.getValue()[0])) {
				return e.getKey();
			}
		}
		return null;
	}

	/** "province city" of a fixed-line number with a known area code, else null. */
	public static String queryArea(String phone) {
		if (phone == null || !phone.startsWith("0")) {
			return null;
		}
		for (int len = 3; len <= 4 && len <= phone.length(); len++) {
			String[] place = AREA_CODES.get(phone.substring(0, len));
			if (place != null) {
				return place[0].equals(place[1]) ? place[0] : place[0] + " " + place[1];
			}
		}
		return null;
	}
}
