/*
 * Exercises calls, the call log, contact detail, settings, phone rebinding, the caller-ID
 * purchase, notice dialogs and help pages under Robolectric. setUp resets shared server and client
 * state, then installs TableProvider tables for the contacts and call log authorities. It seeds
 * one contact with two numbers, so the app reads its address book and call log from in-memory
 * tables. register() signs in through the real registration screen and waits until ContactUtil can
 * look up the landline. Screens are chained by taking each started Intent and building the next
 * activity from it. Replies are awaited with TestServers.waitFor, while touches, looper time and
 * phone-state broadcasts are driven by hand.
 */
package com.elnetec.calling;

import com.elnetec.TestState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elnetec.R;
import com.elnetec.TestServers;
import com.elnetec.activity.BoBoTreatyActivity;
import com.elnetec.activity.CallingActivity;
import com.elnetec.activity.CallogDetailAct;
import com.elnetec.activity.ComSetActivity;
import com.elnetec.activity.ContactDetailAct;
import com.elnetec.activity.DialogAct;
import com.elnetec.activity.DisplayActivity;
import com.elnetec.activity.ExplainActivity;
import com.elnetec.activity.HelpActivity;
import com.elnetec.activity.HelpChildActivity;
import com.elnetec.activity.IncallActivity;
import com.elnetec.activity.InviteActivity;
import com.elnetec.activity.KFActivity;
import com.elnetec.activity.LoginActivity;
import com.elnetec.activity.RebindActivity;
import com.elnetec.activity.RegisterActivity;
import com.elnetec.activity.SettingActivity;
import com.elnetec.activity.SigninActivity;
import com.elnetec.activity.WebViewActivity;
import com.elnetec.data.MessageData;
import com.elnetec.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AccountServer;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.CallData;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.service.PhoneReceiver;
import com.wjt.lib.utils.ContactUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Random;

/** Issue 12: calls, call log and contact detail, notices, caller-ID display, settings, rebind, help. */
@RunWith(RobolectricTestRunner.class)
public class CallingCallsTest {
	private static final String PWD = "abc123";
	/**
	 * MOBILE and LANDLINE are the seeded contact's two numbers; LANDLINE is also the number on
	 * every call inserted by addCall.
	 */
	private static final String MOBILE = "13800138000", LANDLINE = "02087654321";
	private final Random random = new Random();
	/**
	 * Fields are initialised in textual order, so random must stay declared above phone, which
	 * calls mobile().
	 */
	private final String phone = mobile();
	/**
	 * Used by the helpers below for the content resolver, broadcasts, preferences and strings.
	 */
	private final android.app.Application app = RuntimeEnvironment.getApplication();

	private String mobile() {
		return "139" + String.format("%08d", random.nextInt(100000000));
	}

