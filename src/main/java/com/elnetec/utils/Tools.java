/*
 * Collects unrelated static helpers for preferences, server replies, device data, dialogs,
 * intents, dates and bitmaps. Helpers without a Context parameter read
 * ElnetecApplication.appContext, so they expect the application to have set it first. Dates are
 * formatted with the China locale in the device's time zone. User-facing texts are fixed Chinese
 * strings written in the code.
 */
package com.elnetec.utils;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnetec.activity.BaseActivity;
import com.elnetec.activity.ElnetecApplication;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.objects.ContactData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Static helpers of the calling app. Helpers that take no Context use the application
 * (ElnetecApplication.appContext).
 */
public class Tools {
	private static final String THIS_FILE = "Tools";

	/** Customer-service hotline dialled by callServer. */
	public static final String SERVER_PHONE = "800123456";

	public static SharedPreferences getDefaultPreferences(Context context) {
		// A fixed file name from BaseActivity, shared by every account, unlike getUserPreferences.
		return context.getSharedPreferences(BaseActivity.PREFERENCES_DEFAULT, Context.MODE_PRIVATE);
	}

	/** Preferences of the signed-in account (one file per kcid). */
	public static SharedPreferences getUserPreferences(Context context) {
		// The file name ends with the current kcid, so switching account switches file. A null
		// kcid gives a name ending in 'null'.
		return context.getSharedPreferences(BaseActivity.PREFERENCES_DEFAULT + "."
				+ UserData.getInstance().kcid, Context.MODE_PRIVATE);
	}

	/** The "reason" text of a server answer; a fixed message when there is no answer. */
	public static String getJsonReason(JSONObject json) {
		if (json == null) {
			// A null reply means the request itself failed, so a fixed retry message is returned.
			return "网络请求失败, 请重试";
		}
		String reason = json.optString("reason", "");
		if (TextUtils.isEmpty(reason)) {
			// Without a reason, result 0 gives a success text and any other value an error text
			// that carries the code; for example, result 5 gives a text containing '(5)'. A
			// missing result reads as -1.
			reason = json.optInt("result", -1) == 0 ? "操作成功" : "系统繁忙(" + json.optInt("result", -1)
					+ "), 请稍后再试!";
		}
		return reason;
	}

	public static boolean isNetworkAvailable() {
		// The application context means callers need none; the method returns false before that
		// context is set.
		Context context = ElnetecApplication.appContext;
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getVersionName(Context context) {
		try {
			// Any failure, including an unknown package, gives ''.
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/** Opens the url in the system browser. */
	public static void browseWeb(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets a context that is not an activity start the browser.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			// A missing browser or an unparsable URL, null included, shows a short toast instead
			// of throwing.
			Toast.makeText(context, "无法打开网页", Toast.LENGTH_SHORT).show();
		}
	}

	/** Dials the customer-service hotline with the system dialer. */
	public static void callServer(Context context) {
		try {
			// ACTION_DIAL only fills in the dialer, and the user still presses call, so no call
			// permission is needed.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SERVER_PHONE));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(THIS_FILE, "callServer: " + e);
		}
	}

	/**
	 * Offers the new version when upgradeCode is above 0. silent: say nothing when there is no
	 * new version. must: the dialog cannot be dismissed without updating.
	 */
	public static void checkNewVersion(String version, int upgradeCode, final String downUrl,
			String description, boolean silent, final Context context, boolean must) {
		// An upgradeCode of 0 or below means there is no update, and only a non-silent check tells
		// the user.
		if (upgradeCode <= 0) {
			if (!silent) {
				Toast.makeText(context, "当前已是最新版本" + (version == null ? "" : ": " + version),
						Toast.LENGTH_SHORT).show();
			}
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null version prints as 'null' in the title.
		builder.setTitle("发现新版本 " + version);
		builder.setMessage(description);
		// With must, the back key and outside taps cannot dismiss the dialog and there is no
		// negative button. The update button still closes it.
		builder.setCancelable(!must);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty download URL makes the button only close the dialog.
				if (!TextUtils.isEmpty(downUrl)) {
					browseWeb(context, downUrl);
				}
			}
		});
		if (!must) {
			builder.setNegativeButton("以后再说", null);
		}
		builder.show();
	}

	/** Opens the system editor of a contact. */
	public static void editContact(Context context, long contactId) {
		try {
			// The id is appended to the contacts URI, so 42 gives .../contacts/42.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			Intent intent = new Intent(Intent.ACTION_EDIT, uri);
			// No NEW_TASK flag is set, so a start from a non-activity context can throw; any such
			// failure is only logged.
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(THIS_FILE, "editContact: " + e);
		}
	}