	@Before
	public void setUp() throws Exception {
		TestState.reset();
		AccountServer.reset();
		UserData.getInstance().clear();
		NetTools.getInstance().setAccount(null, null);
		// A static flag outlives a test, so it is cleared before each one.
		PhoneReceiver.inCallback = false;
		// The columns are the raw column names the inserts below fill in.
		TableProvider.serve(ContactsContract.AUTHORITY, "contact_id, display_name, data1, data2");
		TableProvider.serve(CallLog.AUTHORITY, "number, name, type, date, duration, new");
		// the phone's address book: one contact with a mobile and a Guangzhou office number
		addNumber(MOBILE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		addNumber("020-8765 4321", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
	}

	/**
	 * Every row uses contact_id 1 and the same display name, so both numbers belong to one
	 * contact.
	 */
	private void addNumber(String number, int type) {
		ContentValues v = new ContentValues();
		v.put("contact_id", 1);
		v.put("display_name", "张三");
		v.put("data1", number);
		v.put("data2", type);
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
	}

	/**
	 * The new row's id is read from the last path segment of the Uri the insert returns.
	 */
	private long addCall(int type, long date) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, LANDLINE);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		return Long.parseLong(app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v).getLastPathSegment());
	}

	/**
	 * Collects every call log id in the order the provider returns them.
	 */
	private java.util.List<Long> callLogIds() {
		java.util.List<Long> ids = new java.util.ArrayList<>();
		try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
			while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndexOrThrow(CallLog.Calls._ID)));
		}
		return ids;
	}

	/** Registers through the real screen, which signs in and loads contacts and call log. */
	private void register() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class,
				new Intent().putExtra("canLogin", true)).setup().get();
		((EditText) reg.findViewById(R.id.user_register_phone)).setText(phone);
		reg.findViewById(R.id.btnVerifyCode).performClick();
		// The phone is fresh for this test, so any code that appears is the one just sent.
		assertTrue("no SMS code sent", TestServers.waitFor(() -> AccountServer.smsCode(phone) != null));
		((EditText) reg.findViewById(R.id.etVerify)).setText(AccountServer.smsCode(phone));
		((EditText) reg.findViewById(R.id.etPassword)).setText(PWD);
		reg.findViewById(R.id.user_register).performClick();
		// A successful lookup of LANDLINE shows the contacts have been loaded, not just the
		// sign-in.
		assertTrue("not signed in", TestServers.waitFor(() -> UserData.getInstance().kcid != null
				&& ContactUtil.getInstance().getContactData(LANDLINE) != null));
	}

	/**
	 * Takes the next started Intent off the queue, so a second call sees the following one.
	 */
	private static Intent opened(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing opened", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Goes through the decor view so both overloads share one lookup.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Waits for any dialog, not only the app's BaseDialog, and fails the test if none shows.
	 */
	private static Dialog latestDialog() {
		assertTrue("no dialog", TestServers.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()));
		return ShadowDialog.getLatestDialog();
	}

	/** Holds a finger on the view past the long-press time, then lifts it. */
	private static void longPress(View v) {
		// Both events share one down time. The looper is idled 100 ms past the long-press timeout
		// so the long-press callback fires before ACTION_UP.
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The contact found by the landline is handed over as the "contactData" extra, the way the app
	 * passes it.
	 */
	private ContactDetailAct contactDetail() {
		ContactData cd = ContactUtil.getInstance().getContactData(LANDLINE);
		return Robolectric.buildActivity(ContactDetailAct.class,
				new Intent(app, ContactDetailAct.class).putExtra("contactData", cd)).setup().get();
	}

	@Test
	public void contactDetailShowsBothNumbersWithAreaAndInvitesTheMobile() {
		register();
		ContactDetailAct detail = contactDetail();
		assertEquals("张三", text(detail, R.id.tvDetailName));
		LinearLayout rows = detail.findViewById(R.id.linContactDetail);
		assertEquals(2, rows.getChildCount());
		View mobile = rows.getChildAt(0), office = rows.getChildAt(1);
		// The mobile number is shown grouped 3-4-4. The office row shows the landline as plain
		// digits, even though it was stored with a dash and a space.
		assertEquals("138 0013 8000", text(mobile, R.id.tvcontactDetailPhone));
		assertEquals("手机", text(mobile, R.id.tvcontactDetaillable));
		assertEquals(LANDLINE, text(office, R.id.tvcontactDetailPhone));
		assertEquals("广东 广州", text(office, R.id.tvcontactDetailArea));
		// The invite link appears only on the mobile row.
		assertEquals(View.GONE, office.findViewById(R.id.tv_invite).getVisibility());
		mobile.findViewById(R.id.tv_invite).performClick();
		assertEquals(MOBILE, opened(detail, InviteActivity.class).getStringExtra("phone"));
		detail.findViewById(R.id.iv_edit).performClick();
		// The edit icon hands the contact to the system editor through ACTION_EDIT.
		assertEquals(Intent.ACTION_EDIT, shadowOf(detail).getNextStartedActivity().getAction());
	}

	@Test
	public void callToContactShowsNameAndAreaAndEndsAfterOffHook() {
		register();
		ContactDetailAct detail = contactDetail();
		((LinearLayout) detail.findViewById(R.id.linContactDetail)).getChildAt(1).findViewById(R.id.callItem)
				.performClick();
		// Row 1 is the office number, so the call targets LANDLINE.
		Intent call = opened(detail, CallingActivity.class);
		assertEquals(LANDLINE, call.getStringExtra("phone"));

		ActivityController<CallingActivity> ctl = Robolectric.buildActivity(CallingActivity.class, call).setup();
		CallingActivity calling = ctl.get();
		assertEquals("张三", text(calling, R.id.txt_call_name));
		assertEquals("广东 广州", text(calling, R.id.txt_Location_Info));
		// The flag is set once the server accepts the callback request.
		assertTrue("the callback request was not accepted", TestServers.waitFor(() -> PhoneReceiver.inCallback));
		// Placing the call writes exactly one row to the call log.
		assertEquals("the call is not in the call log", 1, callLogIds().size());

		// the callback call is answered: the phone goes off-hook, its call screen covers this one
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		// Idling the main looper delivers the broadcast, which the app is expected to answer with
		// its own off-hook action.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("off-hook not reported", shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> "com.wjt.phone.offhook".equals(i.getAction())));
		// Pausing and resuming stands for the system call screen covering this one and going away;
		// after off-hook, the resume must finish the calling screen.
		ctl.pause().resume();
		assertTrue("the calling screen stayed", calling.isFinishing());
		ctl.destroy();
		// Destroying the calling screen must clear the callback flag.
		assertFalse(PhoneReceiver.inCallback);
	}

	@Test
	public void callToBadNumberIsRefusedWithTheAppMessage() {
		register();
		// A two-digit number is refused with the calling_nullnum message, and no callback is
		// requested.
		Robolectric.buildActivity(CallingActivity.class, new Intent().putExtra("phone", "12")).setup();
		TextView msg = latestDialog().findViewById(R.id.dialog_base_message);
		assertEquals(app.getString(R.string.calling_nullnum), msg.getText().toString().trim());
		assertFalse(PhoneReceiver.inCallback);
	}

	@Test
	public void callLogDetailListsTwoRecordsDeletesTheOlderAndCallsAgain() {
		register();
		long older = addCall(CallLog.Calls.INCOMING_TYPE, 1000L);
		// The two calls differ only in type and date, 1000 and 2000, so the order of records can
		// be checked.
		long newest = addCall(CallLog.Calls.OUTGOING_TYPE, 2000L);
		CallData cd = new CallData(); // as the call log tab hands it over: one number, newest first
		cd._id = newest;
		cd.setPhone(LANDLINE);
		// Each triple is {type, date, id}, listed newest first. The type is narrowed from long to
		// int below.
		for (long[] r : new long[][] { { CallLog.Calls.OUTGOING_TYPE, 2000L, newest }, { CallLog.Calls.INCOMING_TYPE, 1000L, older } }) {
			CallData.Record rec = new CallData.Record();
			rec.type = (int) r[0];
			rec.time = r[1];
			rec._id = r[2];
			cd.recordList.add(rec);
		}
		CallogDetailAct detail = Robolectric.buildActivity(CallogDetailAct.class,
				new Intent(app, CallogDetailAct.class).putExtra("calldata", cd)).setup().get();
		assertEquals("张三", text(detail, R.id.tvDetailName));
		LinearLayout records = detail.findViewById(R.id.linCallogDetail);
		assertEquals(2, records.getChildCount());
		// The first row shows the landline's area.
		assertEquals("广东 广州", text(records.getChildAt(0), R.id.call_log_area));

		View olderRow = records.getChildAt(1);
		// The long press is aimed at the older record, row 1.
		longPress(olderRow.findViewById(R.id.lincallogitem));
		for (Intent started; (started = shadowOf(detail).getNextStartedActivity()) != null; ) // the sign-in opens the main tabs
			assertFalse("the long press also started a call", CallingActivity.class.getName().equals(started.getComponent().getClassName()));
		ListView choices = latestDialog().findViewById(R.id.lvContent);
		// The first choice deletes the record: its row leaves the layout, and only the newest id
		// remains in the provider.
		choices.performItemClick(null, 0, 0);
		assertEquals(1, records.getChildCount());
		assertTrue(olderRow.getParent() == null);
		assertEquals(java.util.Collections.singletonList(newest), callLogIds());

		// A tap, unlike the long press, starts a call to the same number.
		records.getChildAt(0).findViewById(R.id.lincallogitem).performClick();
		assertEquals(LANDLINE, opened(detail, CallingActivity.class).getStringExtra("phone"));
		detail.findViewById(R.id.btn_records).performClick();
		// The records button opens a page whose address carries the signed-in account id as kc=.
		assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().contains("kc=" + UserData.getInstance().kcid));
	}

	@Test
	public void settingsKeyToneTogglePersists() {
		register();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.setcomset).performClick();
		Intent next = opened(settings, ComSetActivity.class);
		ComSetActivity comSet = Robolectric.buildActivity(ComSetActivity.class, next).setup().get();
		// The rebind entry shows the phone the account was registered with.
		assertEquals(phone, text(comSet, R.id.tv_rebind));
		CheckBox tone = comSet.findViewById(R.id.cb_sound);
		boolean before = tone.isChecked();
		tone.performClick();
		// A new instance built without an Intent reads the toggle back from storage, so a flipped
		// value proves it persisted.
		ComSetActivity again = Robolectric.buildActivity(ComSetActivity.class).setup().get();
		assertEquals(!before, ((CheckBox) again.findViewById(R.id.cb_sound)).isChecked());
	}

	@Test
	public void settingsEntriesOpenTheirScreens() {
		// Runs signed out; each click is checked by taking the next started Intent in turn.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.sethelp).performClick();
		opened(settings, HelpActivity.class);
		settings.findViewById(R.id.setlogout).performClick();
		opened(settings, LoginActivity.class);
		settings.findViewById(R.id.set_explain).performClick();
		Intent web = opened(settings, WebViewActivity.class);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
		// The explain entry loads a bundled asset page in the web view.
		assertEquals("file:///android_asset/explain.html",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		settings.findViewById(R.id.setfeedback).performClick();
		// Feedback leaves the app through a plain ACTION_VIEW Intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		settings.findViewById(R.id.btn_exit).performClick();
		// Exit asks for confirmation in a dialog instead of leaving at once.
		assertNotNull(latestDialog());
	}

	@Test
	public void rebindMovesAccountToNewPhoneAfterBothCodesAndRefusesWrongCode() throws Exception {
		register();
		RebindActivity rebind = Robolectric.buildActivity(RebindActivity.class).setup().get();
		// The two steps live in two fragments of one activity; the second stays hidden until the
		// old phone's code is accepted.
		Fragment first = rebind.getSupportFragmentManager().findFragmentById(R.id.fragment_rebind_first);
		Fragment second = rebind.getSupportFragmentManager().findFragmentById(R.id.fragment_rebind_second);
		assertTrue(second.isHidden());
		View f1 = first.getView();
		f1.findViewById(R.id.gcb_get_code).performClick();
		assertTrue("no code to the old phone", TestServers.waitFor(() -> AccountServer.smsCode(phone) != null));
		String oldCode = AccountServer.smsCode(phone);
		((EditText) f1.findViewById(R.id.cet_code)).setText(oldCode.equals("000000") ? "000001" : "000000");
		f1.findViewById(R.id.v_next).performClick();
		assertTrue(TestServers.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast())));
		// After the refusal the first step must stay in place.
		assertTrue("a wrong code was accepted", second.isHidden());

		((EditText) f1.findViewById(R.id.cet_code)).setText(oldCode);
		f1.findViewById(R.id.v_next).performClick();
		assertTrue("the right code was refused", TestServers.waitFor(() -> !second.isHidden()));

		// Taken from the same generator as phone, so it follows the same 139 format.
		String newPhone = mobile();
		View f2 = second.getView();
		((EditText) f2.findViewById(R.id.cet_phone)).setText(newPhone);
		f2.findViewById(R.id.gcb_get_code).performClick();
		assertTrue("no code to the new phone", TestServers.waitFor(() -> AccountServer.smsCode(newPhone) != null));
		((EditText) f2.findViewById(R.id.cet_code)).setText(AccountServer.smsCode(newPhone));
		f2.findViewById(R.id.v_bind).performClick();
		((ViewGroup) latestDialog().findViewById(R.id.dialog_base_buttons)).getChildAt(1).performClick();
		assertTrue("not bound", TestServers.waitFor(rebind::isFinishing));
		// The local user now carries the new phone.
		assertEquals(newPhone, UserData.getInstance().phone);

		ContentValues who = new ContentValues();
		who.put("uid", UserData.getInstance().kcid);
		who.put("pwd", PWD);
		// The server is queried directly with the account id and password, to check that the new
		// phone was stored there too, not only locally.
		JSONObject account = NetTools.getInstance().requestAction("search_account", who);
		assertEquals(newPhone, account.getString("phone"));
	}

	@Test
	public void displayBuysCallerIdForEightYuanAndTogglesAutoRenewal() {
		register();
		// 1200 cents is 12.00; buying for 8.00 must leave "4.00".
		AccountServer.addBalance(UserData.getInstance().kcid, 1200);
		DisplayActivity display = Robolectric.buildActivity(DisplayActivity.class).setup().get();
		display.findViewById(R.id.btn_buy).performClick();
		((ViewGroup) latestDialog().findViewById(R.id.dialog_base_buttons)).getChildAt(1).performClick();
		assertTrue("not bought", TestServers.waitFor(
				() -> Tools.getUserPreferences(display).getBoolean("call.display", false)));
		assertTrue("not 8.00 taken", TestServers.waitFor(() -> "4.00".equals(UserData.getInstance().balance)));
		CheckBox auto = display.findViewById(R.id.cb_autopay);
		boolean before = auto.isChecked();
		auto.performClick();
		// Toggling auto-renewal must flip the stored "display.auto.tag" value away from what the
		// box showed before.
		assertTrue("auto renewal not switched", TestServers.waitFor(
				() -> Tools.getUserPreferences(display).getBoolean("display.auto.tag", false) != before));
	}

	@Test
	public void dialogShowsNoticeQueueSigninAndFirstAccount() {
		// The MessageData carries a type, a title, a message and the name of the screen to open.
		// The notice action makes DialogAct show it.
		Intent notice = new Intent(app, DialogAct.class).setAction("cn.tallk.notice.pop")
				.putExtra("news", new MessageData("notice", "新功能", "签到送(2分钟)通话", "SigninActivity"));
		DialogAct dialog = Robolectric.buildActivity(DialogAct.class, notice).setup().get();
		assertEquals("新功能", text(dialog, R.id.dialog_title));
		assertEquals("签到送(2分钟)通话", text(dialog, R.id.dialog_msg));
		// The cancel button opens the screen the notice names, SigninActivity.
		dialog.findViewById(R.id.btnCancel).performClick();
		opened(dialog, SigninActivity.class);

		// commit() writes synchronously, so the dialog built next can already read the stored
		// account.
		Tools.getDefaultPreferences(app).edit().putString("username", "80000009")
				.putString("password", "pw1234").commit();
		// The "firstRegist" action shows the stored username in the dialog's message and closes on
		// OK.
		DialogAct first = Robolectric.buildActivity(DialogAct.class, new Intent("firstRegist")).setup().get();
		assertTrue(text(first, R.id.dialog_msg).contains("80000009"));
		first.findViewById(R.id.btnOk).performClick();
		assertTrue(first.isFinishing());
	}

	@Test
	public void helpExplainTreatyAndServicePagesShowTheirText() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Tapping the first question reveals its answer text.
		help.findViewById(R.id.free1).performClick();
		TextView answer = help.findViewById(R.id.tvfree1);
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(app.getString(R.string.help_a1), answer.getText().toString());

		HelpChildActivity child = Robolectric.buildActivity(HelpChildActivity.class,
				new Intent().putExtra("resid", R.string.problems)).setup().get();
		assertEquals(app.getString(R.string.problems), text(child, R.id.tvContent));

		ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class).setup().get();
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		explain.getWindow().getDecorView().findViewsWithText(found, app.getString(R.string.explain_text),
				View.FIND_VIEWS_WITH_TEXT);
		// The explain text must appear in exactly one view.
		assertEquals(1, found.size());

		BoBoTreatyActivity treaty = Robolectric.buildActivity(BoBoTreatyActivity.class).setup().get();
		String[] clauses = app.getResources().getStringArray(R.array.bobotreaty);
		LinearLayout content = treaty.findViewById(R.id.content);
		// The treaty shows one child view per string in the bobotreaty array.
		assertEquals(clauses.length, content.getChildCount());

		KFActivity kf = Robolectric.buildActivity(KFActivity.class).setup().get();
		// The copy button puts the service number on the clipboard.
		kf.findViewById(R.id.btn_copy).performClick();
		android.content.ClipboardManager clip = (android.content.ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("800123456", clip.getPrimaryClip().getItemAt(0).getText().toString());

		// The in-call screen opens without finishing at once.
		assertFalse(Robolectric.buildActivity(IncallActivity.class).setup().get().isFinishing());
	}

	@Test
	public void callWithSipOnAndNoDataNetworkGoesByCallback() {
		register();
		// With SIP calling switched on but no active network, the call must still open the calling
		// screen for the landline.
		Tools.getUserPreferences(app).edit().putBoolean("call.sip", true).commit();
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ContactDetailAct detail = contactDetail();
		((LinearLayout) detail.findViewById(R.id.linContactDetail)).getChildAt(1).findViewById(R.id.callItem)
				.performClick();
		assertEquals(LANDLINE, opened(detail, CallingActivity.class).getStringExtra("phone"));
	}
}