	/** Today as "yyyy-MM-dd". */
	public static String getCurDate() {
		return Date2String(new Date(), "yyyy-MM-dd");
	}

	public static String Date2String(Date date, String pattern) {
		// A new SimpleDateFormat is made on every call because the class is not thread-safe. An
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** Contacts the app adds to the phone book's list (none besides the device's own). */
	public static List<ContactData> getCustomContacts(Context context) {
		// Always returns a new, empty, mutable list.
		return new ArrayList<ContactData>();
	}

	/** The SIM's own number, or null when the device does not report one. */
	public static String getDevicePhone(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The number can be null or empty when the SIM does not store it. A missing permission
			// throws SecurityException, which the catch below turns into null.
			String phone = tm == null ? null : tm.getLine1Number();
			if (TextUtils.isEmpty(phone)) {
				return null;
			}
			// Only '+86' is removed, so '+86' followed by 11 digits gives those 11 digits; other
			// country codes stay.
			if (phone.startsWith("+86")) {
				phone = phone.substring(3);
			}
			return phone;
		} catch (Exception e) {
			return null;
		}
	}

	/** The SIM's subscriber id, or "" when it cannot be read. */
	public static String getIMSI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm == null ? null : tm.getSubscriberId();
			// Both a null from the service and a SecurityException end as ''.
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	/** Screen width times the given ratio, in pixels. */
	public static int getWindowsWidth(double ratio) {
		DisplayMetrics dm = ElnetecApplication.appContext.getResources().getDisplayMetrics();
		// The cast truncates, so 1081 × 0.5 = 540.5 becomes 540.
		return (int) (dm.widthPixels * ratio);
	}

	/** Sends the app to the background (home screen). */
	public static void hideApp(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This starts the home screen and leaves the app's activities in their task.
		context.startActivity(intent);
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isMobileNumber(String phone) {
		// The number must be exactly 11 digits: '1', then a digit from 3 to 9, then nine more.
		// Spaces or a '+86' prefix make it fail.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** Hands an APK (or any file) to the system installer / viewer. */
	public static void openFile(File file) throws Exception {
		Context context = ElnetecApplication.appContext;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The MIME type is always the APK type, whatever the file is.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/** "HH:mm" for today, "昨天 HH:mm" for yesterday, else "MM-dd HH:mm" (withTime) or "MM-dd". */
	public static CharSequence prettyDateFormat(long time, boolean withTime) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String hm = Date2String(new Date(time), "HH:mm");
		// isToday compares in the device's time zone.
		if (DateUtils.isToday(time)) {
			return hm;
		}
		// add() carries into the year, so on the first day of a year the last day of the previous
		// year counts as yesterday.
		now.add(Calendar.DAY_OF_YEAR, -1);
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
			return withTime ? "昨天 " + hm : "昨天";
		}
		// Older dates show no year, so the same day in two different years looks alike.
		String day = Date2String(new Date(time), "MM-dd");
		return withTime ? day + " " + hm : day;
	}

	/** A text line of a resource array; lines may carry simple HTML markup. */
	public static CharSequence strFormat(String text) {
		if (text == null) {
			return "";
		}
		// Newlines become <br> because fromHtml treats raw line breaks as plain whitespace.
		return Html.fromHtml(text.replaceAll("\n", "<br>"));
	}

	/** The bitmap cut to a circle of its shorter side. */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		// For a 300x200 bitmap, size is 200 and the source square starts at (50,0), so the centre
		// is kept.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		int left = (bitmap.getWidth() - size) / 2;
		int top = (bitmap.getHeight() - size) / 2;
		Rect src = new Rect(left, top, left + size, top + size);
		Rect dst = new Rect(0, 0, size, size);
		// The transparent fill leaves the corners outside the oval clear.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(new RectF(dst), paint);
		// SRC_IN keeps the bitmap's pixels only where the oval was drawn, giving a round cut with
		// anti-aliased edges.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	public static void underlineTextView(TextView textView) {
		// The OR keeps flags already set on the paint, such as strike-through.
		textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | textView.getPaint().getFlags());
		textView.getPaint().setAntiAlias(true);
	}

	public static void showkeypad(EditText editText) {
		// Focus comes first because showSoftInput acts only on the focused view.
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// SHOW_IMPLICIT is only a hint, and the system may not show the keyboard, for example
			// when a hardware keyboard is attached.
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hidekeypad(EditText editText) {
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// A view that is not attached yet has a null window token, and then nothing is hidden.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
